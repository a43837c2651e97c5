package com.cytetia.android.ui.activity;

import com.cytetia.android.api.VideoApi;
import com.cytetia.android.model.MediaItem;

/**
 * The video to play, read by its urlkey: its file plays, or, with none (not uploaded yet, or not
 * found), the player says that it is not available.
 */
class PlayLoadCallback implements VideoApi.VideoCallback {
    private final VideoPlayerActivity activity;
    private final String urlKey;

    PlayLoadCallback(VideoPlayerActivity activity, String urlKey) {
        this.activity = activity;
        this.urlKey = urlKey;
    }

    @Override
    public void done(MediaItem video) {
        final String url = video != null ? video.getPlayUrl() : null;
        if (url != null) {
            activity.startPlayback(url);
        }
        activity.playUrl(url, urlKey);
    }
}
