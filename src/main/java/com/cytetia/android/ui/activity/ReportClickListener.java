/*
 * Serves both as the confirm button's listener and as the report request's callback. A click logs
 * an analytics event and calls VideoApi.report with this object. VideoApi later calls done, which
 * shows a toast chosen by the ok flag.
 */
package com.cytetia.android.ui.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.cytetia.android.api.VideoApi;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;

/**
 * "Yes" to reporting the video: the server is told, and a toast says whether it took the report.
 */
class ReportClickListener implements DialogInterface.OnClickListener, VideoApi.ResultCallback {
    private final VideoInfoActivity activity;

    ReportClickListener(VideoInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Analytics.track("video info report", "urlkey", activity.urlKey);
        // Passing this makes done, below, the receiver of the server's answer.
        VideoApi.report(activity.urlKey, this);
    }

    @Override
    public void done(boolean ok) {
        // When ok is true the thank-you text shows, and when it is false the retry text shows.
        Toast.makeText(activity, ok ? LocalizedStrings.localize("Thank you, the video was reported.", "Report toast")
                : LocalizedStrings.localize("The video could not be reported, please try again.", "Report toast"),
                Toast.LENGTH_SHORT).show();
    }
}
