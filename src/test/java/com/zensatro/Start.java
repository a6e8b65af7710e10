/*
 * Runs the app from LaunchActivity to the tab screen without asserting anything. It waits for
 * LaunchActivity to start its next activity and builds TabActivity from that intent. Once a tab
 * appears, it prints every shown text and renders the window into target/start.png. print walks
 * the view tree depth first.
 */
package com.zensatro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts the app in its host (mvn -Pstart test, see README): the stand-in servers come up,
 * LaunchActivity loads the client and opens the tabs with the home page; what that screen shows
 * is printed and drawn to target/start.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTest {

    @Test
    public void start() throws IOException {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // peek leaves the intent in place, so getNextStartedActivity below still returns it.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent next = shadowOf(launch).getNextStartedActivity();
        System.out.println("LaunchActivity opened " + next.getComponent().getClassName());

        // Building from the same intent passes on whatever extras LaunchActivity put into it.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        waitFor(() -> currentTab(tabs) != null);
        // Idling the main looper lets queued UI work finish before the screen is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        System.out.println("Tab " + tabs.getTabHost().getCurrentTabTag() + " (" + currentTab(tabs).getClass().getSimpleName() + ") shows:");
        View decor = tabs.getWindow().getDecorView();
        print(decor);

        // Measuring and laying out at exactly 480 by 800 gives the drawing a known size whatever
        // size the window had, so the bitmap below matches it.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        // try-with-resources closes the file even if compress throws.
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /** Prints the text of every shown TextView under the view, in layout order. */
    private static void print(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Continuation lines of multi-line text get the same two-space indent as the first
                // line.
                System.out.println("  " + text.toString().replace("\n", "\n  "));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
