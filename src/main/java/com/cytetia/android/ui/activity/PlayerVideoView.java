package com.cytetia.android.ui.activity;

import android.content.Context;
import android.widget.VideoView;

/**
 * The player's view of a file or stream video.
 */
class PlayerVideoView extends VideoView {

    PlayerVideoView(Context context) {
        super(context);
    }
}
