/*
 * Lists the invoices of the signed-in user in a tab of TabActivity, sharing the parent's action
 * bar and its two hint bubbles. onCreate builds an InvoiceListView and inflates the add and login
 * buttons; each resume clears the shared action bar and adds only the buttons that apply, and each
 * pause takes them off and hides the bubbles so the next tab starts clean. Signed-out users get
 * the login button and a hint; vendors get the add button and a request for business invoices;
 * other users get a request for customer invoices. Invoices reach the list through setInvoices or
 * an anonymous consumer, and tapping a row opens PayBillActivity with that invoice.
 */
package com.zensatro;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zensatro.data.Invoice;
import com.zensatro.widget.ActionBar;
import com.zensatro.widget.BubbleView;
import com.flurry.android.FlurryAgent;

/**
 * The {@code InvoiceActivity} handles the case of a list of invoices
 * for the current user or business.
 */
public class InvoiceActivity extends AbstractLoginActivity implements
AdapterView.OnItemClickListener, ZensaTroClient.InvoicesConsumer {
  private static final String TAG = "ZensaTro.InvoicesActivity";
  private static final boolean DEBUG = false;

  BubbleView loginBubbleView;
  BubbleView bubbleView;

  Invoice invoice;
  ActionBar actionBar;
  ImageButton addButton;
  Button loginButton;
  InvoiceListView invoiceListView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.invoices);

    final TabActivity tabActivity = (TabActivity) this.getParent();

    actionBar = tabActivity.getTabActionBar();
    //  get the layout inflater and the defined layouts
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflated once with no parent, so the same button views can be added to and removed from the
    // shared action bar on every resume and pause.
    addButton = (ImageButton) inflater.inflate(R.layout.add_button, null);
    loginButton = (Button) inflater.inflate(R.layout.login_button, null);

    //  invoice list  
    invoiceListView = new InvoiceListView(this);
    invoiceListView.setOnItemClickListener(this);
    LinearLayout layout = (LinearLayout) this.findViewById(R.id.invoices_layout);
    layout.addView(invoiceListView);
    loginBubbleView = tabActivity.getLoginBubble();
    bubbleView = tabActivity.getBubble();
    // The list shows its empty or offline message in the tab's shared bubble.
    invoiceListView.setBubbleView(bubbleView);
  }

  public void add(View view) {
    // Starts invoice creation; the flag suppresses the transition animation, as in the other
    // screens opened from here.
    final Intent intent = new Intent(this, CreateInvoiceActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    startActivity(intent);
  }

  // On item click for the list.  This is what happens when you select one of the
  // invoices.
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Position indexes the array last passed to the list; the tapped invoice is kept in the field
    // and sent as extras.
    invoice = invoiceListView.getInvoice(position);
    final Intent intent = new Intent(this, PayBillActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    intent.putExtras(invoice.asBundle());
    startActivity(intent);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Only vendors had the add button added in onResume, so only they remove it; removing the
    // login button when it was never added does nothing.
    if (ZensaTroClient.isVendor()) {
      actionBar.removeView(addButton);
    }
    actionBar.removeView(loginButton);
    bubbleView.hide();
    loginBubbleView.hide();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Clears whatever the previously shown tab left in the shared action bar.
    actionBar.removeAllViews();

    TabActivity.CURRENT_TAB = TabActivity.INVOICES;
    if (!ZensaTroClient.isAuthenticated()) {
      actionBar.addView(loginButton);
      loginBubbleView.setText(R.string.you_can_view_your_invoices_and_pay_us_securely_with_paypal);
      loginBubbleView.show();
    } else { 
      loginBubbleView.hide();
      if (ZensaTroClient.isVendor()) {
        actionBar.addView(addButton);
        // This activity is the consumer, so the results arrive through setInvoices below.
        ZensaTroClient.requestBusinessInvoices(this);
      } else {
        // The anonymous consumer does the same as setInvoices, feeding the list view directly.
        ZensaTroClient.requestCustomerInvoices(new ZensaTroClient.InvoicesConsumer() {
          @Override
          public void setInvoices(final Invoice[] invoices) {
            invoiceListView.setInvoices(invoices);
          }
        });
      }
      FlurryAgent.logEvent("Invoice list");
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Start Flurry session
    FlurryAgent.onStartSession(getApplicationContext(), ZensaTroClient.FLURRY_ID);
  }

  @Override
  public void onStop() {
    super.onStop();
    FlurryAgent.onEndSession(getApplicationContext());
  }

  @Override
  public void setInvoices(final Invoice[] invoices) {
    invoiceListView.setInvoices(invoices);
  }

  @Override
  public void onBackPressed() {
    finish();
  }

  @Override
  public void doAfterRefresh(Object object) {  
    // A null refresh result leaves the list unchanged; only an Invoice array replaces its
    // contents.
    if (object != null) {
      try {
        setInvoices((Invoice[])object);    
      } catch (ClassCastException e) {
        // not a list of invoices, ignore
      }
    }
  }
}
