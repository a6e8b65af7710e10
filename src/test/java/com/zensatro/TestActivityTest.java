/*
 * Starts TestActivity with an audio file placed at the path it reads. It then checks that the
 * vendor message it sends, and the uploaded audio, appear in the business server's state. The
 * Before and After pair creates and removes that file around each test.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class TestActivityTest extends ServerTest {

    /** The audio file TestActivity names, put on the device as a device would have it. */
    private static final File AUDIO = new File("/mnt/sdcard/boop.m4a");
    private boolean madeFolder;

    @Before
    public void putTheAudioOnTheDevice() throws IOException {
        // mkdirs returns true only if it created the folder, so After deletes the folder only when
        // this test made it.
        madeFolder = AUDIO.getParentFile().mkdirs();
        // REPLACE_EXISTING overwrites a file left at that path rather than failing.
        Files.copy(new File("stubs/seed/files/voice.m4a").toPath(), AUDIO.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @After
    public void removeTheAudio() {
        AUDIO.delete();
        if (madeFolder) {
            AUDIO.getParentFile().delete();
        }
    }

    @Test
    public void theVendorsMessageAndItsAudioReachTheServer() {
        Robolectric.buildActivity(TestActivity.class).setup();
        assertTrue(ZensaTroClient.isVendor());
        JsonObject[] sent = new JsonObject[1];
        // The one-element array lets the lambda hand out the message it found; the wait ends once
        // message returns something other than null.
        waitFor(() -> (sent[0] = message("This is a subject.")) != null);
        assertEquals("This is the body of the message.", sent[0].get("body").getAsString());
        String audio = sent[0].get("audio_message").getAsString();
        // The assertion expects the server to record the upload as its content type and byte
        // count, so the count must equal the copied file's length.
        assertEquals("upload:audio/mp4a-latm:" + AUDIO.length() + " bytes",
                state().getAsJsonObject("files").get(audio).getAsString());
    }

    private static JsonObject message(String subject) {
        for (JsonElement e : state().getAsJsonArray("messages")) {
            if (subject.equals(e.getAsJsonObject().get("subject").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        // null means no message with that subject has arrived yet, which keeps the wait above
        // going.
        return null;
    }

    private static JsonObject state() {
        return JsonParser.parseString(StubServers.state()).getAsJsonObject();
    }
}
