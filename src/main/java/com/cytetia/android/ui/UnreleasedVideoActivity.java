/*
 * Asks the user whether to keep or discard unreleased video, then closes. Save stores the newest
 * unreleased video and, when that returns a status, opens the post-record screen and starts the
 * uploader; Delete removes all unreleased videos.
 */
package com.cytetia.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.util.ServiceUtils;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.UnreleasedVideoUtils;

public class UnreleasedVideoActivity extends CytetiaActivity implements View.OnClickListener {
    public static final String EXTRA_SAVE = "Save";
    public static final String EXTRA_DONT_SAVE = "Dont save";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Add GA.
        GoogleAnalyticsTracker.getInstance().trackPageView("/unsaved_video");
        Log.d("GA", "page: " + "/unsaved_video");

        setContentView(R.layout.activity_unsaved_video);
    }

    @Override
    protected void checkBetaVersions(Context context) { // Disabled on this screen
    }

    @Override
    protected void checkUnreleasedVideos(Context context) { // Disabled on this screen
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                final String inlineStatus = UnreleasedVideoUtils.saveNewestUnreleasedVideo(view
                        .getContext());
                // A null status means nothing was saved to post, so neither the post-record screen
                // nor the uploader starts; the activity finishes in both branches.
                if (inlineStatus != null) {
                    UIUtils.goPostRecord(view.getContext(), inlineStatus);
                    ServiceUtils.startUploader(this);
                }
                finish();
                break;
            case R.id.delete:
                UnreleasedVideoUtils.deleteAllUnreleasedVideos(view.getContext());
                finish();
                break;
        }
    }
}
