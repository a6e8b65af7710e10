/*
 * Composes messages in EditMessageActivity with photo, video, audio and location attachments,
 * checks the validation toasts, and confirms what the stub server stored and how the vendor's
 * inbox shows it. Native graphics mode means bitmaps are really drawn, compressed and decoded. The
 * child activities are never run by the system: nextForResult finds the intent the composer
 * started for a result, the test builds or fakes the answering side, and receiveResult passes the
 * answer back. MediaStoreProvider answers content URIs under the "media" authority with files the
 * test wrote, and uploaded gives the summary the stub server keeps for each upload, so attachments
 * can be matched by type and size.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ComposeMessageTest extends ServerTest {

    @Test
    public void customerSendsAttachmentsWhichShowInTheVendorsList() throws IOException {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        signIn(ALICE);
        TabActivity tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.MESSAGES);
        MessagesActivity messages = (MessagesActivity) currentTab(tabs);
        messages.composeButton.performClick();
        EditMessageActivity composer = Robolectric.buildActivity(EditMessageActivity.class,
                shadowOf(messages).getNextStartedActivity()).setup().get();
        composer.subjectField.setText("Parking");
        composer.contentField.setText("Parked behind the studio.");

        // a photo from the gallery, marked up
        File photo = picture(new File(composer.getExternalFilesDir(Environment.DIRECTORY_DCIM), "IMG_0001.jpg"));
        // The positive button leads to the gallery (ACTION_PICK); the negative one leads to the
        // camera (ACTION_IMAGE_CAPTURE).
        choosePhoto(composer, DialogInterface.BUTTON_POSITIVE);
        Intent pick = nextForResult(composer, Intent.ACTION_PICK);
        shadowOf(composer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(media.add("images", photo)));
        // Runs the main looper's tasks for up to 500 ms, so the picked photo can become the first
        // thumbnail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Tapping a thumbnail opens the telestrator to draw on that photo.
        composer.thumbHolder.getChildAt(0).performClick();
        Intent markUp = nextForResult(composer, TelestratorActivity.class.getName());
        TelestratorActivity telestrator = Robolectric.buildActivity(TelestratorActivity.class, markUp).setup().get();
        View canvas = telestrator.findViewById(R.id.telestrator_view);
        // Down, move and up together draw one horizontal stroke from (20,40) to (120,40).
        touch(canvas, MotionEvent.ACTION_DOWN, 20, 40);
        touch(canvas, MotionEvent.ACTION_MOVE, 120, 40);
        touch(canvas, MotionEvent.ACTION_UP, 120, 40);
        telestrator.findViewById(R.id.save_drawing_button).performClick();
        Intent markedUp = shadowOf(telestrator).getResultIntent();
        // The saved drawing replaces the photo; its file is the one the server is later shown to
        // hold.
        shadowOf(composer).receiveResult(markUp, shadowOf(telestrator).getResultCode(), markedUp);

        // a video from the camera
        composer.findViewById(R.id.attach_video_button).performClick();
        Intent capture = nextForResult(composer, MediaStore.ACTION_VIDEO_CAPTURE);
        File clip = new File(composer.getExternalFilesDir(Environment.DIRECTORY_MOVIES), "VID_0001.mp4");
        // Puts a seed clip into the file that the camera would have written.
        Files.copy(new File("stubs/seed/files/clip.mp4").toPath(), clip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(composer).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(media.add("video", clip)));
        // Two thumbnails: the marked-up photo and the video.
        assertEquals(2, composer.thumbHolder.getChildCount());

        // a voice note
        composer.findViewById(R.id.attach_audio_button).performClick();
        Intent record = nextForResult(composer, RecordAudioActivity.class.getName());
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, record).setup().get();
        // The first click starts recording.
        recorder.recordButton.performClick();
        File voice = new File(shadowOf(recorder.recorder).getOutputPath());
        // Robolectric's recorder writes no audio, so the seed file is copied to its output path
        // before the second click stops the recording.
        Files.copy(new File("stubs/seed/files/voice.m4a").toPath(), voice.toPath(), StandardCopyOption.REPLACE_EXISTING);
        recorder.recordButton.performClick();
        recorder.doneButton.performClick();
        shadowOf(composer).receiveResult(record, shadowOf(recorder).getResultCode(), shadowOf(recorder).getResultIntent());
        assertEquals(composer.getString(R.string.audio_attached), ShadowToast.getTextOfLatestToast());

        // where she is: a one-line address, then the same place with two lines
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "7 Market Street");
        // Replaces the answers of the composer's private geocoder; the same Address object is
        // reused, so adding a line later changes the next lookup too.
        shadowOf((android.location.Geocoder) ReflectionHelpers.getField(composer, "geocoder"))
                .setFromLocation(Collections.singletonList(address));
        composer.findViewById(R.id.attach_location_button).performClick();
        // The progress bar stays up until a location fix arrives.
        assertEquals(View.VISIBLE, composer.progressBar.getVisibility());
        android.location.Location fix = new android.location.Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(39.799);
        fix.setLongitude(-89.644);
        LocationManager locationManager = (LocationManager) composer.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        // The address is shown once the fix has been geocoded.
        waitFor(() -> composer.addressField.getVisibility() == View.VISIBLE);
        assertEquals("7 Market Street", composer.addressField.getText().toString().trim());
        address.setAddressLine(1, "Springfield, IL 62701");
        composer.findViewById(R.id.attach_location_button).performClick();
        shadowOf(locationManager).simulateLocation(fix);
        // A second lookup of the same place, now with two address lines, which are joined by a
        // single space.
        waitFor(() -> composer.addressField.getText().toString().trim().equals("7 Market Street Springfield, IL 62701"));

        composer.findViewById(R.id.send_message_button).performClick();
        waitFor(composer::isFinishing);
        assertEquals(composer.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        JsonObject state = JsonParser.parseString(StubServers.state()).getAsJsonObject();
        JsonArray all = state.getAsJsonArray("messages");
        // The newest message at the server is the last one in its list.
        JsonObject sent = all.get(all.size() - 1).getAsJsonObject();
        assertEquals("Parking", sent.get("subject").getAsString());
        assertEquals(11, sent.get("from_customer_id").getAsInt());
        assertEquals(39.799, sent.get("latitude").getAsDouble(), 1e-9);
        JsonObject files = state.getAsJsonObject("files");
        // The files map gives each stored path the upload summary, so the expected value is built
        // from the local file's type and length.
        assertEquals(uploaded(new File(markedUp.getData().getPath())),
                files.get(sent.getAsJsonArray("photos").get(0).getAsString()).getAsString());
        assertEquals(uploaded(clip), files.get(sent.getAsJsonArray("videos").get(0).getAsJsonObject()
                .get("video_path").getAsString()).getAsString());
        assertEquals(uploaded(voice), files.get(sent.get("audio_message").getAsString()).getAsString());

        // Gives the audio's URL a duration of 2000 ms and no preparation delay, so the vendor's
        // player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ZensaTroClient.getResourceUrl(
                sent.get("audio_message").getAsString())), new ShadowMediaPlayer.MediaInfo(2000, 0));
        signIn(VENDOR);
        tabs = startTabs();
        tabs.getTabHost().setCurrentTabByTag(TabActivity.MESSAGES);
        MessagesActivity inbox = (MessagesActivity) currentTab(tabs);
        // Waits for the inbox to load all three messages; row 0 is expected to be the one just
        // sent.
        waitFor(() -> inbox.messageListView.getAdapter().getCount() == 3);
        inbox.messageListView.performItemClick(inbox.messageListView.getChildAt(0), 0, 0);
        MessageView detail = inbox.messageDetailView;
        assertEquals("Parking", detail.subject.getText().toString());
        // The photo and the video count as attachments, while the audio appears as the play
        // button.
        assertEquals(2, detail.attachments.size());
        assertEquals(View.VISIBLE, detail.locationView.getVisibility());
        assertEquals(View.VISIBLE, detail.playButton.getVisibility());
    }

    @Test
    public void anEmptyReplyToASendStillShowsItSent() {
        // The server answers the create with 201 and an empty body.
        StubServers.reply("POST", "/api/v2/messages.json", 201, "");
        signIn(ALICE);
        // Built with no intent, as a plain compose screen.
        EditMessageActivity composer = Robolectric.buildActivity(EditMessageActivity.class).setup().get();
        composer.subjectField.setText("Parking");
        composer.contentField.setText("Parked behind the studio.");
        composer.findViewById(R.id.send_message_button).performClick();
        waitFor(composer::isFinishing);
        assertEquals(composer.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checksSubjectBodyAndTheVendorsRecipient() throws IOException {
        signIn(VENDOR);
        EditMessageActivity composer = Robolectric.buildActivity(EditMessageActivity.class).setup().get();
        // Each press with something missing gives the next toast in order: subject, then message,
        // then recipient.
        View send = composer.findViewById(R.id.send_message_button);
        send.performClick();
        assertEquals(composer.getString(R.string.please_enter_a_subject), ShadowToast.getTextOfLatestToast());
        composer.subjectField.setText("Opening hours");
        send.performClick();
        assertEquals(composer.getString(R.string.please_enter_a_message), ShadowToast.getTextOfLatestToast());
        composer.contentField.setText("We open at nine tomorrow.");
        // The recipient field is shown because a vendor is signed in.
        assertEquals(View.VISIBLE, composer.customerField.getVisibility());
        send.performClick();
        assertEquals(composer.getString(R.string.please_select_a_recipient), ShadowToast.getTextOfLatestToast());

        // the picker left without a choice, then Ben picked
        composer.customerField.performClick();
        SelectAccountActivity picker = picker(composer);
        picker.finish();
        // The picker finished without a choice, so the recipient is still missing.
        shadowOf(composer).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        send.performClick();
        assertEquals(composer.getString(R.string.please_select_a_recipient), ShadowToast.getTextOfLatestToast());
        composer.customerField.performClick();
        picker = picker(composer);
        ListView accounts = picker.getListView();
        waitFor(() -> accounts.getAdapter().getCount() == 3);
        // Position 2 is the third account, whose id 12 the server stores as to_customer_id.
        accounts.performItemClick(accounts.getChildAt(2), 2, 2);
        shadowOf(composer).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("Ben Carter", composer.customerField.getText().toString());

        // a photo taken with the camera
        choosePhoto(composer, DialogInterface.BUTTON_NEGATIVE);
        Intent camera = nextForResult(composer, MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera intent names its output file in EXTRA_OUTPUT; the test writes the photo there
        // itself.
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        // No data intent comes back, because the photo is in the file the composer named.
        shadowOf(composer).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        send.performClick();
        waitFor(composer::isFinishing);
        assertEquals(composer.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        JsonArray all = JsonParser.parseString(StubServers.state()).getAsJsonObject().getAsJsonArray("messages");
        JsonObject sent = all.get(all.size() - 1).getAsJsonObject();
        assertEquals(12, sent.get("to_customer_id").getAsInt());
        assertEquals(1, sent.getAsJsonArray("photos").size());
    }

    @Test
    public void attachmentsThatCannotBeReadAreRefused() throws IOException {
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        EditMessageActivity composer = Robolectric.buildActivity(EditMessageActivity.class).setup().get();
        // a picture the device cannot decode, then one its provider keeps without a file
        File notes = new File(composer.getExternalFilesDir(Environment.DIRECTORY_DCIM), "notes.jpg");
        // Text bytes under a .jpg name, so decoding the picture fails.
        Files.write(notes.toPath(), "not a picture".getBytes());
        // The second URI is backed by a null file, so its DATA column is null.
        for (Uri picked : new Uri[] {media.add("images", notes), media.add("images", null)}) {
            choosePhoto(composer, DialogInterface.BUTTON_POSITIVE);
            shadowOf(composer).receiveResult(nextForResult(composer, Intent.ACTION_PICK), Activity.RESULT_OK,
                    new Intent().setData(picked));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(composer.getString(R.string.sorry_an_error_occurred), ShadowToast.getTextOfLatestToast());
        }
        // the camera came back without the video
        composer.findViewById(R.id.attach_video_button).performClick();
        // RESULT_OK, but the intent carries no video URI.
        shadowOf(composer).receiveResult(nextForResult(composer, MediaStore.ACTION_VIDEO_CAPTURE), Activity.RESULT_OK,
                new Intent());
        assertEquals(composer.getString(R.string.unable_to_attach_video), ShadowToast.getTextOfLatestToast());
        // Neither the broken pictures nor the missing video added a thumbnail.
        assertEquals(0, composer.thumbHolder.getChildCount());
    }

    private static void choosePhoto(EditMessageActivity composer, int button) {
        composer.findViewById(R.id.attach_photo_button).performClick();
        // The latest dialog is the photo-source choice that the attach button just opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** The next activity started for a result with that action or class (the dialogs' clicks run on the looper). */
    private static Intent nextForResult(Activity activity, String what) {
        // The dialog's click runs on the looper, so idling lets it start its activity first.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        // Takes started intents off the queue until the action or the component's class name
        // matches; skipped intents are gone afterwards.
        do {
            next = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!what.equals(next.getAction())
                && !(next.getComponent() != null && what.equals(next.getComponent().getClassName())));
        return next;
    }

    private static SelectAccountActivity picker(EditMessageActivity composer) {
        return Robolectric.buildActivity(SelectAccountActivity.class, nextForResult(composer, SelectAccountActivity.class.getName())).setup().get();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down and event times are both 0 and no meta state is set; true means the view consumed
        // the event.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0)));
    }

    /** A photo as the camera saves it. */
    static File picture(File file) throws IOException {
        // Creates the parent directory so that writing a photo into DCIM or the camera's chosen
        // path succeeds.
        file.getParentFile().mkdirs();
        // A 400 by 300 solid blue bitmap, saved as a JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String uploaded(File file) {
        // The type follows the file's extension and falls back to image/jpg.
        String type = file.getName().endsWith(".mp4") ? "video/mp4"
                : file.getName().endsWith(".m4a") ? "audio/mp4a-latm" : "image/jpg";
        // For example, a 5000-byte clip gives "upload:video/mp4:5000 bytes".
        return "upload:" + type + ":" + file.length() + " bytes";
    }

    /** The device's media store: rows for the pictures and videos the test put on the device. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * A file's position in this list plus one is the number at the end of its URI; a null
         * entry stands for a row without a file.
         */
        private final List<File> files = new ArrayList<File>();

        Uri add(String kind, File file) {
            files.add(file);
            return Uri.parse("content://media/external/" + kind + "/media/" + files.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The last path segment is turned back into the list index, and the kind in the path
            // is ignored.
            File file = files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // The DATA column gets the file's path, or null when there is no file, and every
                // other requested column gets 0.
                row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? (file == null ? null : file.getPath()) : 0;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only answers queries; its type, insert, delete and update methods
            // return null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
