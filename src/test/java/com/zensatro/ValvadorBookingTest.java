/*
 * Tests CreateValvadorAppointmentActivity against both servers. It fills the location, service and
 * employee spinners, picks a date through the dialog, takes the first slot in the time grid and
 * books it. It then reads the scheduling server's state to see who holds that start time. Other
 * tests cover a day without slots, a slot taken meanwhile, an unknown company id, a failing
 * location request, a company without employees and the logged-out screen. firstSlot must follow
 * pickDate for the same day, since it waits for that day's slots.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.util.MonthDisplayHelper;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valvador.ValvadorClient;
import com.valvador.data.AppointmentRequest;
import com.valvador.data.Employee;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ValvadorBookingTest extends ServerTest {

    @Test
    public void booksAFreeSlotAndShowsItInTheMonthView() throws IOException {
        signIn(ALICE);
        CreateValvadorAppointmentActivity screen = openScreen();
        Spinner locations = screen.findViewById(R.id.location_spinner);
        Spinner services = screen.findViewById(R.id.service_spinner);
        Spinner employees = screen.findViewById(R.id.employee_spinner);
        // The employee adapter being set is taken as the sign that loading has finished; the
        // asserts below then read all three spinners.
        waitFor(() -> employees.getAdapter() != null);
        assertEquals("Main Street", locations.getAdapter().getItem(1));
        assertEquals("Haircut", services.getSelectedItem());
        assertEquals("Sam Rivera", employees.getAdapter().getItem(1));

        // Selecting position 1 in both spinners is confirmed through the activity's own fields:
        // location 301 and employee 501.
        locations.setSelection(1);
        employees.setSelection(1);
        waitFor(() -> screen.selectedLocation.id == 301 && screen.selectedEmployee.id == 501);
        // Two days ahead keeps the chosen day in the future whatever the current time is.
        Calendar day = pickDate(screen, 2);
        Button slot = firstSlot(screen, day);
        // Each slot button carries an AppointmentRequest as its tag, holding the ids and the
        // start_date the booking will use.
        AppointmentRequest shown = (AppointmentRequest) slot.getTag();
        assertEquals("301 401 501", shown.location_id + " " + shown.service_id + " " + shown.employee_id);
        // The label is a 12-hour time such as 9:00 AM.
        assertTrue(slot.getText().toString().matches("\\d+:\\d\\d [AP]M"));
        slot.performClick();
        screen.valvadorButton.performClick();
        // The appointment_requested toast marks a completed booking; only after it is the
        // scheduling server's state read.
        waitFor(() -> screen.getString(R.string.appointment_requested).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(List.of(ALICE), bookingsAt(shown.start_date));

        // Clicking the flipper switches the screen to the month view.
        screen.flipper.performClick();
        AppointmentMonthView month = screen.appointMonthView;
        // getMonth is compared with the 0-based Calendar.MONTH plus one. If today is the last day
        // of a month, the day two ahead falls in the next month, so the view moves forward once.
        if (day.get(Calendar.MONTH) + 1 != month.getMonth()) {
            month.findViewById(R.id.calendar_nextMonthButton).performClick();
        }
        // MonthDisplayHelper takes the 0-based month as Calendar gives it and yields the day's
        // grid cell; cell views are tagged "row-column".
        MonthDisplayHelper helper = new MonthDisplayHelper(day.get(Calendar.YEAR), day.get(Calendar.MONTH));
        int dayOfMonth = day.get(Calendar.DAY_OF_MONTH);
        month.findViewWithTag(helper.getRowOf(dayOfMonth) + "-" + helper.getColumnOf(dayOfMonth)).performClick();
        ListView list = month.findViewById(R.id.calendar_itemsListView);
        assertEquals(1, list.getAdapter().getCount());
        String row = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        // The month view's row starts with the slot's time followed by " - " and ends with the
        // service name.
        assertTrue(row, row.startsWith(slot.getText() + " - ") && row.endsWith(" Haircut"));
    }

    @Test
    public void tellsWhenADayHasNoSlotsOrTheSlotWasTakenMeanwhile() throws IOException {
        signIn(ALICE);
        CreateValvadorAppointmentActivity screen = openScreen();
        waitFor(() -> ((Spinner) screen.findViewById(R.id.service_spinner)).getAdapter() != null);
        // Yesterday has no slots, so the screen shows no_times_available and hides the grid.
        pickDate(screen, -1);
        waitFor(() -> screen.getString(R.string.no_times_available).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.time_grid).getVisibility());

        Button slot = firstSlot(screen, pickDate(screen, 3));
        slot.performClick();
        AppointmentRequest shown = (AppointmentRequest) slot.getTag();
        // Books the same start under another email through the client for company 7057 before the
        // screen submits, so the screen's request meets a slot already taken.
        AppointmentRequest other = new AppointmentRequest();
        other.service_id = shown.service_id;
        other.start_date = shown.start_date;
        other.client_email = "ben@example.com";
        assertTrue(ValvadorClient.getClient("7057").createAppointment(other).isValid());
        screen.valvadorButton.performClick();
        waitFor(() -> screen.getString(R.string.sorry_the_requested_appointment_time_is_unavailable_please_select_another_time)
                .equals(ShadowToast.getTextOfLatestToast()));
        // Only the other booking holds that start, so the screen's request created no second one.
        assertEquals(List.of("ben@example.com"), bookingsAt(shown.start_date));
    }

    @Test
    public void unknownCompanyAtTheServiceGivesTheUnreachableToast() {
        // Company 7058 is unknown to the scheduling server, so the locations spinner never gets an
        // adapter.
        StubServers.application("{\"valvador_id\":\"7058\"}");
        signIn(ALICE);
        CreateValvadorAppointmentActivity screen = openScreen();
        waitFor(() -> screen.getString(R.string.unable_to_reach_valvador_sorry).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((Spinner) screen.findViewById(R.id.location_spinner)).getAdapter());
    }

    @Test
    public void aFailedLocationListGivesTheUnreachableToast() {
        // The location list request for company 7057 answers 503, which the screen reports as
        // unreachable.
        StubServers.valvadorStatus("GET", "/api/v2/company/7057/location/", 503);
        signIn(ALICE);
        CreateValvadorAppointmentActivity screen = openScreen();
        waitFor(() -> screen.getString(R.string.unable_to_reach_valvador_sorry).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(((Spinner) screen.findViewById(R.id.location_spinner)).getAdapter());
    }

    @Test
    public void aCompanyWithNoEmployeesListedOffersAnyEmployee() {
        // Company 7059 lists no employees; the spinner then holds only Employee.NO_EMPLOYEE, which
        // also becomes the selection.
        StubServers.application("{\"valvador_id\":\"7059\"}");
        signIn(ALICE);
        CreateValvadorAppointmentActivity screen = openScreen();
        Spinner employees = screen.findViewById(R.id.employee_spinner);
        waitFor(() -> employees.getAdapter() != null);
        assertEquals(1, employees.getAdapter().getCount());
        assertEquals(Employee.NO_EMPLOYEE, screen.selectedEmployee);
    }

    @Test
    public void loggedOutTheScreenAsksToLogIn() {
        TabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.APPOINTMENTS);
        CreateValvadorAppointmentActivity screen = (CreateValvadorAppointmentActivity) currentTab(tabs);
        waitFor(() -> ((Spinner) screen.findViewById(R.id.service_spinner)).getAdapter() != null);
        TextView bubble = tabs.getLoginBubble().findViewById(R.id.bubble_text);
        assertEquals(screen.getString(R.string.please_login_to_make_appointments), bubble.getText().toString());
        assertEquals(View.VISIBLE, tabs.getLoginBubble().getVisibility());
        // A null parent means the submit button is not in the layout at all for a logged-out user,
        // rather than merely hidden.
        assertNull(screen.valvadorButton.getParent());
        screen.loginButton.performClick();
        assertEquals(LoginLaunchActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    private CreateValvadorAppointmentActivity openScreen() {
        return (CreateValvadorAppointmentActivity) openTab(TabActivity.APPOINTMENTS);
    }

    /** Picks today + days in the date dialog; the screen then asks for the free slots. */
    private static Calendar pickDate(CreateValvadorAppointmentActivity screen, int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        screen.findViewById(R.id.date_button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes the 0-based month as Calendar gives it; the positive button then
        // confirms the date.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return day;
    }

    /** The first slot button once the grid shows the slots of that day. */
    private static Button firstSlot(CreateValvadorAppointmentActivity screen, Calendar day) {
        GridView grid = screen.findViewById(R.id.time_grid);
        // %tF formats the Calendar as yyyy-MM-dd, which is the prefix of start_date for every slot
        // of that day.
        String date = String.format("%tF", day);
        waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getChildCount() > 0
                && ((AppointmentRequest) grid.getChildAt(0).getTag()).start_date.startsWith(date));
        return (Button) grid.getChildAt(0);
    }

    /** The client emails of the bookings the scheduling service holds at that start. */
    private static List<String> bookingsAt(String start) throws IOException {
        // Reads the scheduling server's whole state from its control endpoint.
        try (InputStream in = new URL("https://www.valvador.com/_stub/state").openStream()) {
            JsonObject state = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            List<String> emails = new ArrayList<>();
            for (JsonElement booking : state.getAsJsonArray("appointments")) {
                // Matching uses the exact start_date string, so the stored booking must use the
                // same format as the slot's tag.
                if (booking.getAsJsonObject().get("start_date").getAsString().equals(start)) {
                    emails.add(booking.getAsJsonObject().get("client_email").getAsString());
                }
            }
            return emails;
        }
    }
}
