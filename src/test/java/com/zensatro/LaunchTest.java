/*
 * Robolectric tests of app start-up: LaunchActivity loads the client's data from the stub server
 * and then starts the next screen, chosen from the application state and the saved account. launch
 * drives that path and returns the intent it starts. Tests that change server state do it through
 * StubServers before calling launch, so the load sees the change.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zensatro.data.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class LaunchTest extends ServerTest {

    /** Launches the app and returns the screen it opens once the client has loaded. */
    private static Intent launch() {
        // setup runs create, start and resume, which begins the load.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // peek leaves the intent queued so the next line can take it; polling stops once any
        // screen has been started.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        return shadowOf(launch).getNextStartedActivity();
    }

    @Test
    public void launchOpensTheTabs() {
        Intent next = launch();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(TabActivity.class, next).setup().get().getLocalActivityManager()
                .getCurrentActivity() instanceof HomepageActivity);
    }

    @Test
    public void failingTabLabelsKeepTheDefaultsAndTheTabsOpen() {
        // A null dictionary makes the label fetch fail; the default labels must survive and launch
        // must still reach the tabs.
        StubServers.state("{\"dictionary\": null}");
        assertEquals(TabActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals("Gallery", ZensaTroClient.TAB_LABELS.get("photo_gallery"));
    }

    @Test
    public void disabledApplicationShowsItsMessage() {
        StubServers.application("{\"disabled\": true}");
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        View disabled = launch.findViewById(R.id.disabled_layout);
        // The message appears only after the application reply arrives, so the test waits for
        // visibility instead of checking at once.
        waitFor(() -> disabled.getVisibility() == View.VISIBLE);
        assertEquals("The Main Street Studio app is closed for maintenance. Please try again later.",
                ((TextView) launch.findViewById(R.id.disabled_text)).getText().toString());
        // A disabled application starts no further screen.
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void validButIncompleteAccountGoesToTheContactEditor() {
        // The account is created before launch, so launch finds a valid user without contact
        // details and sends them to the editor with the completion flag set.
        assertTrue(ZensaTroClient.getClient().createAccount("new@example.com", "password", "password").isValid());
        Intent next = launch();
        assertEquals(EditContactActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(Account.NEED_TO_COMPLETE_ACCOUNT, false));
    }

    @Test
    public void savedLoginSurvivesARestart() {
        signIn(ALICE);
        // A new process: the client's statics are gone, the saved preferences stay.
        for (String field : new String[] {"_applicationDescription", "account", "_client", "password", "email"}) {
            ReflectionHelpers.setStaticField(ZensaTroClient.class, field, null);
        }
        // authenticated is reset separately because a boolean static cannot take null; with it
        // false, only the saved preferences can restore the login.
        ReflectionHelpers.setStaticField(ZensaTroClient.class, "authenticated", false);

        assertEquals(TabActivity.class.getName(), launch().getComponent().getClassName());
        assertTrue(ZensaTroClient.isAuthenticated());
        assertEquals(ALICE, ZensaTroClient.getAuthentication().getUser().getEmail());
    }
}
