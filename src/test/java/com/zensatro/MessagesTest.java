/*
 * Robolectric tests of the messages tab for a customer, the vendor and a visitor: reading,
 * attachments, audio playback, deleting, replying, booking from a message and the login prompt.
 * openMessages registers the voice attachment with the shadow media player, opens the tab and
 * waits for the list to load. open taps a row to switch the view flipper to the detail. The
 * server-side checks reparse StubServers.state() each time, so they see what the app has sent so
 * far. A test that signs in again reopens the tab to load that user's list.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

public class MessagesTest extends ServerTest {

    @Test
    public void customerOpensAnUnreadMessageWhichIsMarkedReadAtTheServer() {
        signIn(ALICE);
        MessagesActivity messages = openMessages();
        TextView badge = TabActivity.getUnreadMessagesBadge();
        // The badge counts this user's unread messages, and one is unread.
        assertEquals("1", badge.getText().toString());
        assertEquals("Your new look", rowSubject(messages, 0));
        assertEquals("Holiday hours", rowSubject(messages, 1));

        // Opening a message marks it read at the server, hides the badge and swaps the row's
        // envelope icon.
        open(messages, 0);
        MessageView detail = messages.messageDetailView;
        assertFalse(detail.playButton.isEnabled()); // until the audio is prepared
        assertTrue(serverMessage(402).get("read").getAsBoolean());
        assertEquals(View.GONE, badge.getVisibility());
        ImageView envelope = messages.messageListView.getChildAt(0).findViewById(R.id.imgRead);
        assertEquals(R.drawable.envelop_open, shadowOf(envelope.getDrawable()).getCreatedFromResId());
        assertEquals("Your new look", detail.subject.getText().toString());
        assertEquals("Main Street Studio", detail.sender.getText().toString());

        // The first attachment is a video thumbnail that loads later, so the test waits before
        // tapping it.
        ImageView videoThumbnail = detail.attachments.get(0);
        waitFor(() -> loaded(videoThumbnail));
        videoThumbnail.performClick();
        Intent video = shadowOf(messages).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(ZensaTroClient.getResourceUrl("uploads/messages/402/1-clip.mp4"), video.getDataString());
        assertEquals("video/*", video.getType());

        assertEquals(View.VISIBLE, detail.playButton.getVisibility());
        // The button is enabled once the player is prepared, which the registered media info makes
        // immediate.
        waitFor(detail.playButton::isEnabled);
        // Play turns the icon into stop; a second press stops and restores the play icon.
        detail.playButton.performClick();
        assertTrue(messages.mediaPlayer.isPlaying());
        assertEquals(R.drawable.stop_button_icon, shadowOf(detail.playButton.getDrawable()).getCreatedFromResId());
        detail.playButton.performClick();
        assertEquals(R.drawable.play_button_icon, shadowOf(detail.playButton.getDrawable()).getCreatedFromResId());

        // Back from the detail returns the flipper to the list before the next message opens.
        messages.onBackPressed();
        assertEquals(0, messages.viewFlipper.getDisplayedChild());
        // The second message reuses the same detail view, so the attachments and the play button
        // must be reset and its photo loaded into photoView.
        open(messages, 1);
        assertEquals("Holiday hours", detail.subject.getText().toString());
        assertEquals(0, detail.attachments.size());
        assertEquals(View.GONE, detail.playButton.getVisibility());
        waitFor(() -> detail.image != null);
        // assertSame proves the shown drawable wraps the very bitmap the detail holds.
        assertSame(detail.image, ((BitmapDrawable) detail.photoView.getDrawable()).getBitmap());
        // Tapping the photo opens the zoom overlay with the image already loaded.
        detail.photoView.performClick();
        assertEquals(View.VISIBLE, detail.imageOverlay.getVisibility());
        assertTrue(loaded(detail.imageZoom));

        ((TabActivity) messages.getParent()).getLocalActivityManager().dispatchDestroy(true);
        // Destroying the tabs releases the player, leaving it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(messages.mediaPlayer).getState());
    }

    @Test
    public void vendorOpensACustomersPhotoAndLocation() {
        signIn(VENDOR);
        MessagesActivity messages = openMessages();
        assertEquals("Running late", rowSubject(messages, 0));
        open(messages, 0);
        MessageView detail = messages.messageDetailView;
        // For the vendor, the sender shown is the customer who wrote.
        assertEquals("Alice Moreno", detail.sender.getText().toString());

        ImageView photo = detail.attachments.get(0);
        waitFor(() -> loaded(photo));
        photo.performClick();
        assertEquals(View.VISIBLE, detail.imageOverlay.getVisibility());
        // The zoom reuses the thumbnail's drawable instead of loading it again.
        assertSame(photo.getDrawable(), detail.imageZoom.getDrawable());
        // A tap on the overlay closes it.
        detail.imageOverlay.performClick();
        assertEquals(View.GONE, detail.imageOverlay.getVisibility());

        assertEquals(View.VISIBLE, detail.locationView.getVisibility());
        detail.locationView.performClick();
        Intent map = shadowOf(messages).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The location opens through a geo URI centred on 0,0, with the coordinates as the query.
        assertEquals("geo:0,0?q=39.799,-89.644", map.getDataString());
    }

    @Test
    public void deletingAsksFirst() {
        signIn(VENDOR);
        MessagesActivity messages = openMessages();
        open(messages, 0);
        // While a message is open, the bar shows delete in place of compose.
        assertEquals(View.VISIBLE, messages.deleteButton.getVisibility());
        assertEquals(View.GONE, messages.composeButton.getVisibility());

        messages.deleteButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(messages.getString(R.string.are_you_sure_you_want_delete_this_message),
                shadowOf(dialog).getMessage().toString());
        // Cancelling leaves the message on the server.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(serverMessage(401));

        messages.deleteButton.performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast comes only after the server reply, so the test waits on it before checking the
        // server state.
        waitFor(() -> messages.getString(R.string.message_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(serverMessage(401));
        // After deletion the flipper is back on the list, which reloads with one message left.
        assertEquals(0, messages.viewFlipper.getDisplayedChild());
        waitFor(() -> messages.messageListView.getAdapter().getCount() == 1);
        assertEquals("Question about colour", rowSubject(messages, 0));
    }

    @Test
    public void repliesGoBackToTheSender() {
        signIn(VENDOR);
        MessagesActivity messages = openMessages();
        open(messages, 0);
        messages.replyButton.performClick();
        // Replying starts the composer and returns the messages tab to its list.
        EditMessageActivity reply = startedComposer(messages);
        assertEquals(0, messages.viewFlipper.getDisplayedChild());
        assertEquals("RE: Running late", reply.subjectField.getText().toString());
        // A reply's recipient is fixed, so the customer picker is hidden.
        assertEquals(View.GONE, reply.findViewById(R.id.customer_field).getVisibility());
        send(reply, "See you soon.");
        JsonObject sent = lastServerMessage();
        assertEquals("RE: Running late", sent.get("subject").getAsString());
        // The vendor's reply goes to the sender's customer id, 11.
        assertEquals(11, sent.get("to_customer_id").getAsInt());

        // As ALICE, row 0 is now the vendor's reply, as the doubled prefix below shows; the answer
        // goes from customer 11 to business 3.
        signIn(ALICE);
        messages = openMessages();
        open(messages, 0);
        messages.replyButton.performClick();
        reply = startedComposer(messages);
        send(reply, "Thank you!");
        sent = lastServerMessage();
        assertEquals("RE: RE: Running late", sent.get("subject").getAsString());
        assertEquals(11, sent.get("from_customer_id").getAsInt());
        assertEquals(3, sent.get("to_business_id").getAsInt());
    }

    @Test
    public void appointmentButtonBooksForTheSender() {
        signIn(VENDOR);
        MessagesActivity messages = openMessages();
        open(messages, 0);
        messages.messageDetailView.findViewById(R.id.appointment_button).performClick();
        Intent booking = shadowOf(messages).getNextStartedActivity();
        assertEquals(CreateAppointmentActivity.class.getName(), booking.getComponent().getClassName());
        // The booking screen receives the sender's id as user_id.
        assertEquals(11, booking.getIntExtra("user_id", 0));
    }

    @Test
    public void appointmentButtonSelectsTheAppointmentsTabWithAlternativeScheduling() {
        // With alternate scheduling and the listed feature tiers, the button switches tabs instead
        // of starting the booking screen.
        StubServers.application("{\"use_alternate_appointment_scheduling\": true, \"enabled_feature_tiers\":"
                + " [\"APPOINTMENTS\", \"INVOICES\", \"SPECIALS\", \"MESSAGES\"]}");
        signIn(ALICE);
        MessagesActivity messages = openMessages();
        open(messages, 0);
        messages.messageDetailView.findViewById(R.id.appointment_button).performClick();
        TabActivity tabs = (TabActivity) messages.getParent();
        assertEquals(TabActivity.APPOINTMENTS, tabs.getTabHost().getCurrentTabTag());
        assertTrue(currentTab(tabs) instanceof RequestAppointmentActivity);
    }

    @Test
    public void visitorIsAskedToLogIn() {
        TabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.MESSAGES);
        MessagesActivity messages = (MessagesActivity) currentTab(tabs);
        // A visitor's bar holds the login button, while compose is detached from the layout.
        assertNotNull(messages.loginButton.getParent());
        assertNull(messages.composeButton.getParent());
        assertEquals(View.VISIBLE, tabs.getLoginBubble().getVisibility());
        assertEquals(messages.getString(R.string.please_login_to_send_private_messages),
                ((TextView) tabs.getLoginBubble().findViewById(R.id.bubble_text)).getText().toString());
        messages.loginButton.performClick();
        Intent login = shadowOf(messages).getNextStartedActivity();
        assertEquals(LoginLaunchActivity.class.getName(), login.getComponent().getClassName());
    }

    private static MessagesActivity openMessages() {
        // Registers a 2000 ms duration and no preparation delay for the voice attachment of
        // message 402, before the tab opens, so the shadow player can prepare that source.
        String voice = ZensaTroClient.getResourceUrl("uploads/messages/402/2-voice.m4a");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MessagesActivity messages = (MessagesActivity) openTab(TabActivity.MESSAGES);
        // The list is empty until the first server reply fills it.
        waitFor(() -> messages.messageListView.getAdapter().getCount() > 0);
        return messages;
    }

    private static void open(MessagesActivity messages, int row) {
        MessageListView list = messages.messageListView;
        // The position and the id passed with the tap both equal the row index.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private static String rowSubject(MessagesActivity messages, int row) {
        View view = messages.messageListView.getChildAt(row);
        return ((TextView) view.findViewById(R.id.messageSubject)).getText().toString();
    }

    /**
     * An image counts as loaded only when it is a BitmapDrawable holding a bitmap, so placeholders
     * fail.
     */
    private static boolean loaded(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap() != null;
    }

    private static EditMessageActivity startedComposer(MessagesActivity messages) {
        Intent intent = shadowOf(messages).getNextStartedActivity();
        assertEquals(EditMessageActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditMessageActivity.class, intent).setup().get();
    }

    private static void send(EditMessageActivity composer, String body) {
        composer.contentField.setText(body);
        composer.findViewById(R.id.send_message_button).performClick();
        // The composer finishes once the send is done, and only then is the sent toast checked.
        waitFor(composer::isFinishing);
        assertEquals(composer.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Searches the current server state and returns null for a missing id, which the deletion test
     * uses to prove removal.
     */
    private static JsonObject serverMessage(int id) {
        for (JsonElement message : serverMessages()) {
            if (message.getAsJsonObject().get("id").getAsInt() == id) {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Takes the final array element as the message just sent, as the tests assume sends are
     * appended at the end.
     */
    private static JsonObject lastServerMessage() {
        Iterable<JsonElement> all = serverMessages();
        JsonObject last = null;
        for (JsonElement message : all) {
            last = message.getAsJsonObject();
        }
        return last;
    }

    private static Iterable<JsonElement> serverMessages() {
        // Parsed afresh on each call, so every lookup sees the server as it is now.
        return JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("messages");
    }
}
