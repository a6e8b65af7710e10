/*
 * Holds a video path and an optional thumbnail path, and copies both into and out of an Android
 * Bundle under the same two keys, so asBundle followed by fromBundle gives back the same paths.
 */
package com.zensatro.data;

import android.os.Bundle;

public class Video {
    String video_path;
    String thumbnail_path;

    public Video(String path) {
        video_path = path;
    }

    /**
     * Lets fromBundle build a Video before setting both paths.
     */
    @SuppressWarnings("unused") private Video() {}

    public String getVideoPath() {
        return video_path;
    }

    public String getThumbPath() {
        return thumbnail_path;
    }

    /* Returns this Video as a Bundle */
    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("video_path", video_path);
        bundle.putString("thumbnail_path", thumbnail_path);
        return bundle;
    }

    /* Returns a Video from this Bundle */
    public static Video fromBundle(Bundle bundle) {

        Video video = new Video();
        video.video_path = bundle.getString("video_path");
        video.thumbnail_path = bundle.getString("thumbnail_path");
        return video;
    }
}
