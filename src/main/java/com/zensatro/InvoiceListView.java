/*
 * A list view that draws an Invoice array through its own inner adapter; the array field is the
 * state shared by the adapter and getInvoice. setInvoices swaps the array and notifies the
 * adapter, and when an empty array arrives while the view is on screen it shows a bubble saying
 * either that there are no invoices or that the server cannot be reached. Each row shows the
 * description for clients or the customer name otherwise, with the summary in green when paid and
 * dark red when not.
 */
package com.zensatro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zensatro.data.Invoice;
import com.zensatro.widget.BubbleView;

public class InvoiceListView extends ListView {
  private static final String TAG = "ZensaTro.InvoiceListView";
  private static final boolean DEBUG = false;
  private static final int RED = Color.rgb(125, 0, 0);
  private static final int GREEN = Color.rgb(0, 128, 0);

  BubbleView bubbleView;
  LayoutInflater inflater;
  private InvoiceAdapter invoiceAdapter;
  /**
   * Starts empty rather than null, so the adapter counts 0 before the first setInvoices; a later
   * null is also counted as 0.
   */
  Invoice[] invoices = new Invoice[0];

  public InvoiceListView(Context context) {
    super(context);
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    invoiceAdapter = new InvoiceAdapter();
    setAdapter(invoiceAdapter);
  }

  public void setInvoices(final Invoice[] invoices) {
    this.invoices = invoices;
    // A null array shows no message, and a list that is not on screen or has no bubble stays
    // silent, as on a hidden tab.
    if (invoices != null && invoices.length == 0 && bubbleView != null && isShown()) {
      if (Application.isOnline()) {
        bubbleView.setText(R.string.no_invoices_that_means_no_bills_to_pay_right);
      } else {
        bubbleView.setText(R.string.the_server_cannot_be_reached_please_make_sure_you_are_online_and_try_again);
      }
      bubbleView.show();
    }
    invoiceAdapter.notifyDataSetChanged();
  }

  public void setBubbleView(final BubbleView bubbleView) {
    this.bubbleView = bubbleView;
  }

  /**
   * The position must lie within the current array, as given by the row that was tapped.
   */
  public Invoice getInvoice(final int position) {
    return invoices[position];
  }

  public class InvoiceAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      int length = 0;
      if (invoices != null) {
        length = invoices.length;
      }
      return length;
    }

    @Override
    public Object getItem(int position) {
      return invoices[position];
    }

    @Override
    public long getItemId(int position) {
      // The row id is just its position, so ids change whenever the array is replaced.
      return position;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
      final ViewHolder holder;
      // A new row view stores its two text views in its tag, so recycled rows skip findViewById.
      if (view == null) {
        view = inflater.inflate(R.layout.invoice_list_item, null);
        holder = new ViewHolder();
        holder.description = (TextView) view.findViewById(R.id.invoice_name);
        holder.summary = (TextView) view.findViewById(R.id.invoice_details);
        view.setTag(holder);
      } else {
        holder = (ViewHolder) view.getTag();
      }
      final Invoice invoice = invoices[position];  
      if (ZensaTroClient.isClient()) {
        holder.description.setText(invoice.getDescription());
      } else  {
        holder.description.setText(invoice.getCustomerName());
      }

      holder.summary.setText(invoice.getSummary());
      if (invoice.isPaid()) {
        holder.summary.setTextColor(GREEN);
      } else {
        holder.summary.setTextColor(RED);
      }
      return view;
    }
  }

  static class ViewHolder {
    TextView description;
    TextView summary;
  }
}
