/*
 * Robolectric tests of the appointments tab with the built-in scheduling. They check the screen
 * against the appointments array in the stub server's state. openAppointments switches the stub
 * application to BUILT_IN, signs in and opens the tab. Loading happens after the call, so each
 * test waits for the list before acting. The helpers read a server record by id, press dialog
 * buttons, open a row's detail and force a reload. The tests combine them to cover the customer's
 * list and detail, the vendor's month view, cancelling, the state kept over a pause and resume,
 * and rescheduling.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zensatro.data.Appointment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Set;
import java.util.TreeSet;

public class AppointmentsTest extends ServerTest {

    /** The built-in scheduling: no Valvador tier, no alternative scheduling. */
    static final String BUILT_IN = "{\"use_valvador_appointment_scheduling\":false,"
            + "\"enabled_feature_tiers\":[\"APPOINTMENTS\",\"INVOICES\",\"MESSAGES\"]}";

    private static AppointmentsActivity openAppointments(String email) {
        StubServers.application(BUILT_IN);
        signIn(email);
        return (AppointmentsActivity) openTab(TabActivity.APPOINTMENTS);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static JsonObject serverAppointment(int id) {
        // Parses the whole state on every call, so it sees the latest server change; null means no
        // appointment with that id remains.
        for (JsonElement e : JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("appointments")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idles the main looper so the work posted by the button's listener runs before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the detail of the list row (rows are in start time order). */
    private static void tapRow(AppointmentsActivity activity, int row) {
        // The row must already be laid out, because getChildAt counts only the list's visible
        // children.
        activity.listView.getChildAt(row).performClick();
        assertEquals(activity.appointmentView, activity.viewFlipper.getCurrentView());
    }

    @Test
    public void customerSeesOwnAppointmentsAndTheDetailOfATappedOne() {
        AppointmentsActivity activity = openAppointments(ALICE);
        // Alice has two appointments; both rows must exist before they are read.
        waitFor(() -> activity.listView.getChildCount() == 2);
        // Colour is the first row, so it starts before Haircut.
        assertTrue(text(activity.listView.getChildAt(0), R.id.appointmentTitle).startsWith("Colour"));
        assertTrue(text(activity.listView.getChildAt(1), R.id.appointmentTitle).startsWith("Haircut"));
        // A customer's rows hide the customer name.
        assertEquals(View.GONE, activity.listView.getChildAt(0).findViewById(R.id.customerName).getVisibility());

        tapRow(activity, 1);
        assertTrue(text(activity.appointmentView, R.id.appointmentTitle).startsWith("Haircut"));
        // For a customer, the detail's name field shows "Main Street Studio", not the customer.
        assertEquals("Main Street Studio", text(activity.appointmentView, R.id.name));
        // Customers may cancel, so delete is visible.
        assertEquals(View.VISIBLE, activity.deleteButton.getVisibility());
    }

    @Test
    public void vendorSeesTheMonthWithItsAppointmentDaysMarkedTogglesToTheListAndSeesTheCustomer() {
        AppointmentsActivity activity = openAppointments(VENDOR);
        // YearMonth.of needs a month from 1 to 12, so the month view's getMonth is used as 1-based
        // here, unlike MonthDisplayHelper below.
        YearMonth month = YearMonth.of(activity.monthView.getYear(), activity.monthView.getMonth());
        Set<Integer> expected = new TreeSet<>();
        for (JsonElement e : JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("appointments")) {
            String start = e.getAsJsonObject().get("start_time").getAsString();
            // YearMonth prints yyyy-MM, which is how start_time begins; characters 8 and 9 hold
            // the two-digit day.
            if (start.startsWith(month.toString())) {
                expected.add(Integer.parseInt(start.substring(8, 10)));
            }
        }
        // Waits for the list to load before flipping, using the count of distinct days gathered
        // above.
        waitFor(() -> activity.listView.getCount() == expected.size());

        // The first flip shows the month grid; the second, further down, returns to the list.
        activity.change(activity.flipper);
        assertEquals(activity.monthView, activity.viewFlipper.getCurrentView());
        // MonthDisplayHelper takes a 0-based month and gives each day's grid row and column, which
        // the cells carry as "row-column" tags.
        MonthDisplayHelper helper = new MonthDisplayHelper(month.getYear(), month.getMonthValue() - 1);
        Set<Integer> marked = new TreeSet<>();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            View cell = activity.monthView.findViewWithTag(helper.getRowOf(day) + "-" + helper.getColumnOf(day));
            // A day counts as marked when its cell's appointment indicator is visible.
            if (cell.findViewById(R.id.calendar_dayHasAppointment).getVisibility() == View.VISIBLE) {
                marked.add(day);
            }
        }
        // The marked days must match exactly the days with appointments, no more and no fewer.
        assertEquals(expected, marked);

        activity.change(activity.flipper);
        assertEquals(activity.listView, activity.viewFlipper.getCurrentView());
        String customer = text(activity.listView.getChildAt(0), R.id.customerName);
        // Either customer may come first, so both are accepted.
        assertTrue(Set.of("Alice Moreno", "Ben Carter").contains(customer));
        tapRow(activity, 0);
        // For the vendor, the detail's name field is the customer.
        assertEquals(customer, text(activity.appointmentView, R.id.name));
    }

    @Test
    public void cancelAsksFirstAndSaysWhenTheServerRefuses() {
        AppointmentsActivity activity = openAppointments(ALICE);
        waitFor(() -> activity.listView.getChildCount() == 2);
        tapRow(activity, 1);
        // A reload while the detail is open must keep the same appointment shown.
        reload(activity);
        assertTrue(text(activity.appointmentView, R.id.appointmentTitle).startsWith("Haircut"));
        activity.delete(activity.deleteButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // No keeps the appointment on the server.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(serverAppointment(101));

        activity.delete(activity.deleteButton);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Yes cancels: the toast confirms it, the record is gone, and the list comes back with one
        // row.
        assertEquals(activity.getString(R.string.appointment_cancelled), ShadowToast.getTextOfLatestToast());
        assertNull(serverAppointment(101));
        waitFor(() -> activity.listView.getChildCount() == 1);
        assertEquals(activity.listView, activity.viewFlipper.getCurrentView());

        // The business cancels the other one meanwhile: the server no longer has it.
        tapRow(activity, 0);
        // Deletes the open appointment through the client, outside the screen, so the screen's own
        // delete then fails on the server.
        assertTrue(ZensaTroClient.getClient().deleteAppointment(activity.appointment));
        activity.delete(activity.deleteButton);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // The refusal shows the failure toast.
        assertEquals(activity.getString(R.string.sorry_failed_to_cancel), ShadowToast.getTextOfLatestToast());

        // Back reloads: with none left, the list empties.
        activity.onBackPressed();
        // The reload arrives after the call, so the test waits for the list to empty.
        waitFor(() -> activity.listView.getChildCount() == 0);
    }

    @Test
    public void theMonthViewKeepsItsButtonsWhenTheAppReturnsAfterADetailWasOpened() {
        StubServers.application(BUILT_IN);
        signIn(ALICE);
        // The tabs are built through a controller so the test can pause and resume them.
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
        tabs.get().getTabHost().setCurrentTabByTag(TabActivity.APPOINTMENTS);
        AppointmentsActivity activity = (AppointmentsActivity) currentTab(tabs.get());
        waitFor(() -> activity.listView.getChildCount() == 2);
        // Opens a detail, goes back to the list and flips to the month view; this is the state
        // that must be kept.
        tapRow(activity, 1);
        activity.onBackPressed();
        activity.change(activity.flipper);

        // After the pause and resume the month view must still be current, its flip button visible
        // and delete hidden.
        tabs.pause().resume();
        assertEquals(activity.monthView, activity.viewFlipper.getCurrentView());
        assertEquals(View.VISIBLE, activity.flipper.getVisibility());
        assertEquals(View.GONE, activity.deleteButton.getVisibility());
    }

    @Test
    public void customerReschedulesFromTheDetailWithTheTimesOfItsService() {
        AppointmentsActivity activity = openAppointments(ALICE);
        waitFor(() -> activity.listView.getChildCount() == 2);
        tapRow(activity, 0);
        activity.compose(activity.composeButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Builds the editor from the intent that compose started for the tapped Colour
        // appointment.
        EditAppointmentActivity edit = Robolectric.buildActivity(EditAppointmentActivity.class, intent).setup().get();
        assertTrue(edit.serviceSpinner.getSelectedItem().toString().startsWith("Colour"));

        LocalDate eighth = LocalDate.now().plusDays(8);
        // Picks the day eight days ahead, or the Monday after it when that day is a Sunday.
        LocalDate day = eighth.getDayOfWeek() == DayOfWeek.SUNDAY ? eighth.plusDays(1) : eighth;
        // DatePicker months are 0-based and LocalDate's are 1-based, hence the minus one.
        edit.datePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        Adapter times = edit.gridView.getAdapter();
        // Waits until the grid holds times of the new day rather than the earlier one; each item
        // begins with the day's yyyy-MM-dd text.
        waitFor(() -> times.getCount() > 0 && times.getItem(0).toString().startsWith(day.toString()));
        // The day's last time still leaves room for the 90 minutes of Colour.
        String time = times.getItem(times.getCount() - 1).toString();
        // Scrolls to the last cell so its view is created; only then can it be found by its tag.
        edit.gridView.setSelection(times.getCount() - 1);
        waitFor(() -> edit.gridView.findViewWithTag(time) != null);
        edit.gridView.findViewWithTag(time).performClick();
        edit.send(edit.sendButton);

        assertEquals(edit.getString(R.string.appointment_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        // Only the start moved: the service and the customer keep their ids.
        assertEquals(time, serverAppointment(103).get("start_time").getAsString());
        assertEquals(33, serverAppointment(103).get("service_id").getAsInt());
        assertEquals(11, serverAppointment(103).get("customer_id").getAsInt());

        // Now after the Haircut: the reloaded detail still shows Colour, and Edit acts on it.
        reload(activity);
        assertTrue(text(activity.appointmentView, R.id.appointmentTitle).startsWith("Colour"));
        activity.compose(activity.composeButton);
        // After the reload has moved Colour after Haircut in the list, the detail still edits
        // appointment 103.
        assertEquals(103, shadowOf(activity).getNextStartedActivity().getBundleExtra("appointment").getInt("id"));
    }

    /** Reloads the appointments as a REQUEST_CODE_APPOINTMENTS result does, and waits for them. */
    private static void reload(AppointmentsActivity activity) {
        // Compares by reference: a reload puts in a new array, so waiting for a different array
        // means waiting for the reload.
        Appointment[] before = activity.appointments;
        // Called directly with the appointments request code, as when a launched screen returns.
        activity.onActivityResult(AppointmentsActivity.REQUEST_CODE_APPOINTMENTS, Activity.RESULT_OK, null);
        waitFor(() -> activity.appointments != before);
    }
}
