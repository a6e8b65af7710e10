/*
 * Robolectric tests of the invoices tab against the stub server, one test per kind of user: a
 * signed-in customer, the vendor, and a visitor. Each test signs in or stays signed out, opens the
 * tab, and waits for the list to fill from the server. It then reads row text through row and
 * checks which activity a tap or button starts.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class InvoicesTest extends ServerTest {

    /**
     * The cast holds because the INVOICES tab hosts an InvoiceActivity.
     */
    private static InvoiceActivity openInvoices() {
        return (InvoiceActivity) openTab(TabActivity.INVOICES);
    }

    /** The text of a list row as the list shows it: name, then summary. */
    private static String row(InvoiceActivity invoices, int position) {
        // Idling the main looper first lets queued list layout run, so the child views read below
        // exist and show the loaded data.
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt indexes visible children, which equals the adapter position only while the
        // list is unscrolled.
        View view = invoices.invoiceListView.getChildAt(position);
        return ((TextView) view.findViewById(R.id.invoice_name)).getText() + " | "
                + ((TextView) view.findViewById(R.id.invoice_details)).getText();
    }

    @Test
    public void customerSeesOwnInvoicesAndTapOpensPayment() {
        signIn(ALICE);
        InvoiceActivity invoices = openInvoices();
        waitFor(() -> invoices.invoiceListView.getCount() == 1);
        assertTrue(row(invoices, 0).startsWith("Colour | $80 due for work on "));

        // The tap passes position 0 and id 0, yet the started PayBillActivity must carry the
        // invoice's own id, 201.
        invoices.invoiceListView.performItemClick(invoices.invoiceListView.getChildAt(0), 0, 0);
        Intent intent = shadowOf(invoices).getNextStartedActivity();
        assertEquals(PayBillActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(201, intent.getIntExtra("id", 0));
    }

    @Test
    public void vendorSeesTheBusinessInvoicesAndCanAdd() {
        signIn(VENDOR);
        InvoiceActivity invoices = openInvoices();
        waitFor(() -> invoices.invoiceListView.getCount() == 3);
        assertTrue(row(invoices, 0).startsWith("Alice Moreno | $80 due"));
        assertTrue(row(invoices, 1).startsWith("Ben Carter | Paid $15 for work on"));
        assertTrue(row(invoices, 2).startsWith("walkin@example.com | $35 due"));

        // The add button sits two levels under the action bar, so it is the bar's button and not
        // part of a row.
        assertSame(invoices.actionBar, invoices.addButton.getParent().getParent());
        invoices.addButton.performClick();
        assertEquals(CreateInvoiceActivity.class.getName(),
                shadowOf(invoices).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutIsAskedToLogIn() {
        InvoiceActivity invoices = openInvoices();
        assertEquals(View.VISIBLE, invoices.loginBubbleView.getVisibility());
        assertEquals(invoices.getString(R.string.you_can_view_your_invoices_and_pay_us_securely_with_paypal),
                ((TextView) invoices.loginBubbleView.findViewById(R.id.bubble_text)).getText().toString());
        // Nothing is loaded for a visitor, so the list stays empty.
        assertEquals(0, invoices.invoiceListView.getCount());

        invoices.loginButton.performClick();
        assertEquals(LoginLaunchActivity.class.getName(),
                shadowOf(invoices).getNextStartedActivity().getComponent().getClassName());
    }
}
