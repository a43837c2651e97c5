/*
 * Shows the upload progress of one video on the layout's android.R.id.progress bar; the video is
 * identified by the data URI of the launching intent. A subclass calls initProgressBar after
 * setContentView to read the starting value and the phone tag from that URI. From then on, while
 * the activity is resumed, a receiver listens for UPLOAD_PROGRESS broadcasts with the same tag and
 * redraws the bar. The value is kept across recreation through the saved state, and
 * putProgressExtras passes it to the next screen.
 */
package com.cytetia.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ProgressBar;

import com.cytetia.android.provider.ApiContract;

/**
 * Abstract {@link android.app.Activity} subclass for the PostRecord Activities
 */
public abstract class CytetiaPostRecordActivity
        extends CytetiaActivity {

    /**
     * While mProgress holds NO_PROGRESS_BAR, no bar is driven and no receiver is registered.
     * INDETERMINATE_PROGRESS (-1) shows a spinning bar, and 0 and above are drawn as a fixed
     * position.
     */
    static final int NO_PROGRESS_BAR = -2;
    static final int INDETERMINATE_PROGRESS = -1;

    private int mProgress = NO_PROGRESS_BAR;
    private ProgressBar mProgressBar;
    private Uri mUri;
    private String mPhoneTag;
    private UploadProgressReceiver mUploadProgressReceiver;

    @Override
    protected void onResume() {
        super.onResume();
        checkUnreleasedVideos(this);
        checkBetaVersions(this);
        // Only true once initProgressBar has replaced the sentinel. The receiver is registered
        // before UPLOAD_PROGRESS_CACHED is sent, so it is already listening for any progress
        // broadcast that follows.
        if (mProgress != NO_PROGRESS_BAR) {
            mUploadProgressReceiver = new UploadProgressReceiver();
            registerReceiver(mUploadProgressReceiver, new IntentFilter(
                    "com.cytetia.android.intent.action.UPLOAD_PROGRESS"));
            updateProgress();
            sendBroadcast(new Intent("com.cytetia.android.intent.action.UPLOAD_PROGRESS_CACHED"));
        }
    }

    @Override
    protected void onPause() {
        // Unregisters only what onResume registered, and clears the field so register and
        // unregister stay paired.
        if (mProgress != NO_PROGRESS_BAR && mUploadProgressReceiver != null) {
            unregisterReceiver(mUploadProgressReceiver);
            mUploadProgressReceiver = null;
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        icicle.putInt("com.cytetia.android.intent.extra.PROGRESS", mProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        mProgress = icicle.getInt("com.cytetia.android.intent.extra.PROGRESS", NO_PROGRESS_BAR);
        if (mProgress != NO_PROGRESS_BAR) {
            updateProgress();
        }
    }

    /**
     * Must run after setContentView, because it looks up the bar. It must also run before any
     * resume or restore that calls updateProgress, which uses mProgressBar. A saved bundle takes
     * precedence over the intent extra, and both default to indeterminate, so after this call the
     * receiver is always enabled.
     */
    protected void initProgressBar(Bundle icicle) {
        if (icicle != null) {
            mProgress = icicle.getInt(
                    "com.cytetia.android.intent.extra.PROGRESS", INDETERMINATE_PROGRESS);
        } else {
            mProgress = getIntent().getIntExtra(
                    "com.cytetia.android.intent.extra.PROGRESS", INDETERMINATE_PROGRESS);
        }
        mProgressBar = (ProgressBar)findViewById(android.R.id.progress);
        mUri = getIntent().getData();
        mPhoneTag = ApiContract.VideoUpload.getTag(mUri);
        updateProgress();
    }

    /**
     * The next activity's initProgressBar reads this URI and value from getIntent, so it continues
     * from the same point.
     */
    protected void putProgressExtras(Intent intent) {
        intent.setData(mUri);
        intent.putExtra("com.cytetia.android.intent.extra.PROGRESS", mProgress);
    }

    private void updateProgress() {
        if (mProgress == INDETERMINATE_PROGRESS) {
            mProgressBar.setIndeterminate(true);
        } else {
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(mProgress);
        }
    }

    private class UploadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares against the tag taken from this activity's URI, so a broadcast for another
            // upload, or one without a tag extra, is ignored. A broadcast with no PROGRESS extra
            // falls back to indeterminate.
            if (mPhoneTag.equals(intent.getStringExtra("com.cytetia.android.intent.extra.PHONE_TAG"))) {
                mProgress = intent.getIntExtra("com.cytetia.android.intent.extra.PROGRESS", INDETERMINATE_PROGRESS);
                updateProgress();
            }
        }
    }

}
