/*
 * Receives the result of a video load and passes it to VideoInfoActivity.setVideo, but does
 * nothing more when the load failed or the page is closing.
 */
package com.cytetia.android.ui.activity;

import android.util.Log;

import com.cytetia.android.api.VideoApi;
import com.cytetia.android.model.MediaItem;

/**
 * The video as the server has it now: the page shows it.
 */
class InfoLoadCallback implements VideoApi.VideoCallback {
    private final VideoInfoActivity activity;

    InfoLoadCallback(VideoInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void done(MediaItem video) {
        if (video == null) {
            Log.e("VideoInfoActivity", "could not load " + activity.urlKey);
        } else if (!activity.isFinishing()) {
            activity.setVideo(video, true);
        }
    }
}
