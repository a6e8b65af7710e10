/*
 * Tests the audio recording screen with Robolectric's MediaRecorder and MediaPlayer shadows; no
 * server is involved, so it uses the runner directly instead of ServerTest. The record button
 * toggles recording, stopping enables play and done, play toggles playback of the file at the
 * recorder's output path, done returns that path as the result and cancel returns none. The shadow
 * player plays only sources registered with addMediaInfo, so each test registers the path after
 * recording and before pressing play.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class RecordAudioTest {

    @Test
    public void recordsPlaysBackAndReturnsTheRecording() throws IOException {
        RecordAudioActivity screen = Robolectric.buildActivity(RecordAudioActivity.class).setup().get();
        // Nothing has been recorded yet, so there is nothing to play or return.
        assertFalse(screen.playButton.isEnabled());
        assertFalse(screen.doneButton.isEnabled());

        screen.recordButton.performClick();
        assertEquals(screen.getString(R.string.stop), screen.recordButton.getText().toString());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(screen.recorder).getAudioSource());
        // The path is read from the recorder's shadow, because the screen later plays and returns
        // this same file.
        String path = shadowOf(screen.recorder).getOutputPath();
        // what the microphone recorded
        Files.copy(new File("stubs/seed/files/voice.m4a").toPath(), new File(path).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        screen.recordButton.performClick();
        assertEquals(screen.getString(R.string.record), screen.recordButton.getText().toString());
        assertTrue(screen.playButton.isEnabled());
        assertTrue(screen.doneButton.isEnabled());

        // MediaInfo takes a duration of 1500 ms and a preparation delay of 0, so playback starts
        // right away on the click.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
        screen.playButton.performClick();
        assertTrue(screen.mediaPlayer.isPlaying());
        assertEquals(screen.getString(R.string.stop), screen.playButton.getText().toString());
        screen.playButton.performClick();
        assertFalse(screen.mediaPlayer.isPlaying());
        assertEquals(screen.getString(R.string.play), screen.playButton.getText().toString());

        screen.doneButton.performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(path, shadowOf(screen).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void aRecordingMadeDuringPlaybackPlaysNext() {
        RecordAudioActivity screen = Robolectric.buildActivity(RecordAudioActivity.class).setup().get();
        // The second take is recorded while the first is still playing, and pressing play must
        // then start the new recording.
        for (int take = 0; take < 2; take++) {
            screen.recordButton.performClick();
            String path = shadowOf(screen.recorder).getOutputPath();
            screen.recordButton.performClick();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
            screen.playButton.performClick();
            assertTrue(screen.mediaPlayer.isPlaying());
        }
    }

    @Test
    public void anUnplayableRecordingSaysSoAndCancelReturnsNone() {
        RecordAudioActivity screen = Robolectric.buildActivity(RecordAudioActivity.class).setup().get();
        screen.recordButton.performClick();
        String path = shadowOf(screen.recorder).getOutputPath();
        screen.recordButton.performClick();
        // addException makes setting this source throw IOException, which the screen turns into a
        // toast instead of crashing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("no audio in " + path));
        screen.playButton.performClick();
        assertEquals(screen.getString(R.string.unable_to_play), ShadowToast.getTextOfLatestToast());
        // playable on the next try
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1500, 0));
        screen.playButton.performClick();
        assertTrue(screen.mediaPlayer.isPlaying());

        screen.findViewById(R.id.cancelButton).performClick();
        assertTrue(screen.isFinishing());
        // Cancel still sets a result intent, but without the path extra.
        assertFalse(shadowOf(screen).getResultIntent().hasExtra("path"));
    }
}
