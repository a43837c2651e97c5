/*
 * Listens for broadcasts that carry a urlkey extra and finishes VideoInfoActivity only when that
 * key is the page's own.
 */
package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The video shown was deleted: its page closes.
 */
class InfoUpdateReceiver extends BroadcastReceiver {
    private final VideoInfoActivity activity;

    InfoUpdateReceiver(VideoInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts naming other videos leave this page open, and so do broadcasts with no
        // urlkey.
        if (activity.urlKey.equals(intent.getStringExtra("urlkey"))) {
            activity.finish();
        }
    }
}
