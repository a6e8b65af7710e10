/*
 * Tests for the vendor editing the business's details and opening hours, checked against the stub
 * server's state and the home page. openEditor clicks the home page's edit button and builds
 * EditBusinessActivity from the recorded intent. openHours does the same for one day's row, and
 * select and text work any activity's spinners and text views. business and day parse the server
 * state afresh on each call, so they always show what was last saved. ActivityControllers are kept
 * where a test needs pause and resume to make an activity reload its data.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditBusinessTest extends ServerTest {

    @Test
    public void vendorEditsTheBusinessAndTheHomePageShowsIt() {
        signIn(VENDOR);
        // The controller is kept so the tabs can be paused and resumed later, which makes the home
        // page reload.
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class).setup();
        // The home tab is the one shown right after setup.
        HomepageActivity home = (HomepageActivity) currentTab(tabs.get());
        EditBusinessActivity edit = openEditor(home).get();
        assertEquals("Main Street Studio is a friendly neighbourhood salon for cuts, beard trims and colour.",
                edit.about.getText().toString());
        assertEquals("12 Main Street", edit.street.getText().toString());
        assertEquals("217-555-0101", edit.fax.getText().toString());
        assertEquals("mainststudio", edit.twitter.getText().toString());
        assertEquals("mainstreetstudio", edit.facebook.getText().toString());

        edit.about.setText("Now open late on Thursdays.");
        edit.street.setText("14 Main Street");
        edit.twitter.setText("mainst");
        edit.saveButton.performClick();
        waitFor(() -> "Changes saved".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject business = business();
        assertEquals("Now open late on Thursdays.", business.get("description").getAsString());
        assertEquals("14 Main Street", business.get("street").getAsString());
        assertEquals("mainst", business.get("twitter_username").getAsString());

        // After a save there are no unsaved changes, so back leaves at once without a dialog.
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
        // Pause and resume make the home page read the saved business again.
        tabs.pause().resume();
        assertEquals("Now open late on Thursdays.", home.aboutView.getText().toString());
        // The address view holds more than the street, so only its start is compared.
        assertTrue(home.addressView.getText().toString().startsWith("14 Main Street"));
        // The saved business keeps its sign, blog and own gallery, also after another tab.
        tabs.get().getTabHost().setCurrentTabByTag(TabActivity.APPOINTMENTS);
        tabs.get().getTabHost().setCurrentTabByTag(TabActivity.HOME);
        assertEquals(View.VISIBLE, home.signView.getVisibility());
        assertEquals(View.VISIBLE, home.blogListView.getVisibility());
        assertEquals(300, home.galleryPager.getAdapter().getCount());
    }

    @Test
    public void leavingWithUnsavedChangesAsksFirst() {
        signIn(VENDOR);
        HomepageActivity home = (HomepageActivity) currentTab(startTabs());
        EditBusinessActivity edit = openEditor(home).get();
        edit.onBackPressed();
        assertTrue("nothing changed: leaves at once", edit.isFinishing());

        edit = openEditor(home).get();
        // Any edited field makes back ask first.
        edit.phone.setText("217-555-0199");
        edit.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There are unsaved changes if you continue all changes will be lost",
                shadowOf(dialog).getMessage().toString());
        // The button listener runs through the main looper, hence the idle; the negative button
        // keeps the editor open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        // The positive button leaves without saving: the server still holds the old phone number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertEquals("nothing was sent", "217-555-0100", business().get("phone").getAsString());
    }

    @Test
    public void aDaysRowEditsThatDaysOpening() {
        signIn(VENDOR);
        ActivityController<EditBusinessActivity> editor = openEditor((HomepageActivity) currentTab(startTabs()));
        EditBusinessActivity edit = editor.get();
        assertEquals("9:00 AM - 7:00 PM", text(edit, R.id.edit_thuHours));

        EditBusinessHoursActivity hours = openHours(edit, R.id.edit_thursdayRow);
        assertEquals("Thursday", text(hours, R.id.editBusinessHours_dayOfWeek));
        assertTrue(((ToggleButton) hours.findViewById(R.id.editBusinessHours_openToggle)).isChecked());
        // Spinner positions 8, 2 and 9, with the AM/PM spinners left unchanged, are saved as 08:30
        // and 21:00 and shown as 8:30 AM - 9:00 PM.
        select(hours, R.id.editBusinessHours_openHours, 8);
        select(hours, R.id.editBusinessHours_openMinutes, 2);
        select(hours, R.id.editBusinessHours_closeHours, 9);
        hours.findViewById(R.id.editBusinessHours_submitButton).performClick();
        waitFor(hours::isFinishing);
        assertEquals("Thursday Hours saved", ShadowToast.getTextOfLatestToast());
        // Index 4 of the hours array holds the Thursday row's day, and index 1 holds the Monday
        // row's day below.
        JsonObject thursday = day(4);
        assertTrue(thursday.get("open").getAsBoolean());
        // Times are sent as times of day on 1970-01-01 in UTC.
        assertEquals("1970-01-01T08:30:00Z", thursday.get("open_time").getAsString());
        assertEquals("1970-01-01T21:00:00Z", thursday.get("close_time").getAsString());
        // Pause and resume make the editor reload its hours rows from the server.
        editor.pause().resume();
        assertEquals("8:30 AM - 9:00 PM", text(edit, R.id.edit_thuHours));

        hours = openHours(edit, R.id.edit_thursdayRow);
        ((ToggleButton) hours.findViewById(R.id.editBusinessHours_openToggle)).setChecked(false);
        assertEquals(View.GONE, hours.findViewById(R.id.editBusinessHours_openContainer).getVisibility());
        hours.findViewById(R.id.editBusinessHours_submitButton).performClick();
        waitFor(hours::isFinishing);
        assertFalse(day(4).get("open").getAsBoolean());
        editor.pause().resume();
        assertEquals("Closed", text(edit, R.id.edit_thuHours));
    }

    @Test
    public void hoursTheServerRefusesAreReported() {
        signIn(VENDOR);
        EditBusinessActivity edit = openEditor((HomepageActivity) currentTab(startTabs())).get();
        EditBusinessHoursActivity hours = openHours(edit, R.id.edit_mondayRow);
        // closing at 8:00 AM, before the 9:00 AM opening
        select(hours, R.id.editBusinessHours_closeHours, 8);
        // AM/PM position 0 with hour position 8 gives a closing time of 8:00 AM.
        select(hours, R.id.editBusinessHours_closeAmPm, 0);
        hours.findViewById(R.id.editBusinessHours_submitButton).performClick();
        // A refused save still finishes the hours activity, with an error toast, and Monday's
        // stored closing time stays as it was.
        waitFor(hours::isFinishing);
        assertEquals("Sorry an error occurred", ShadowToast.getTextOfLatestToast());
        assertEquals("2000-01-01T17:00:00Z", day(1).get("close_time").getAsString());
    }

    private static ActivityController<EditBusinessActivity> openEditor(HomepageActivity home) {
        home.findViewById(R.id.edit_business_button).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(EditBusinessActivity.class.getName(), intent.getComponent().getClassName());
        // The intent is checked to target the editor before the activity is built from it, so a
        // wrong target fails here.
        return Robolectric.buildActivity(EditBusinessActivity.class, intent).setup();
    }

    private static EditBusinessHoursActivity openHours(EditBusinessActivity edit, int row) {
        edit.findViewById(row).performClick();
        Intent intent = shadowOf(edit).getNextStartedActivity();
        return Robolectric.buildActivity(EditBusinessHoursActivity.class, intent).setup().get();
    }

    private static void select(Activity activity, int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JsonObject business() {
        return JsonParser.parseString(StubServers.state()).getAsJsonObject()
                .getAsJsonObject("application").getAsJsonObject("business");
    }

    private static JsonObject day(int index) {
        // The index is a position in the business's hours array, read from a fresh parse of the
        // server state.
        return business().getAsJsonArray("hours").get(index).getAsJsonObject();
    }
}
