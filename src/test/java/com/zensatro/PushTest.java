/*
 * Covers push messaging through GCM: signing in registers the device at the server, and a received
 * push becomes a notification whose tap routes through LaunchActivity to the matching tab. Under
 * Robolectric a broadcast only records a startService call, so each flow goes broadcast, then
 * startedService to pick up the recorded intent, then deliver to run GCMIntentService by hand.
 * push then waits for the notification, and launch follows its intent through LaunchActivity to
 * the TabActivity it starts.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class PushTest extends ServerTest {

    /**
     * These are the actions the GCM receiver forwards, and startedService matches recorded intents
     * against them.
     */
    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    @Test
    public void loginRegistersTheDeviceAtTheServer() {
        signIn(ALICE);
        // The registration requested during signIn reaches the service only when its recorded
        // intent is delivered here.
        deliver(startedService(REGISTRATION));
        // 11 is this user's id in the seed, the same one the appointment test sees as customer_id;
        // the server keys registrations by it.
        waitFor(() -> registrations().has("11"));
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(GCMRegistrar.getRegistrationId(app), registrations().get("11").getAsString());
        // The GCM library's own preferences flag that the id has been reported to the server,
        // which happens after the server has stored it.
        waitFor(() -> app.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
                .getBoolean("onServer", false));
        // Signing in again once registered must still succeed, since signIn fails the test on a
        // refusal.
        signIn(ALICE);
    }

    @Test
    public void aMessagePushOpensTheMessagesTab() {
        signIn(ALICE);
        Notification notification = push("MessageID", "401", "New message: Running late");
        assertEquals("New message: Running late", notification.tickerText.toString());
        assertEquals("New message: Running late", shadowOf(notification).getContentText().toString());
        // The saved intent is the one the notification's PendingIntent wraps, which is what a tap
        // would start.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), opens.getComponent().getClassName());
        // The id arrives as the string "401" in the push and comes out as the int extra 401.
        assertEquals(401, opens.getIntExtra("MessageID", 0));

        TabActivity tabs = launch(opens);
        assertEquals(TabActivity.MESSAGES, tabs.getTabHost().getCurrentTabTag());
        assertEquals(MessagesActivity.class, currentTab(tabs).getClass());
    }

    @Test
    public void anAppointmentPushOpensTheAppointmentsTab() {
        signIn(ALICE);
        Intent opens = shadowOf(push("AppointmentID", "501", "Appointment changed").contentIntent).getSavedIntent();
        assertEquals(501, opens.getIntExtra("AppointmentID", 0));
        assertEquals(TabActivity.APPOINTMENTS, launch(opens).getTabHost().getCurrentTabTag());
    }

    @Test
    public void aPushWithoutAnIdOpensTheHomePage() {
        signIn(ALICE);
        Intent opens = shadowOf(push("other", "1", "Hello").contentIntent).getSavedIntent();
        // The key "other" is not recognised, so neither id extra is set and the launch falls back
        // to the home tab.
        assertFalse(opens.hasExtra("MessageID") || opens.hasExtra("AppointmentID"));
        assertEquals(TabActivity.HOME, launch(opens).getTabHost().getCurrentTabTag());
    }

    @Test
    public void aLaterPushOpensItsOwnItem() {
        signIn(ALICE);
        push("MessageID", "401", "New message: Running late");
        // The second push must carry its own extras; reusing the first notification's intent would
        // still hold MessageID 401.
        Intent opens = shadowOf(push("AppointmentID", "501", "Appointment changed").contentIntent).getSavedIntent();
        assertEquals(501, opens.getIntExtra("AppointmentID", 0));
    }

    /** Broadcasts a push as the push service delivers it and returns the notification posted. */
    private static Notification push(String key, String id, String message) {
        Context app = RuntimeEnvironment.getApplication();
        // The package and the category scope the broadcast to this app's receiver, as GCM delivery
        // is addressed.
        app.sendBroadcast(new Intent(RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName())
                .putExtra("message", message).putExtra(key, id));
        deliver(startedService(RECEIVE));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first notification must already carry this message, because a notification from an
        // earlier push may still be posted.
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty()
                && message.equals(shadowOf(manager).getAllNotifications().get(0).tickerText.toString()));
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // Exactly one: a later push replaces the earlier notification instead of adding a second
        // one.
        assertEquals(1, notifications.size());
        return notifications.get(0);
    }

    /** The intent the GCM receiver handed to startService, found by its action. */
    private static Intent startedService(String action) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // A one-element array, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // getNextStartedService removes each recorded intent as it is read, so intents with
            // other actions are discarded while searching.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (action.equals(intent.getAction())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // Confirms the receiver addressed GCMIntentService rather than some other service.
        assertEquals(GCMIntentService.class.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    /** Under Robolectric startService only records the intent: deliver it as the system would. */
    private static void deliver(Intent intent) {
        // create then startCommand (flags 0, start id 1) runs the service's start path once for
        // this intent.
        Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
    }

    /** Opens the notification's LaunchActivity and the tabs it starts. */
    private static TabActivity launch(Intent intent) {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        // LaunchActivity may start the tabs only after some work, so the test waits with peek,
        // which leaves the intent in place for the next line.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent tabs = shadowOf(launch).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        return Robolectric.buildActivity(TabActivity.class, tabs).setup().get();
    }

    private static JsonObject registrations() {
        // Registrations sit in the server state as an object keyed by user id.
        return JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonObject("push_registrations");
    }
}
