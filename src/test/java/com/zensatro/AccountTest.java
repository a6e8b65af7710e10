/*
 * Robolectric tests of sign-up and the contact editor. They run against the stub servers set up
 * through ServerTest and StubServers, and check both the screens and the server state that
 * StubServers.state() returns. The helpers drive real activities: signUp fills in and submits the
 * create-account form, contactEditor starts the editor with a given intent, and fill sets the
 * three required fields and taps submit. The first test walks the whole chain by hand. It builds
 * each next activity from the intent the previous one started, and passes each result back with
 * receiveResult.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zensatro.data.Account;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends ServerTest {

    private static CreateAccountActivity signUp(String email, String password, String confirmation) {
        // setup() creates, starts and resumes the activity, so its fields exist before they are
        // filled in.
        CreateAccountActivity create = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        create.emailField.setText(email);
        create.passwordField.setText(password);
        create.confirmationField.setText(confirmation);
        // The outcome may arrive after the click, so callers wait on isFinishing or on a toast.
        create.findViewById(R.id.create_account_submit_button).performClick();
        return create;
    }

    private static EditContactActivity contactEditor(Intent intent) {
        return Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
    }

    private static void fill(EditContactActivity editor, String phone, String first, String last) {
        editor.phoneField.setText(phone);
        editor.firstNameField.setText(first);
        editor.lastNameField.setText(last);
        // The editor checks its fields on this click, so they must be set first.
        editor.findViewById(R.id.edit_contact_submit_button).performClick();
    }

    @Test
    public void createdAccountGoesOnToTheContactEditor() {
        TabActivity tabs = startTabs();
        HomepageActivity home = (HomepageActivity) currentTab(tabs);
        // Robolectric records the started login rather than running it, so the test builds
        // LoginLaunchActivity from the captured intent.
        home.login(null);
        ShadowActivity.IntentForResult toLogin = shadowOf(home).getNextStartedActivityForResult();
        LoginLaunchActivity login = Robolectric.buildActivity(LoginLaunchActivity.class, toLogin.intent).setup().get();
        login.createAccountButton.performClick();
        ShadowActivity.IntentForResult toCreate = shadowOf(login).getNextStartedActivityForResult();
        // Create-account is started for a result, so login receives it later through
        // receiveResult.
        assertEquals(CreateAccountActivity.class.getName(), toCreate.intent.getComponent().getClassName());

        CreateAccountActivity create = signUp("new@example.com", "secret1", "secret1");
        // The server call completes after the click, so the test waits for the activity to finish.
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The stub server's state now holds the new email, which shows the account reached the
        // server.
        assertTrue(StubServers.state().contains("\"email\":\"new@example.com\""));

        // The OK result is handed back to login by hand; login must then finish with OK and start
        // the contact editor.
        shadowOf(login).receiveResult(toCreate.intent, Activity.RESULT_OK, null);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(EditContactActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The home tab then gets login's OK and must open the contact editor flagged to complete
        // the account.
        shadowOf(home).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(EditContactActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra(Account.NEED_TO_COMPLETE_ACCOUNT, false));
    }

    @Test
    public void refusedSignUpAsksToTryAgain() {
        // Password and confirmation differ, so the server refuses.
        CreateAccountActivity create = signUp("new@example.com", "secret1", "secret2");
        // Waits for the toast, which shows the generic retry text; the screen stays open and the
        // email never reaches the server.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Sorry please try again later", ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        assertFalse(StubServers.state().contains("new@example.com"));
    }

    @Test
    public void signingUpWithAnExistingAccountSignsIn() {
        // Signing up with the known account's email and password succeeds by signing in, and the
        // client's user becomes that account.
        CreateAccountActivity create = signUp(ALICE, "password", "password");
        waitFor(create::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(ALICE, ZensaTroClient.getAuthentication().getUser().getEmail());
    }

    @Test
    public void completingTheAccountSavesItAndOpensTheTabs() {
        // Creates the account through the client, skipping the screens, so the client is signed in
        // as the new account.
        assertTrue(ZensaTroClient.getClient().createAccount("new@example.com", "secret1", "secret1").isValid());
        // The flag marks a new account whose details must be filled in before the tabs open.
        Intent intent = new Intent().putExtra(Account.NEED_TO_COMPLETE_ACCOUNT, true);
        EditContactActivity editor = contactEditor(intent);
        fill(editor, "217-555-0199", "Nora", "Quinn");
        assertTrue(editor.isFinishing());
        // The saved names appear in the stub server state as neighbouring JSON fields.
        assertTrue(StubServers.state().contains("\"first_name\":\"Nora\",\"last_name\":\"Quinn\""));
        // On save the flagged editor goes on to the tabs.
        assertEquals(TabActivity.class.getName(),
                shadowOf(editor).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void phoneFirstAndLastNameAreRequired() {
        signIn(ALICE);
        EditContactActivity editor = contactEditor(new Intent());
        // The editor prefills from the signed-in account's stored details.
        assertEquals("Alice", editor.firstNameField.getText().toString());
        // Each row blanks one of phone, first name and last name in turn.
        String[][] missing = {{"", "Alice", "Moreno"}, {"217-555-0142", "", "Moreno"}, {"217-555-0142", "Alice", ""}};
        for (String[] fields : missing) {
            // Reset so each assertion sees only this round's toast.
            ShadowToast.reset();
            fill(editor, fields[0], fields[1], fields[2]);
            assertEquals("Phone number first name and last name are required", ShadowToast.getTextOfLatestToast());
        }
        // None of the three incomplete submissions closed the editor.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void editsStayWhenTheUserComesBack() {
        signIn(ALICE);
        ActivityController<EditContactActivity> editor = Robolectric.buildActivity(EditContactActivity.class, new Intent()).setup();
        editor.get().firstNameField.setText("Alicia");
        // Takes the editor through a stop and a restart; the typed name must survive.
        editor.pause().stop().restart().start().resume();
        assertEquals("Alicia", editor.get().firstNameField.getText().toString());
    }

    @Test
    public void leavingAnUnfinishedAccountLogsOut() {
        assertTrue(ZensaTroClient.getClient().createAccount("new@example.com", "secret1", "secret1").isValid());
        // Back on a new, unfinished account logs out and opens no other screen.
        EditContactActivity editor = contactEditor(new Intent().putExtra(Account.NEED_TO_COMPLETE_ACCOUNT, true));
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertFalse(ZensaTroClient.isAuthenticated());
        assertNull(shadowOf(editor).getNextStartedActivity());
    }
}
