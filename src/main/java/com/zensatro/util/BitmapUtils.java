/*
 * Resizes a bitmap to fit a box while keeping its proportions.
 */
package com.zensatro.util;

import android.graphics.Bitmap;

public class BitmapUtils {

    /**
     * Scales up or down, keeping the aspect ratio, to the largest size within height x width. A
     * null bitmap gives null.
     */
    public static Bitmap getScaledBitmapThatFits(Bitmap bitmap, int height, int width) {
        if (bitmap == null) {
            return null;
        }
        // The smaller ratio wins so that both sides fit; note the argument order is height, then
        // width. A 400x200 bitmap into 100x100 gives a scale of 0.25, so 100x50.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Each side is at least 1 pixel, since createScaledBitmap rejects a size of zero.
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }
}
