/*
 * Drives the bill-payment screen against the StubServers and checks both what the screen shows and
 * the invoice record the server holds afterwards. Each test signs in and opens an invoice by
 * tapping it in the invoices tab. Checkout needs three steps in order: startCheckout waits for the
 * PayPal button and taps it, the server begins checkout and the web view is shown, then redirect
 * plays a return URL into the web view's client. serverInvoice re-reads the server's JSON state so
 * tokens and paid flags can be compared with what the screen did.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PayBillTest extends ServerTest {

    /** Taps the invoice at that row of the signed-in user's invoices tab and opens the bill. */
    private static PayBillActivity openInvoice(int position) {
        InvoiceActivity invoices = (InvoiceActivity) openTab(TabActivity.INVOICES);
        // Invoices load in the background, so the list must hold more than position rows before
        // getChildAt(position) returns a view to click.
        waitFor(() -> invoices.invoiceListView.getCount() > position);
        invoices.invoiceListView.performItemClick(invoices.invoiceListView.getChildAt(position), position, position);
        // Robolectric only records the started activity, so the test builds PayBillActivity from
        // that intent itself and the invoice extras reach it unchanged.
        Intent intent = shadowOf(invoices).getNextStartedActivity();
        return Robolectric.buildActivity(PayBillActivity.class, intent).setup().get();
    }

    /** Taps the PayPal button once it is there and waits for the checkout page. */
    private static void startCheckout(PayBillActivity pay) {
        // The holder stays empty until the screen has decided PayPal can be offered; exactly one
        // child means the button has been added.
        waitFor(() -> pay.buttonHolder.getChildCount() == 1);
        pay.buttonHolder.getChildAt(0).performClick();
        // The web view becomes visible only once the checkout request has come back from the
        // server, so this is the point where the token exists.
        waitFor(() -> pay.payWebView.getVisibility() == View.VISIBLE);
    }

    /** The web view reaches that redirect, as its client sees it. */
    private static void redirect(PayBillActivity pay, String url) {
        // Robolectric's web view navigates nowhere, so calling the client's onPageStarted is how a
        // return URL reaches the screen's success or cancel handling.
        WebViewClient client = shadowOf(pay.payWebView).getWebViewClient();
        client.onPageStarted(pay.payWebView, url, null);
    }

    private static JsonObject serverInvoice(int id) {
        // The state is parsed again on every call, so each read reflects server changes made since
        // the last one, such as an approval.
        for (JsonElement e : JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("invoices")) {
            // A missing id falls through to null, and the callers' get then throws.
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void customerPaysAnInvoiceWithPayPal() {
        signIn(ALICE);
        PayBillActivity pay = openInvoice(0);
        // Row 0 for this user is invoice 201 in the seed; the amount is shown with a dollar sign,
        // but the total below is not.
        assertEquals("$80", pay.amountField.getText().toString());
        pay.tipField.setText("5");
        // Amount 80 plus tip 5 gives a total of 85.
        assertEquals("85", pay.totalField.getText().toString());
        pay.tipField.setText("abc");
        // A tip that is not a number leaves the total at its last valid value, 85, rather than
        // clearing it or resetting it to the amount.
        assertEquals("85", pay.totalField.getText().toString());

        startCheckout(pay);
        // The token is read only after startCheckout, because the server issues it when checkout
        // begins.
        String token = serverInvoice(201).get("checkout_token").getAsString();
        assertEquals("https://www.sandbox.paypal.com/cgi-bin/webscr?cmd=_express-checkout&token=" + token,
                shadowOf(pay.payWebView).getLastLoadedUrl());

        // Approval is recorded at the server before the redirect, so completing on the success URL
        // can mark the invoice paid.
        StubServers.approve(201);
        redirect(pay, pay.checkout.success_redirect_url + "&token=" + token);
        // The web view is hidden as soon as the success URL is seen, before the completion request
        // has returned.
        assertEquals(View.INVISIBLE, pay.payWebView.getVisibility());
        waitFor(pay::isFinishing);
        assertEquals(pay.getString(R.string.payment_complete), ShadowToast.getTextOfLatestToast());
        assertTrue(serverInvoice(201).get("paid").getAsBoolean());
    }

    @Test
    public void completionWithoutApprovalStaysUnpaidAndCancelReturnsToTheBill() {
        signIn(ALICE);
        PayBillActivity pay = openInvoice(0);
        startCheckout(pay);

        // This is a success URL with no approval at the server, so completion is refused: the
        // screen toasts, stays open and the invoice stays unpaid.
        redirect(pay, pay.checkout.success_redirect_url);
        waitFor(() -> pay.getString(R.string.sorry_try_again_later).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pay.isFinishing());
        assertFalse(serverInvoice(201).get("paid").getAsBoolean());

        // After a refused completion the button is still there, so checkout can begin again.
        startCheckout(pay);
        redirect(pay, pay.checkout.cancel_redirect_url);
        assertEquals(View.INVISIBLE, pay.payWebView.getVisibility());
        assertFalse(pay.isFinishing());
    }

    @Test
    public void paidInvoiceShowsTheStampAndLocksTheTip() {
        // A different seed user whose first invoice is already paid.
        signIn("ben@example.com");
        PayBillActivity pay = openInvoice(0);
        assertEquals(View.VISIBLE, pay.findViewById(R.id.paid_stamp).getVisibility());
        assertEquals(pay.getString(R.string.paid_thank_you), pay.totalLabel.getText().toString());
        assertEquals("18", pay.totalField.getText().toString());
        assertFalse(pay.tipField.isEnabled());
        assertEquals(View.INVISIBLE, pay.payProgress.getVisibility());
        assertEquals(0, pay.buttonHolder.getChildCount());
    }

    @Test
    public void noPayPalButtonWhenPayPalIsOff() {
        // Set before signIn so the client loads an application description with PayPal turned off.
        StubServers.application("{\"paypal_enabled\": false}");
        signIn(ALICE);
        PayBillActivity pay = openInvoice(0);
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.paid_stamp).getVisibility());
        assertEquals(View.INVISIBLE, pay.payProgress.getVisibility());
        assertEquals(0, pay.buttonHolder.getChildCount());
    }

    @Test
    public void checkoutOfAnInvoicePaidMeanwhileCannotBegin() {
        signIn(ALICE);
        PayBillActivity first = openInvoice(0);
        // This second screen is built from the same intent before the first one pays, so it still
        // loads the invoice as unpaid and offers the button.
        PayBillActivity second = Robolectric.buildActivity(PayBillActivity.class, first.getIntent()).setup().get();
        startCheckout(first);
        StubServers.approve(201);
        redirect(first, first.checkout.success_redirect_url);
        waitFor(first::isFinishing);

        waitFor(() -> second.buttonHolder.getChildCount() == 1);
        second.buttonHolder.getChildAt(0).performClick();
        // By the time of this tap the server holds the invoice as paid and refuses to begin a
        // checkout, so the screen toasts and keeps the web view hidden.
        waitFor(() -> second.getString(R.string.unable_to_begin_payment).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, second.payWebView.getVisibility());
    }
}
