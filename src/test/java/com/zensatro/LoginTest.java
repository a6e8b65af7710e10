/*
 * Robolectric tests of the login screen: the round trip from a tab through login and back, the
 * local checks on empty fields, and how a failed, empty or valid server reply leaves the screen
 * and the client's authentication. submit fills both fields and taps the button. The tests then
 * wait on the button or on finishing, because the reply arrives later than the click.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {

    private static LoginLaunchActivity loginScreen() {
        return Robolectric.buildActivity(LoginLaunchActivity.class).setup().get();
    }

    private static void submit(LoginLaunchActivity login, String email, String password) {
        login.usernameField.setText(email);
        login.passwordField.setText(password);
        login.submitButton.performClick();
    }

    @Test
    public void logInFromATabReturnsToThatTabSignedIn() {
        // The tab starts login for a result so it can reopen itself signed in.
        InvoiceActivity invoices = (InvoiceActivity) openTab(TabActivity.INVOICES);
        invoices.loginButton.performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(invoices).getNextStartedActivityForResult();
        assertEquals(AbstractLoginActivity.REQUEST_CODE_LOGIN, toLogin.requestCode);

        // The login screen is built from the intent the tab started, as the system would build it.
        LoginLaunchActivity login = Robolectric.buildActivity(LoginLaunchActivity.class, toLogin.intent).setup().get();
        submit(login, ALICE, "password");
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(ZensaTroClient.isAuthenticated());

        // Robolectric does not deliver results itself, so the test hands RESULT_OK back to the
        // tab, which answers by restarting TabActivity on the invoices tab.
        shadowOf(invoices).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        Intent back = shadowOf(invoices).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), back.getComponent().getClassName());
        TabActivity signedIn = Robolectric.buildActivity(TabActivity.class, back).setup().get();
        assertEquals(TabActivity.INVOICES, signedIn.getTabHost().getCurrentTabTag());
    }

    @Test
    public void emptyFieldsAreCheckedBeforeAnythingIsSent() {
        LoginLaunchActivity login = loginScreen();
        // Each case is caught before any request is made, and the toast names the missing field,
        // or both.
        submit(login, "", "");
        assertEquals("Both email address and password are required", ShadowToast.getTextOfLatestToast());
        submit(login, "", "password");
        assertEquals("Please enter your email address", ShadowToast.getTextOfLatestToast());
        submit(login, ALICE, "");
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        // The button stays enabled and the screen stays open, so no request was started.
        assertTrue(login.submitButton.isEnabled());
        assertFalse(login.isFinishing());
    }

    @Test
    public void serverErrorIsShown() {
        LoginLaunchActivity login = loginScreen();
        submit(login, ALICE, "wrong");
        // The button is disabled while a request runs; once it is enabled again, the reply has
        // been handled.
        waitFor(login.submitButton::isEnabled);
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertFalse(ZensaTroClient.isAuthenticated());
    }

    @Test
    public void anEmptyReplyIsRefusedWithoutACrash() {
        // A 200 reply with an empty body must leave the user signed out and the screen open rather
        // than throwing.
        StubServers.reply("POST", "/api/v2/authenticate.json", 200, "");
        LoginLaunchActivity login = loginScreen();
        submit(login, ALICE, "password");
        waitFor(login.submitButton::isEnabled);
        assertFalse(login.isFinishing());
        assertFalse(ZensaTroClient.isAuthenticated());
    }

    @Test
    public void forgotPasswordOpensTheServersPage() {
        LoginLaunchActivity login = loginScreen();
        login.findViewById(R.id.btnForgotPassword).performClick();
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The password page path is appended to the server base the tests run against.
        assertEquals("https://localhost:8443/customers/password/new", browser.getDataString());
    }
}
