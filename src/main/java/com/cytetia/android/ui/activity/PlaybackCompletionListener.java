package com.cytetia.android.ui.activity;

import android.media.MediaPlayer;

/**
 * The video played to its end: the player closes unless the "finish_on_end" extra said no.
 */
class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private final VideoPlayerActivity activity;

    PlaybackCompletionListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (activity.finishOnEnd) {
            activity.finish();
        }
    }
}
