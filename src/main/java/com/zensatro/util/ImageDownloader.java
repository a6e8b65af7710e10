/*
 * Downloads and decodes one image from a URL in a single blocking call.
 */
package com.zensatro.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader {

    /**
     * Null when the URL cannot be read or its data is not an image.
     */
    public static Bitmap getBitmapFromURL(String url) {
        // try-with-resources closes the stream on every path; decodeStream returns null for data
        // that is not an image.
        try (InputStream input = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return null;
    }
}
