/*
 * Tests the appointment request form under alternate scheduling: the user picks a type (flexible,
 * urgent or specific), optionally services or a date, and sends it, after which the server lists
 * it under appointment_requests. The @Before method sets the application description before any
 * test signs in or opens the tab, because the client reads it then. sendAndWait waits both for the
 * server's count and for the confirmation toast, since the request goes out in the background.
 * After each send the form resets, so the next request starts from a blank form.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

public class RequestAppointmentTest extends ServerTest {

    /** Alternative scheduling, set at the server before the client first loads the description. */
    @Before
    public void useAlternativeScheduling() {
        // The tiers include APPOINTMENTS so the tab exists, and the two flags select the request
        // form over the other kind of scheduling.
        StubServers.application("{\"use_valvador_appointment_scheduling\":false,\"use_alternate_appointment_scheduling\":true,"
                + "\"enabled_feature_tiers\":[\"APPOINTMENTS\",\"INVOICES\",\"MESSAGES\"]}");
    }

    private static RequestAppointmentActivity openRequest() {
        // With these settings the appointments tab hosts RequestAppointmentActivity, so the cast
        // holds.
        return (RequestAppointmentActivity) openTab(TabActivity.APPOINTMENTS);
    }

    private static JsonArray serverRequests() {
        return JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("appointment_requests");
    }

    private static void sendAndWait(RequestAppointmentActivity request, int requests) {
        request.sendButton.performClick();
        // requests is the running total at the server, so successive sends pass 1 and then 2.
        waitFor(() -> serverRequests().size() == requests
                && request.getString(R.string.you_will_be_contacted_directly_to_confirm_your_appointment)
                        .equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void customerRequestsAFlexibleAppointmentWithServicesAndTheFormResets() {
        signIn(ALICE);
        RequestAppointmentActivity request = openRequest();
        request.flexibleView.performClick();
        assertEquals(View.VISIBLE, request.flexibleCheckmark.getVisibility());
        request.flexibleRequestService.findViewById(R.id.service_button).performClick();
        AlertDialog services = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the second service in the list; the server receives its id, 32.
        shadowOf(services).clickOnItem(1);
        services.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the dialog's queued callbacks, so the chosen service reaches the form before
        // the description is typed.
        shadowOf(Looper.getMainLooper()).idle();
        EditText description = request.flexibleRequestService.findViewById(R.id.service_description);
        description.setText("Just a tidy-up");
        sendAndWait(request, 1);

        JsonObject sent = serverRequests().get(0).getAsJsonObject();
        assertEquals(11, sent.get("customer_id").getAsInt());
        assertEquals("flexible", sent.get("type").getAsString());
        assertEquals(32, sent.getAsJsonArray("services").get(0).getAsInt());
        assertEquals("Just a tidy-up", sent.get("service_details").getAsString());
        // A successful send resets the form: checkmark and service panel hidden, description
        // cleared, and send disabled until a type is chosen again.
        assertEquals(View.GONE, request.flexibleCheckmark.getVisibility());
        assertEquals(View.GONE, request.flexibleRequestService.getVisibility());
        assertEquals("", description.getText().toString());
        assertFalse(request.sendButton.isEnabled());

        request.urgentView.performClick();
        sendAndWait(request, 2);
        JsonObject urgent = serverRequests().get(1).getAsJsonObject();
        assertEquals("urgent", urgent.get("type").getAsString());
        // An urgent request carries no date field at all.
        assertFalse(urgent.has("date"));
    }

    @Test
    public void aSpecificRequestNeedsATypeAndADate() {
        signIn(ALICE);
        RequestAppointmentActivity request = openRequest();
        // With no type chosen, send only toasts; nothing is posted, which the zero-request check
        // below confirms.
        request.send(request.sendButton);
        assertEquals(request.getString(R.string.please_select_an_appointment_type), ShadowToast.getTextOfLatestToast());

        request.specificView.performClick();
        request.sendButton.performClick();
        assertEquals(request.getString(R.string.please_select_an_appointment_date), ShadowToast.getTextOfLatestToast());
        assertEquals(0, serverRequests().size());

        // Ten days ahead keeps the chosen date in the future on any day the test runs.
        LocalDate day = LocalDate.now().plusDays(10);
        request.dateButton.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker counts months from 0, while LocalDate counts from 1.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        sendAndWait(request, 1);

        JsonObject sent = serverRequests().get(0).getAsJsonObject();
        assertEquals("specific", sent.get("type").getAsString());
        // LocalDate prints as year-month-day, so the expected value is that day at midnight UTC in
        // ISO form.
        assertEquals(day + "T00:00:00Z", sent.get("date").getAsString());
        // The reset also returns the date button to its prompt.
        assertEquals(request.getString(R.string.select_date), request.dateButton.getText().toString());
    }

    @Test
    public void signedOutTheFormIsOffAndSendAsksToLogIn() {
        // No signIn, so the client is unauthenticated after the reset and the form opens disabled.
        RequestAppointmentActivity request = openRequest();
        assertFalse(request.flexibleView.isEnabled());
        assertFalse(request.specificView.isEnabled());
        // The login button is attached in place of the send button.
        assertNotNull(request.loginButton.getParent());
        assertNull(request.sendButton.getParent());
        // Signed out, send starts the login screen and skips validation, so no toast appears even
        // with no type chosen.
        request.send(null);
        assertEquals(LoginLaunchActivity.class.getName(),
                shadowOf(request).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
