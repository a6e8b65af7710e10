/*
 * Books appointments through the built-in scheduling screen as a customer and as a vendor, and
 * checks both the toasts on screen and the appointments stored in the stub server's state. The
 * @Before step changes the application at the server before any screen loads it. The helpers chain
 * together: openAppointments opens the tab, openBooking presses its "+" and builds the booking
 * activity from the started intent, showDay picks a date and waits for that day's slots, and
 * pickAndSend taps a slot and presses send. serverAppointmentAt then finds what the server stored
 * for a start time, or null if nothing was booked.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;

public class BookAppointmentTest extends ServerTest {

    /** The built-in scheduling, set at the server before the client first loads the description. */
    @Before
    public void useBuiltInScheduling() {
        // Turns the scheduling flag off and enables the listed feature tiers at the server; this
        // must come before any client load, which is why it runs in @Before.
        StubServers.application("{\"use_valvador_appointment_scheduling\":false,"
                + "\"enabled_feature_tiers\":[\"APPOINTMENTS\",\"INVOICES\",\"MESSAGES\"]}");
    }

    private static AppointmentsActivity openAppointments() {
        return (AppointmentsActivity) openTab(TabActivity.APPOINTMENTS);
    }

    /** The booking screen as the appointments tab's "+" opens it. */
    private static CreateAppointmentActivity openBooking(AppointmentsActivity appointments) {
        // The "+" only starts an intent, so the test builds the booking activity from that intent
        // itself.
        appointments.send(appointments.newAppointment);
        Intent intent = shadowOf(appointments).getNextStartedActivity();
        assertEquals(CreateAppointmentActivity.class.getName(), intent.getComponent().getClassName());
        CreateAppointmentActivity booking = Robolectric.buildActivity(CreateAppointmentActivity.class, intent).setup().get();
        // selectedService becomes non-null once the services have loaded, so dates are picked only
        // after the spinner is filled.
        waitFor(() -> booking.selectedService != null);
        return booking;
    }

    /** A day soon, the business open (closed on Sundays) and nothing booked yet. */
    private static LocalDate openDay() {
        // Never today and never a Sunday: for example, on a Saturday tomorrow is a Sunday, so the
        // following Monday is used.
        LocalDate day = LocalDate.now().plusDays(1);
        return day.getDayOfWeek() == DayOfWeek.SUNDAY ? day.plusDays(1) : day;
    }

    /** Picks the date; the grid fills with that day's times from the server. */
    private static void showDay(CreateAppointmentActivity booking, LocalDate day, String loadedTime) {
        // DatePicker months are zero-based, while getMonthValue counts from 1.
        booking.datePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // Slots are tagged "<date>T<HH:mm>:00Z"; waiting for loadedTime's tag on the new date
        // proves the grid now holds that day's times.
        waitFor(() -> booking.gridView.findViewWithTag(day + "T" + loadedTime + ":00Z") != null);
    }

    private static void pickAndSend(CreateAppointmentActivity booking, String time) {
        booking.gridView.findViewWithTag(time).performClick();
        // Choosing a slot must enable send before the click is of any use.
        assertTrue(booking.sendButton.isEnabled());
        booking.sendButton.performClick();
    }

    private static JsonObject serverAppointmentAt(String time) {
        // A linear scan of the server's appointments, matching the exact start_time string.
        for (JsonElement e : JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("appointments")) {
            if (e.getAsJsonObject().get("start_time").getAsString().equals(time)) {
                return e.getAsJsonObject();
            }
        }
        // Null means nothing is booked at that time, which the tests assert directly.
        return null;
    }

    @Test
    public void customerBooksATimeThatIsThenNoLongerOffered() {
        signIn(ALICE);
        AppointmentsActivity appointments = openAppointments();
        CreateAppointmentActivity booking = openBooking(appointments);
        LocalDate day = openDay();
        // The same string is used both as the slot's view tag and as the server's start_time.
        String time = day + "T11:00:00Z";
        showDay(booking, day, "11:00");
        pickAndSend(booking, time);

        assertEquals(booking.getString(R.string.appointment_made), ShadowToast.getTextOfLatestToast());
        assertTrue(booking.isFinishing());
        JsonObject booked = serverAppointmentAt(time);
        // 11 is the signed-in customer, and 31 is the service the screen had selected.
        assertEquals(11, booked.get("customer_id").getAsInt());
        assertEquals(31, booked.get("service_id").getAsInt());

        CreateAppointmentActivity again = openBooking(appointments);
        // Waits for another slot, 12:00, because the booked 11:00 slot should no longer appear and
        // waiting for it could never succeed.
        showDay(again, day, "12:00");
        assertNull(again.gridView.findViewWithTag(time));
    }

    @Test
    public void vendorPicksTheCustomerAfterLeavingThePickerOnce() {
        signIn(VENDOR);
        CreateAppointmentActivity booking = openBooking(openAppointments());

        // The first visit to the picker ends without a choice.
        booking.customerField.performClick();
        Intent pick = shadowOf(booking).getNextStartedActivity();
        SelectAccountActivity picker = Robolectric.buildActivity(SelectAccountActivity.class, pick).setup().get();
        picker.finish();
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // Finishing the picker without a choice leaves the customer field empty.
        assertEquals("", booking.customerField.getText().toString());

        booking.customerField.performClick();
        pick = shadowOf(booking).getNextStartedActivity();
        SelectAccountActivity picker2 = Robolectric.buildActivity(SelectAccountActivity.class, pick).setup().get();
        ListView list = picker2.getListView();
        // Waits until the picker's three account rows are laid out, so getChildAt returns a real
        // row.
        waitFor(() -> list.getChildCount() == 3);
        // Position 2 is the third account; the server later records its id, 12, as the customer.
        list.performItemClick(list.getChildAt(2), 2, 2);
        shadowOf(booking).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker2).getResultIntent());
        assertEquals("Ben Carter", booking.customerField.getText().toString());

        LocalDate day = openDay();
        showDay(booking, day, "11:00");
        pickAndSend(booking, day + "T11:00:00Z");
        assertEquals(booking.getString(R.string.appointment_made), ShadowToast.getTextOfLatestToast());
        // The booking goes to the picked customer, not to the signed-in vendor.
        assertEquals(12, serverAppointmentAt(day + "T11:00:00Z").get("customer_id").getAsInt());
    }

    @Test
    public void vendorWhoSendsWithoutACustomerIsAskedForOneAndNothingIsBooked() {
        signIn(VENDOR);
        CreateAppointmentActivity booking = openBooking(openAppointments());
        LocalDate day = openDay();
        showDay(booking, day, "11:00");
        pickAndSend(booking, day + "T11:00:00Z");

        assertEquals(booking.getString(R.string.tap_here_to_select_customer), ShadowToast.getTextOfLatestToast());
        // The screen stays open and the server has no appointment at that time.
        assertFalse(booking.isFinishing());
        assertNull(serverAppointmentAt(day + "T11:00:00Z"));
    }

    @Test
    public void aBusinessWithoutServicesOffersNoTimesWhenTheDateChanges() {
        JsonObject business = JsonParser.parseString(StubServers.state()).getAsJsonObject()
                .getAsJsonObject("application").getAsJsonObject("business");
        // Empties the business's services and sends the business back before sign-in, so the
        // screens load it without services.
        business.add("services", new JsonArray());
        StubServers.application("{\"business\":" + business + "}");
        signIn(ALICE);
        AppointmentsActivity appointments = openAppointments();
        appointments.send(appointments.newAppointment);
        // Builds the screen directly instead of using openBooking, whose wait for selectedService
        // would never end when there are no services.
        CreateAppointmentActivity booking = Robolectric.buildActivity(CreateAppointmentActivity.class,
                shadowOf(appointments).getNextStartedActivity()).setup().get();

        LocalDate day = openDay();
        booking.datePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // No wait is needed, because there is nothing to load.
        assertEquals(0, booking.serviceSpinner.getCount());
        assertEquals(0, booking.gridView.getCount());
    }

    @Test
    public void aTimeTakenMeanwhileIsRefusedAndTheScreenStays() {
        signIn(ALICE);
        CreateAppointmentActivity booking = openBooking(openAppointments());
        LocalDate day = openDay();
        String time = day + "T11:00:00Z";
        showDay(booking, day, "11:00");
        // Books the same slot for customer 12 straight through the client, so the screen's later
        // request asks for a time that is already taken.
        assertTrue(ZensaTroClient.getClient().createAppointment(time, null, 31, 12).isValid());
        pickAndSend(booking, time);

        assertEquals(booking.getString(R.string.unable_to_make_appointment_please_try_again_later),
                ShadowToast.getTextOfLatestToast());
        assertFalse(booking.isFinishing());
        // The server still holds the earlier booking for customer 12.
        assertEquals(12, serverAppointmentAt(time).get("customer_id").getAsInt());
    }

    @Test
    public void aNewCustomerIsAskedForContactDetailsOnceOnTopOfTheBookingScreen() {
        // Creates a fresh account through the client; the steps below run as this new customer.
        assertTrue(ZensaTroClient.getClient().createAccount("new@example.com", "password", "password").isValid());
        AppointmentsActivity appointments = openAppointments();
        appointments.send(appointments.newAppointment);
        // The most recent start first: the contact editor opens on top of the booking screen.
        assertEquals(EditContactActivity.class.getName(),
                shadowOf(appointments).getNextStartedActivity().getComponent().getClassName());
        // The booking screen was started first and sits underneath the contact editor.
        assertEquals(CreateAppointmentActivity.class.getName(),
                shadowOf(appointments).getNextStartedActivity().getComponent().getClassName());

        // A second "+" starts only the booking screen, and nothing else is queued after it.
        appointments.send(appointments.newAppointment);
        assertEquals(CreateAppointmentActivity.class.getName(),
                shadowOf(appointments).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(appointments).getNextStartedActivity());
    }
}
