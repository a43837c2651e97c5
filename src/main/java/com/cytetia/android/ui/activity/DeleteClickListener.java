package com.cytetia.android.ui.activity;

import android.content.DialogInterface;

import com.cytetia.android.api.VideoService;
import com.cytetia.android.utils.LocalizedStrings;

/**
 * "Yes, Delete": the video is deleted on the server; EditUpdateReceiver hears how it went.
 */
class DeleteClickListener implements DialogInterface.OnClickListener {
    private final VideoEditActivity activity;

    DeleteClickListener(VideoEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        VideoService.deleteVideo(activity.urlKey);
        activity.showProgress(LocalizedStrings.localize("Deleting...", "Deleting in progress message"));
    }
}
