package com.cytetia.android.ui.activity;

import android.media.MediaPlayer;

/**
 * The video is ready to play: the loading picture fades out.
 */
class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    private final VideoPlayerActivity activity;

    PlayerPreparedListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        activity.showLoading(false);
    }
}
