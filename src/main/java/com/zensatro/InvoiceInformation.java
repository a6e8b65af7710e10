/*
 * A vertical panel that shows one invoice's customer, service, date and amount in four rows
 * inflated from invoice_info. For clients, each row is made unclickable and loses its last child.
 * Setters write the label text and getters read it back, so the labels are the only store of these
 * values: getServiceDate parses with the device's date format, and getAmountDue strips the
 * currency symbol before parsing.
 */
package com.zensatro;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zensatro.data.Invoice;

import java.text.ParseException;
import java.util.Date;

public final class InvoiceInformation extends LinearLayout {
  private TextView customerLabel;
  private TextView serviceLabel;
  private TextView dateLabel;
  private TextView amountLabel;

  private LinearLayout customerRow;
  private LinearLayout serviceRow;
  private LinearLayout dateRow;
  private LinearLayout amountRow;

  /**
   * Set only by setInvoice; the single-field setters change the labels but not this, so the two
   * can disagree.
   */
  Invoice invoice;

  public InvoiceInformation(final Context context) {
    super(context);
    setOrientation(VERTICAL);
    final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View infoPanel = inflater.inflate(R.layout.invoice_info, null);

    customerRow = (LinearLayout)infoPanel.findViewById(R.id.customer_row);
    customerLabel = (TextView)infoPanel.findViewById(R.id.invoice_info_customer);

    serviceRow = (LinearLayout)infoPanel.findViewById(R.id.service_row);
    serviceLabel = (TextView)infoPanel.findViewById(R.id.invoice_info_service);

    dateRow = (LinearLayout)infoPanel.findViewById(R.id.date_row);
    dateLabel = (TextView)infoPanel.findViewById(R.id.invoice_info_date);

    amountRow = (LinearLayout)infoPanel.findViewById(R.id.amount_row);
    amountLabel = (TextView)infoPanel.findViewById(R.id.invoice_info_amount);

    // We are going to declickinate the rows if the user is a client.
    if (ZensaTroClient.isClient()) {
      declickinate(customerRow);
      declickinate(serviceRow);
      declickinate(dateRow);
      declickinate(amountRow);
    }

    addView(infoPanel);
  }


  public void setInvoice(final Invoice invoice) {
    this.invoice = invoice;
    customerLabel.setText(invoice.getCustomerString());
    serviceLabel.setText(invoice.getDescription());
    // The date string is shown as given, so getServiceDate can read it back only if it matches the
    // device's date format.
    dateLabel.setText(invoice.getDateOfService());
    // The label gets the currency symbol, a space, then the amount. With "$" and 12.5 it reads "$
    // 12.5"; getAmountDue reads the amount back without the symbol.
    amountLabel.setText(getContext().getString(R.string.money_symbol) + " " + invoice.getAmount());
  }

  // Makes the row unclickable and removes its last child.
  private void declickinate(final LinearLayout row) {
    row.setClickable(false);
    int lastChildIndex = row.getChildCount() - 1;
    // Needs at least one child in the row; an empty row gives index -1.
    row.removeViewAt(lastChildIndex);
  }

  public void setCustomerName(final String customerName) {
    customerLabel.setText(customerName);
  }

  public String getCustomerName() {
    return customerLabel.getText().toString();
  }

  public void setServiceType(final String service) {
    serviceLabel.setText(service);
  }

  public String getServiceType() {
    return serviceLabel.getText().toString();
  }

  public void setServiceDate(final Date date) {
    // Written in the same device format that getServiceDate parses, so a date set here reads back
    // to the same day.
    dateLabel.setText(DateFormat.getDateFormat(getContext()).format(date));;
  }

  public Date getServiceDate() {
    final String dateString = dateLabel.getText().toString();
    Date date;

    try {
      date = DateFormat.getDateFormat(getContext()).parse(dateString);
    } catch (final ParseException pe) {
      // Text that does not parse, such as an empty label, yields the current time instead of an
      // exception.
      date = new Date();
    }

    return date;
  }

  public void setAmountDue(final float amountDue) {
    // Writes the bare number with no symbol; getAmountDue still reads it, because the replace
    // finds nothing: 12.5 gives "12.5" and back 12.5.
    amountLabel.setText(String.valueOf(amountDue));
  }

  public float getAmountDue() {
    float amount;
    final String amountString = amountLabel.getText().toString()
        .replace(getContext().getString(R.string.money_symbol), "").trim();
    // Text that is still not a number after stripping, such as an empty label, makes parseFloat
    // throw NumberFormatException.
    amount = Float.parseFloat(amountString);
    return amount;
  }
}
