/*
 * Only the end of the fade is handled: the player's spinner and loading picture are both removed.
 */
package com.cytetia.android.ui.activity;

import android.view.View;
import android.view.animation.Animation;

import com.cytetia.android.R;

/**
 * The loading picture faded out: it leaves the layout.
 */
class FadeAnimationListener implements Animation.AnimationListener {
    private final VideoPlayerActivity activity;

    FadeAnimationListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    /**
     * Nothing changes at start or repeat, so both views stay shown until the fade is over.
     */
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // GONE, not INVISIBLE, so the views stop taking room in the layout; the progress bar goes
        // together with the picture.
        activity.findViewById(R.id.loading_progress_bar).setVisibility(View.GONE);
        activity.findViewById(R.id.player_loading_image).setVisibility(View.GONE);
    }
}
