package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cytetia.android.utils.LocalizedStrings;

/**
 * A tag or untag failed: a toast tells it, and the video's tags are read again so that the list
 * shows them as they are.
 */
class TagStatusReceiver extends BroadcastReceiver {
    private final VideoTaggingActivity activity;

    TagStatusReceiver(VideoTaggingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(activity, LocalizedStrings.translate("Tagging failed, please try again.", "Tagging error"),
                Toast.LENGTH_SHORT).show();
        activity.loadVideo();
    }
}
