package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * A tap on the player shows its controls, or hides them when they show.
 */
class PlayerClickListener implements View.OnClickListener {
    private final PlayerMediaController mediaController;

    PlayerClickListener(VideoPlayerActivity activity, PlayerMediaController mediaController) {
        this.mediaController = mediaController;
    }

    @Override
    public void onClick(View v) {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }
}
