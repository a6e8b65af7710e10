/*
 * Shows one invoice from the intent extras and lets the user pay it through PayPal express
 * checkout inside an embedded web view. For an unpaid invoice with PayPal enabled, onCreate
 * initializes the PayPal library on a background thread, which posts success or failure to
 * payPalInitHandler; success puts a checkout button in buttonHolder. Tapping that button requests
 * a Checkout for the invoice through ZensaTroClient, and a valid one loads its purchase URL in the
 * web view. A WebViewClient watches for the checkout's success and cancel redirect URLs. On
 * success it requests that the checkout be finished and closes the activity once the returned
 * invoice is paid. Tip edits recompute the displayed total.
 */
package com.zensatro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zensatro.data.Checkout;
import com.zensatro.data.Invoice;
import com.flurry.android.FlurryAgent;
import com.paypal.android.MECL.CheckoutButton;
import com.paypal.android.MECL.PayPal;
import com.paypal.android.MECL.PayPalListener;

public class PayBillActivity extends Activity implements View.OnClickListener {

	public static final String build = "11.01.04.8174";
	private static final String TAG = "ZensaTro.PayBillActitivy";
	private static final boolean DEBUG = false;

	/**
	 * Static, so a token fetched by one instance lets later instances skip library initialization
	 * and post success directly in onCreate; a failed fetch sets it back to null, so the next
	 * onCreate tries again.
	 */
	private static String deviceReferenceToken;

	private static final String appID = "YOUR_PAYPAL_APP_ID";

	// selected payment server
	private static final int server = 0;

	// paypal button
	CheckoutButton checkoutButton;

	WebView payWebView;
    View payProgress;
    LinearLayout buttonHolder;

	// pay a bill section
	LinearLayout layoutSimplePayment;
	LinearLayout customerRow;
	TextView customerField;
	LinearLayout serviceRow;
	TextView serviceField;
	LinearLayout dateRow;
	TextView dateField;
	LinearLayout amountRow;
	TextView amountLabel;
	TextView amountField;
	TextView totalLabel;
	TextView totalField;
	EditText tipField;

	// the bill, our invoice info
	Invoice invoice;

	// paypal info
	Checkout checkout;

	// initialize success
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;

	// our handler for the initialization message
    Handler payPalInitHandler = new Handler() {
        // Runs on the UI thread for messages from the initialization thread or from onCreate.
        // Success adds the checkout button at most once per instance. Failure shows a toast and
        // disables any button already there. Every message hides the progress view.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case INITIALIZE_SUCCESS:

                // If the library is initialized successfully, then create a PayPal Button.
                PayPal pp = PayPal.getInstance();

        		if ( checkoutButton == null ){
                    // Generate a Paypal Checkout button by calling the PayPal.getCheckoutButton()
                    // factory method
                	checkoutButton = pp.getCheckoutButton( PayBillActivity.this, 1, 0 );

	                PayBillActivity.this.checkoutButton.setOnClickListener( PayBillActivity.this );
	                buttonHolder.addView( PayBillActivity.this.checkoutButton );
        		}

                break;
            case INITIALIZE_FAILURE:
                    Toast.makeText(PayBillActivity.this, R.string.failed_to_initialize_paypal, Toast.LENGTH_LONG).show();
                    if ( checkoutButton != null ){
                        checkoutButton.setEnabled( false );
                    }
                break;
            default:
                break;
            }
            payProgress.setVisibility( View.INVISIBLE );
        }
    };
	
	/**
	 * Starts fetching the device reference token; the listener stores the token, or resets it to
	 * null and logs a warning. Exceptions are printed and swallowed, so callers learn the outcome
	 * only from PayPal.isLibraryInitialized, as the init thread in onCreate does.
	 */
	public static void initLibrary( Context context ) {
		try {
			PayPal.fetchDeviceReferenceTokenWithAppID( context, appID, server,
				new PayPalListener() {
					public void couldNotFetchDeviceReferenceToken() {
						deviceReferenceToken = null;
						Log.w(TAG, "could not fetch device reference token");
					}
	
					public void receivedDeviceReferenceToken(String referenceToken) {
						deviceReferenceToken = referenceToken;
					}
				}
			);
			// set language
		    PayPal pp = PayPal.getInstance();
			pp.setLanguage( "en_US" );

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	// click the paypal button
	@Override
	public void onClick( View button ) {
	   	 // Only the checkout button is handled. The invoice is sent to start an express checkout.
	   	 // A valid Checkout opens its purchase page in the web view; otherwise the bill stays
	   	 // shown with a short toast.
	   	 if ( button == checkoutButton ){
	   		ZensaTroClient.requestStartExpressCheckoutTask(
		   		 		new ZensaTroClient.ResponseConsumer() {
		   		 			public void setResponse( Object response ) {
		   		 				checkout = (Checkout)response;
		   		 				if ( checkout.isValid() ){
		   		 					showWebView();
		   		 				}
		   		 				else {
		   		 					Toast.makeText( PayBillActivity.this, R.string.unable_to_begin_payment, Toast.LENGTH_SHORT).show();
		   		 				}
		   		 			}
		   		 		},
					 invoice
	   		 );
	     } 	 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_bill);

		layoutSimplePayment = (LinearLayout)findViewById( R.id.simple_payment );
		customerRow = (LinearLayout) findViewById( R.id.customer_row );
		customerField = (TextView) findViewById( R.id.invoice_info_customer );
		serviceRow = (LinearLayout) findViewById( R.id.service_row );
		serviceField = (TextView) findViewById( R.id.invoice_info_service );
		dateRow = (LinearLayout) findViewById( R.id.date_row );
		dateField = (TextView) findViewById( R.id.invoice_info_date );
		amountRow = (LinearLayout) findViewById( R.id.amount_row );
		amountLabel = (TextView) findViewById( R.id.invoice_info_label );
		amountField = (TextView) findViewById( R.id.invoice_info_amount );
		totalLabel = (TextView) findViewById( R.id.invoice_info_total_label );
		totalField = (TextView) findViewById( R.id.invoice_info_total );
		payProgress = findViewById( R.id.pay_progress );
		payWebView = (WebView)findViewById( R.id.pay_webview );
		tipField = (EditText) findViewById( R.id.invoice_info_tip );
		tipField.addTextChangedListener( new TextWatcher() {

			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Reparses the whole field on each change: "2.5" sets a tip of 2.5 and refreshes the
			// total, while empty or non-numeric text only logs a warning and leaves the tip and
			// total as they were.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String tipString = tipField.getText().toString();
				try{
					float tip = Float.parseFloat( tipString );
					invoice.setTip( tip );
					totalField.setText( invoice.getTotalString() );
				}
				catch (Exception e) {
					Log.w( TAG, "invalid float : " + tipString );
				}
			}
			
		});

		buttonHolder = (LinearLayout) findViewById( R.id.button_holder );
		
		Bundle bundle = getIntent().getExtras();
		// The invoice is read from the intent extras, so the starting screen must pass one as a
		// bundle.
		invoice = Invoice.fromBundle( bundle );
		setInvoice( invoice );
		
		// we could have been paid already
		if ( invoice.isPaid() ){
			// A paid invoice gets the stamp, a thank-you total label, fully opaque black amount
			// text and a locked tip field. PayPal is never set up for it, so no checkout button
			// appears.
			View paidStamp = findViewById( R.id.paid_stamp );
			paidStamp.setVisibility( View.VISIBLE );
			totalLabel.setText( R.string.paid_thank_you );
			amountField.setTextColor( 0xFF000000 );
			
			// cannot change tip
			tipField.setEnabled( false );
			tipField.setFocusable( false );
		}
		else {
	    	// support the general public in paying for invoices
		    if ( ZensaTroClient.getApplication().isPaypalEnabled() ) {
	
		        // We must initialize the library before making any calls to the library functions
		        if (deviceReferenceToken == null) {
		            // Initialize the library off the UI thread.
		            // Once the library is initialized, it will send a message to payPalInitHandler.
		            Thread libraryInitializationThread = new Thread() {
		                // Runs initLibrary on this background thread, then reports through
		                // payPalInitHandler because views may only be touched on the UI thread.
		                public void run() {
		                    PayBillActivity.initLibrary( PayBillActivity.this );
		
		                    PayPal pp = PayPal.getInstance();
		                    if (pp.isLibraryInitialized()) {
		                        payPalInitHandler.sendEmptyMessage( INITIALIZE_SUCCESS );
		                    } 
		                    else {
		                        payPalInitHandler.sendEmptyMessage( INITIALIZE_FAILURE );
		                    }
		                }
		            };
		            // The progress view is shown before the thread starts, and the handler hides
		            // it for either result.
		            payProgress.setVisibility( View.VISIBLE );
		            libraryInitializationThread.start();
		        }
		        else {
		            // With a token already held from an earlier instance, success is posted
		            // directly and no thread is started.
		            payPalInitHandler.sendEmptyMessage( INITIALIZE_SUCCESS );
		        }
		    }
		}
	}
	
	@Override
	public void onBackPressed(){
		// Back steps through the checkout page's history first, then hides the web view to reveal
		// the bill, and finishes only when the web view is not showing.
		if ( (payWebView != null) && (payWebView.getVisibility() == View.VISIBLE) && payWebView.canGoBack() ){
			payWebView.goBack();
		}
		else if ( (payWebView != null) && (payWebView.getVisibility() == View.VISIBLE) ){
			payWebView.setVisibility( View.INVISIBLE );
		}
		else {
			finish();
		}
	}

	// flurry
	@Override
	public void onResume() {
		super.onResume();
		// Logged on every resume, not only the first.
		FlurryAgent.logEvent( "Invoice Pay" );
	}	
	@Override
	public void onStart() {
	    super.onStart();
	    FlurryAgent.onStartSession( getApplicationContext(), ZensaTroClient.FLURRY_ID );
	}

	@Override
	public void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession( getApplicationContext() );
	}

	// currently displayed invoice
	public void setInvoice( Invoice invoice ){
		// The field is assigned before the text is set because tipField.setText fires the tip
		// watcher, which reads invoice.
		this.invoice = invoice;
		customerField.setText( invoice.getCustomerString() );
		serviceField.setText( invoice.getDescription() );
		dateField.setText( invoice.getDateOfService() );
		amountField.setText( invoice.getAmountString() );
		tipField.setText( invoice.getTipString() );
		totalField.setText( invoice.getTotalString() );
	}

	// show the PayPal checkout page
	private void showWebView(){
		WebSettings webSettings = payWebView.getSettings();
		// JavaScript is turned on for the checkout page loaded below.
		webSettings.setJavaScriptEnabled( true );
		payWebView.setWebViewClient(
			new WebViewClient(){
				@Override
				public void onPageStarted( WebView view, String url, Bitmap  favicon ){
					// Redirects are matched by URL prefix as soon as a page starts loading. On
					// success, the web view is hidden and the checkout is finished for this
					// activity's invoice.
					if ( url.startsWith( checkout.success_redirect_url ) ){

						// back to display
						payWebView.setVisibility( View.INVISIBLE );
						
				        ZensaTroClient.requestFinishExpressCheckoutTask(
					   		 		new ZensaTroClient.ResponseConsumer() {
					   		 			public void setResponse( Object object ) {
					   		 				// A new Invoice is used if the cast fails, so isPaid
					   		 				// is still checked. A paid result closes the activity
					   		 				// with a short toast; anything else keeps the bill
					   		 				// open with a longer toast.
					   		 				Invoice invoice = new Invoice();
					   		 				try{
					   		 					invoice = (Invoice) object;
					   		 				}
					   		 				catch (Exception e) {
					   		 					e.printStackTrace();
					   		 				}

					   		 				if ( invoice.isPaid() ) {
							   		 			Toast.makeText( PayBillActivity.this, R.string.payment_complete, Toast.LENGTH_SHORT).show();
							   		 			finish();
							   		 		}
							   		 		else {
							   		 			Toast.makeText( PayBillActivity.this, R.string.sorry_try_again_later, Toast.LENGTH_LONG).show();
							   		 		}
					   		 			}
					   		 		},
						    		PayBillActivity.this.invoice
				   		);
					}

					// Cancel only hides the web view, leaving the bill and the checkout button as
					// they were.
					if ( url.startsWith( checkout.cancel_redirect_url ) ){
						// back to displaying the bill
						payWebView.setVisibility( View.INVISIBLE );
					}
					 
				 }
			}
		);

		// The web view is shown and focused only after loading starts, so the bill stays visible
		// until this point.
		String url = checkout.getPurchaseURL();
		payWebView.loadUrl( url );
		payWebView.setVisibility( View.VISIBLE );
		payWebView.requestFocus( View.FOCUS_DOWN );
	}

	public void enterAmountDue(View v) {
		
	}
}
