/*
 * Reacts to a MediaPlayer error by logging the what and extra codes and sending them to analytics.
 * It then shows a toast and finishes VideoPlayerActivity.
 */
package com.cytetia.android.ui.activity;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;

/**
 * The video can't be played: a toast tells it and the player closes.
 */
class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    private final VideoPlayerActivity activity;

    PlayerErrorListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e("VideoPlayerActivity", "playback error " + what + "/" + extra);
        Analytics.trackEvent("video player error", "what", what, "extra", extra);
        Toast.makeText(activity, LocalizedStrings.localize("This video can not be played.", "Video player error"),
                Toast.LENGTH_LONG).show();
        activity.finish();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call its
        // completion listener.
        return true;
    }
}
