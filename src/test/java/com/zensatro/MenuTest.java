/*
 * Robolectric tests of the homepage options menu and the exit dialogs: the items follow the login
 * state, and log out, exit, account and refresh each do their job. menu rebuilds a RoboMenu
 * through onPrepareOptionsMenu on every call, so it reflects the state at that moment. select
 * finds an item by title and fires it. answer clicks a dialog button and drains the main looper so
 * the dialog's work runs before the asserts.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class MenuTest extends ServerTest {

    private static RoboMenu menu(HomepageActivity home) {
        RoboMenu menu = new RoboMenu(home);
        // Only onPrepareOptionsMenu fills the menu, fresh for the current login state each time.
        home.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static List<String> titles(RoboMenu menu) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            out.add(menu.getItem(i).getTitle().toString());
        }
        return out;
    }

    private static void select(HomepageActivity home, String title) {
        RoboMenu menu = menu(home);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                // The activity must report the item as handled.
                assertTrue(home.onOptionsItemSelected(item));
                return;
            }
        }
        // An absent title fails the test instead of passing silently.
        throw new AssertionError("no menu item " + title);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the click posted, such as logging out or finishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static HomepageActivity home() {
        return (HomepageActivity) currentTab(startTabs());
    }

    @Test
    public void menuFollowsTheLoginState() {
        HomepageActivity home = home();
        // A visitor sees only log in and refresh.
        assertEquals(List.of("Log in", "Refresh"), titles(menu(home)));
        select(home, "Log in");
        // Login is started for a result with the shared login request code.
        ShadowActivity.IntentForResult toLogin = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginLaunchActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        assertEquals(AbstractLoginActivity.REQUEST_CODE_LOGIN, toLogin.requestCode);

        // Signing in while home is already open; the rebuilt menu follows without reopening the
        // tab.
        signIn(ALICE);
        assertEquals(List.of("Account", "Log out", "Refresh"), titles(menu(home)));
    }

    @Test
    public void logOutAsksThenLogsOutAndExits() {
        signIn(ALICE);
        HomepageActivity home = home();
        select(home, "Log out");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to log out and exit?", shadowOf(dialog).getMessage().toString());
        // Cancel must leave the user signed in and the app open.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(ZensaTroClient.isAuthenticated());
        assertFalse(home.isFinishing());

        select(home, "Log out");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ZensaTroClient.isAuthenticated());
        // Logging out also invalidates the stored authentication, not just the flag.
        assertFalse(ZensaTroClient.getAuthentication().isValid());
        assertTrue(home.isFinishing());
    }

    @Test
    public void closingAsksFirst() {
        HomepageActivity home = home();
        // Back goes to the parent TabActivity, which asks before closing.
        home.getParent().onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(home.isFinishing());
        home.getParent().onBackPressed();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
    }

    @Test
    public void accountEditsTheContactDetails() {
        signIn(ALICE);
        HomepageActivity home = home();
        select(home, "Account");
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The account item passes the contact details as extras, and the editor is built from
        // them.
        assertEquals("Alice", intent.getStringExtra("first_name"));

        EditContactActivity editor = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
        assertEquals("217-555-0142", editor.phoneField.getText().toString());
        editor.phoneField.setText("217-555-0999");
        editor.findViewById(R.id.edit_contact_submit_button).performClick();
        // Saving finishes the editor at once, writes the new phone to the server state, and starts
        // nothing else.
        assertTrue(editor.isFinishing());
        assertTrue(StubServers.state().contains("\"phone\":\"217-555-0999\""));
        assertNull(shadowOf(editor).getNextStartedActivity());
    }

    @Test
    public void refreshShowsTheBusinessAsTheServerHasItNow() {
        HomepageActivity home = home();
        // The current business object is copied so that only the description differs when it is
        // written back.
        JsonObject business = JsonParser.parseString(StubServers.state()).getAsJsonObject()
                .getAsJsonObject("application").getAsJsonObject("business");
        business.addProperty("description", "Now open on Sundays.");
        StubServers.application("{\"business\": " + business + "}");

        select(home, "Refresh");
        View spinner = home.getParent().findViewById(R.id.spinner);
        // Refresh shows the parent's spinner until the reply lands; once it is gone, the homepage
        // shows the new description.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertEquals("Now open on Sundays.", home.aboutView.getText().toString());
    }
}
