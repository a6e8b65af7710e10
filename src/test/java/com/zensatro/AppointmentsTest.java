package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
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
        for (JsonElement e : JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("appointments")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the detail of the list row (rows are in start time order). */
    private static void tapRow(AppointmentsActivity activity, int row) {
        activity.listView.getChildAt(row).performClick();
        assertEquals(activity.appointmentView, activity.viewFlipper.getCurrentView());
    }

    @Test
    public void customerSeesOwnAppointmentsAndTheDetailOfATappedOne() {
        AppointmentsActivity activity = openAppointments(ALICE);
        waitFor(() -> activity.listView.getChildCount() == 2);
        assertTrue(text(activity.listView.getChildAt(0), R.id.appointmentTitle).startsWith("Colour"));
        assertTrue(text(activity.listView.getChildAt(1), R.id.appointmentTitle).startsWith("Haircut"));
        assertEquals(View.GONE, activity.listView.getChildAt(0).findViewById(R.id.customerName).getVisibility());

        tapRow(activity, 1);
        assertTrue(text(activity.appointmentView, R.id.appointmentTitle).startsWith("Haircut"));
        assertEquals("Main Street Studio", text(activity.appointmentView, R.id.name));
        assertEquals(View.VISIBLE, activity.deleteButton.getVisibility());
    }

    @Test
    public void vendorSeesTheMonthWithItsAppointmentDaysMarkedTogglesToTheListAndSeesTheCustomer() {
        AppointmentsActivity activity = openAppointments(VENDOR);
        YearMonth month = YearMonth.of(activity.monthView.getYear(), activity.monthView.getMonth());
        Set<Integer> expected = new TreeSet<>();
        for (JsonElement e : JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("appointments")) {
            String start = e.getAsJsonObject().get("start_time").getAsString();
            if (start.startsWith(month.toString())) {
                expected.add(Integer.parseInt(start.substring(8, 10)));
            }
        }
        waitFor(() -> activity.listView.getCount() == expected.size());

        activity.change(activity.flipper);
        assertEquals(activity.monthView, activity.viewFlipper.getCurrentView());
        MonthDisplayHelper helper = new MonthDisplayHelper(month.getYear(), month.getMonthValue() - 1);
        Set<Integer> marked = new TreeSet<>();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            View cell = activity.monthView.findViewWithTag(helper.getRowOf(day) + "-" + helper.getColumnOf(day));
            if (cell.findViewById(R.id.calendar_dayHasAppointment).getVisibility() == View.VISIBLE) {
                marked.add(day);
            }
        }
        assertEquals(expected, marked);

        activity.change(activity.flipper);
        assertEquals(activity.listView, activity.viewFlipper.getCurrentView());
        String customer = text(activity.listView.getChildAt(0), R.id.customerName);
        assertTrue(Set.of("Alice Moreno", "Ben Carter").contains(customer));
        tapRow(activity, 0);
        assertEquals(customer, text(activity.appointmentView, R.id.name));
    }

    @Test
    public void cancelAsksFirstAndSaysWhenTheServerRefuses() {
        AppointmentsActivity activity = openAppointments(ALICE);
        waitFor(() -> activity.listView.getChildCount() == 2);
        tapRow(activity, 1);
        activity.delete(activity.deleteButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(serverAppointment(101));

        activity.delete(activity.deleteButton);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.appointment_cancelled), ShadowToast.getTextOfLatestToast());
        assertNull(serverAppointment(101));
        waitFor(() -> activity.listView.getChildCount() == 1);
        assertEquals(activity.listView, activity.viewFlipper.getCurrentView());

        // The business cancels the other one meanwhile: the server no longer has it.
        tapRow(activity, 0);
        assertTrue(ZensaTroClient.getClient().deleteAppointment(activity.appointment));
        activity.delete(activity.deleteButton);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.sorry_failed_to_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customerReschedulesFromTheDetail() {
        AppointmentsActivity activity = openAppointments(ALICE);
        waitFor(() -> activity.listView.getChildCount() == 2);
        tapRow(activity, 1);
        activity.compose(activity.composeButton);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        EditAppointmentActivity edit = Robolectric.buildActivity(EditAppointmentActivity.class, intent).setup().get();

        LocalDate day = LocalDate.now().plusDays(8);
        if (day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            day = day.plusDays(1);
        }
        String time = day + "T11:00:00Z";
        edit.datePicker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        waitFor(() -> edit.gridView.findViewWithTag(time) != null);
        edit.gridView.findViewWithTag(time).performClick();
        edit.send(edit.sendButton);

        assertEquals(edit.getString(R.string.appointment_changed), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        assertEquals(time, serverAppointment(101).get("start_time").getAsString());
        assertEquals(11, serverAppointment(101).get("customer_id").getAsInt());
    }
}
