/*
 * Tests TelestratorActivity on a 400 by 300 all-blue JPEG written to the app's external pictures
 * folder. Touch events draw a horizontal stroke, then save, clear or cancel is pressed. The test
 * checks the result code, the returned file and its pixels. It runs on RobolectricTestRunner with
 * no server.
 */
package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TelestratorTest.DeviceMediaStore.class)
public class TelestratorTest {

    /** The device's media store decodes the photo (the stock shadow hands back a blank 100x100 bitmap). */
    @Implements(MediaStore.Images.Media.class)
    public static class DeviceMediaStore {}

    @Test
    public void drawsOnThePhotoAndReturnsTheMarkedUpPicture() throws IOException {
        TelestratorActivity screen = open();
        draw(screen);
        screen.findViewById(R.id.save_drawing_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Uri saved = shadowOf(screen).getResultIntent().getData();
        // The saved picture must sit directly in the app's private markup directory.
        assertEquals(screen.getDir("markup", Context.MODE_PRIVATE), new File(saved.getPath()).getParentFile());
        Bitmap picture = BitmapFactory.decodeFile(saved.getPath());
        // Point (70,40) lies on the stroke from (20,40) to (120,40), so it must be red; (70,120)
        // is 80 pixels below the stroke and keeps the photo's blue.
        assertTrue(red(picture.getPixel(70, 40)));
        assertTrue(blue(picture.getPixel(70, 120)));
    }

    @Test
    public void clearWipesTheDrawingAndCancelReturnsNothing() throws IOException {
        TelestratorActivity screen = open();
        draw(screen);
        screen.findViewById(R.id.clear_drawing_button).performClick();
        screen.findViewById(R.id.save_drawing_button).performClick();
        Bitmap picture = BitmapFactory.decodeFile(shadowOf(screen).getResultIntent().getData().getPath());
        // After clear, the point on the stroke is blue again, so clearing removes the drawn lines
        // but keeps the photo.
        assertTrue(blue(picture.getPixel(70, 40)));

        screen = open();
        draw(screen);
        screen.findViewById(R.id.cancel_drawing_button).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        // Cancel writes nothing; the only file in markup is the one saved earlier in this test.
        assertEquals(1, screen.getDir("markup", Context.MODE_PRIVATE).list().length);
    }

    /** Opened as the composer opens it, on a photo of the device. */
    private static TelestratorActivity open() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        File photo = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_0001.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // Pure blue comes through JPEG compression close enough to pass the blue() check, which
        // allows red and green up to 59.
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The photo's file URI is passed as the intent's data.
        Intent intent = new Intent(context, TelestratorActivity.class).setData(Uri.fromFile(photo));
        return Robolectric.buildActivity(TelestratorActivity.class, intent).setup().get();
    }

    private static void draw(TelestratorActivity screen) {
        View canvas = screen.findViewById(R.id.telestrator_view);
        // Events at 0, 10 and 20 ms form one stroke, moving from x 20 to x 120 at y 40; the last
        // argument is the meta state.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 40, 0));
    }

    private static boolean red(int pixel) {
        // The thresholds leave room for JPEG and edge shifts: one channel above 200 with the other
        // two below 60 counts as that colour.
        return Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) < 60;
    }

    private static boolean blue(int pixel) {
        return Color.blue(pixel) > 200 && Color.red(pixel) < 60 && Color.green(pixel) < 60;
    }
}
