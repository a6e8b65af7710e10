/*
 * Tests for the vendor creating an invoice. They cover picking a customer through
 * SelectAccountActivity, ticking services into a summary, and the checks made before posting. They
 * also check what the stub server stores and what the invoice lists of the vendor and the customer
 * then show. openNewInvoice signs in the vendor, opens the invoices tab and builds
 * CreateInvoiceActivity from the intent that the add button starts. Later tab switches go through
 * the tabs it stores. serverInvoices parses the server state afresh on every call, so it sees each
 * post.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zensatro.data.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CreateInvoiceTest extends ServerTest {

    /**
     * Set by openNewInvoice; the first test switches tabs through it to make the invoice list load
     * again.
     */
    private TabActivity tabs;

    /** The vendor's invoices tab, then its add button. */
    private CreateInvoiceActivity openNewInvoice() {
        signIn(VENDOR);
        tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.INVOICES);
        InvoiceActivity invoices = (InvoiceActivity) currentTab(tabs);
        invoices.addButton.performClick();
        // The add button starts its activity from the invoices child itself, so the intent is read
        // from that child's shadow.
        Intent intent = shadowOf(invoices).getNextStartedActivity();
        return Robolectric.buildActivity(CreateInvoiceActivity.class, intent).setup().get();
    }

    private static void save(CreateInvoiceActivity create) {
        create.saveButton.performClick();
    }

    private static JsonArray serverInvoices() {
        return JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("invoices");
    }

    @Test
    public void aFailedCustomerListLeavesOnlyAllCustomers() {
        signIn(VENDOR);
        // With users set to null, the account request fails, yet the list still ends up with
        // exactly one entry.
        StubServers.state("{\"users\": null}");
        ListView accounts = Robolectric.buildActivity(SelectAccountActivity.class).setup().get().getListView();
        waitFor(() -> accounts.getAdapter().getCount() == 1);
    }

    @Test
    public void vendorPostsAnInvoiceForAPickedCustomer() {
        CreateInvoiceActivity create = openNewInvoice();

        create.findViewById(R.id.customer_help).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class, pick).setup().get();
        ListView accounts = select.getListView();
        waitFor(() -> accounts.getAdapter().getCount() == 3);
        // Idling lays out the list, so getChildAt returns rows instead of null.
        shadowOf(Looper.getMainLooper()).idle();
        View alice = accounts.getChildAt(1);
        assertEquals("Alice Moreno", ((TextView) alice.findViewById(R.id.accountName)).getText().toString());
        // Row 1 is Alice; choosing it sets the select activity's result, which is then read from
        // its shadow.
        accounts.performItemClick(alice, 1, 1);
        // The result is handed back under the pick intent, so its request code matches the one
        // create is waiting for.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("Alice Moreno", create.customerField.getText().toString());

        create.findViewById(R.id.selectedServiceListTextView).performClick();
        ListView services = create.findViewById(R.id.newInvoice_serviceList);
        shadowOf(Looper.getMainLooper()).idle();
        View haircut = services.getChildAt(1);
        assertEquals("Haircut", ((TextView) haircut.findViewById(R.id.invoiceServiceListItem_text)).getText().toString());
        ((CheckBox) haircut.findViewById(R.id.invoiceServiceListItem_checkbox)).performClick();
        // Back closes the service list and writes the ticked services into the summary line; the
        // save button is visible afterwards.
        create.onBackPressed();
        assertEquals("Haircut: $35", ((TextView) create.findViewById(R.id.selectedServiceListTextView)).getText().toString());
        assertEquals(View.VISIBLE, create.saveButton.getVisibility());

        create.amountField.setText("35");
        create.descriptionField.setText("Spring cut");
        // The month is zero-based, so 10 is November: 2026, 10, 2 is posted as 2026-11-02, with
        // the time set to 12:00 UTC.
        create.datePicker.updateDate(2026, 10, 2);
        save(create);
        waitFor(create::isFinishing);
        assertEquals(create.getString(R.string.invoice_posted), ShadowToast.getTextOfLatestToast());
        // Index 3 is the fourth invoice, after the three the stub server starts with.
        JsonObject posted = serverInvoices().get(3).getAsJsonObject();
        assertEquals(11, posted.get("customer_id").getAsInt());
        assertEquals(35.0, posted.get("amount").getAsDouble(), 0);
        // The posted description is the typed text, two spaces, then the service summary.
        assertEquals("Spring cut  Haircut: $35", posted.get("description").getAsString());
        assertEquals("2026-11-02T12:00:00Z", posted.get("date_of_service").getAsString());

        // Leaving the tab and coming back makes the list load again, now with four invoices.
        tabs.getTabHost().setCurrentTabByTag(TabActivity.HOME);
        tabs.getTabHost().setCurrentTabByTag(TabActivity.INVOICES);
        InvoiceActivity list = (InvoiceActivity) currentTab(tabs);
        waitFor(() -> list.invoiceListView.getCount() == 4);

        signIn(ALICE);
        TabActivity aliceTabs = startTabs();
        aliceTabs.getTabHost().setCurrentTabByTag(TabActivity.INVOICES);
        InvoiceActivity aliceList = (InvoiceActivity) currentTab(aliceTabs);
        // Signed in as Alice, the same tab lists only her invoices, which number two.
        waitFor(() -> aliceList.invoiceListView.getCount() == 2);
    }

    @Test
    public void anEditedServicePriceGoesIntoTheSummary() {
        CreateInvoiceActivity create = openNewInvoice();
        create.findViewById(R.id.selectedServiceListTextView).performClick();
        ListView services = create.findViewById(R.id.newInvoice_serviceList);
        shadowOf(Looper.getMainLooper()).idle();
        View haircut = services.getChildAt(1);
        ((CheckBox) haircut.findViewById(R.id.invoiceServiceListItem_checkbox)).performClick();
        ((TextView) haircut.findViewById(R.id.invoiceServiceListItem_price)).setText("40");
        create.onBackPressed();
        assertEquals("Haircut: $40", ((TextView) create.findViewById(R.id.selectedServiceListTextView)).getText().toString());
    }

    @Test
    public void textTypedBeforeTheAccountsArriveFiltersThem() {
        signIn(VENDOR);
        SelectAccountActivity select = Robolectric.buildActivity(SelectAccountActivity.class).setup().get();
        // Text typed before the accounts arrive still filters them when they do, leaving only
        // Alice.
        select.filterText.setText("ali");
        ListView accounts = select.getListView();
        waitFor(() -> accounts.getAdapter().getCount() == 1);
        assertEquals("Alice Moreno", ((Account) accounts.getAdapter().getItem(0)).getName());
    }

    @Test
    public void customerByEmailAndTheChecksBeforeSending() {
        CreateInvoiceActivity create = openNewInvoice();
        create.customerField.setText("ben");
        // Text that is neither an email address nor a picked account is refused before anything is
        // sent.
        save(create);
        assertEquals(create.getString(R.string.please_enter_customer_email), ShadowToast.getTextOfLatestToast());

        create.customerField.setText("ben@example.com");
        create.findViewById(R.id.customer_help).performClick();
        Intent pick = shadowOf(create).getNextStartedActivity();
        // An empty pick result leaves the typed address in place.
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent());
        assertEquals("ben@example.com", create.customerField.getText().toString());

        create.amountField.setText("abc");
        save(create);
        assertEquals(create.getString(R.string.please_check_amount), ShadowToast.getTextOfLatestToast());

        create.amountField.setText("0");
        // Zero passes the local amount check, but the server refuses it: the activity stays open
        // and the invoice count stays at 3.
        save(create);
        waitFor(() -> create.getString(R.string.sorry_unable_to_create_invoice).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(create.isFinishing());
        assertEquals(3, serverInvoices().size());

        create.amountField.setText("$20");
        // A leading dollar sign is accepted and posted as 20.0; the email is matched to customer
        // 12 and is also sent.
        save(create);
        waitFor(create::isFinishing);
        JsonObject posted = serverInvoices().get(3).getAsJsonObject();
        assertEquals(12, posted.get("customer_id").getAsInt());
        assertEquals("ben@example.com", posted.get("customer_email").getAsString());
        assertEquals(20.0, posted.get("amount").getAsDouble(), 0);
    }
}
