package com.cytetia.android.ui.activity;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The player's controls. Back closes the player even while they show (a MediaController would
 * only hide itself).
 */
class PlayerMediaController extends MediaController {
    private final VideoPlayerActivity activity;

    PlayerMediaController(Context context, VideoPlayerActivity activity) {
        super(context);
        this.activity = activity;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                activity.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
