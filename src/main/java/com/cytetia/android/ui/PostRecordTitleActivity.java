/*
 * Second step of posting a recording, where the user types a title for the upload named by the tag
 * in the intent data. Save starts PostRecordTagActivity with the title and the progress extras.
 * Back and the delete button both open one confirmation dialog. Keeping dismisses it; discarding
 * deletes the upload, calls UIUtils.goBroadcast and finishes. The title field survives recreation
 * through the instance state, and the two base-class check hooks are overridden to do nothing on
 * this screen.
 */
package com.cytetia.android.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.provider.ApiContract;
import com.cytetia.android.util.MiscUtils;
import com.cytetia.android.util.UIUtils;

public class PostRecordTitleActivity extends CytetiaPostRecordActivity implements View.OnClickListener {

    /**
     * One dialog id serves both the back key and the delete button, so both lead to the same
     * discard question.
     */
    private static final int DIALOG_INTERCEPT_BACK = 500;

    private static final String EXTRA_TITLE_STATE = "title_state";

    private String mPhoneTag;

    private EditText mTitleView;

    @Override
    protected void checkUnreleasedVideos(Context context) {
        // don't
    }

    @Override
    protected void checkBetaVersions(Context context) {
        // don't
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        GoogleAnalyticsTracker.getInstance().trackPageView("/tag/post_record");

        setContentView(R.layout.activity_post_record_title);
        initProgressBar(icicle);

        final Intent intent = getIntent();
        // Read once from the intent data; only the discard handler uses it, passing it to
        // deleteUploadVideo.
        mPhoneTag = ApiContract.VideoUpload.getTag(intent.getData());

        mTitleView = (EditText)findViewById(R.id.title);
        mTitleView.requestFocus();

    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // Saves the EditText's own state under EXTRA_TITLE_STATE so the typed title comes back
        // after recreation.
        icicle.putParcelable(EXTRA_TITLE_STATE, mTitleView.onSaveInstanceState());
        super.onSaveInstanceState(icicle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        // This runs after onCreate, so mTitleView is already bound when its saved state is applied
        // here.
        mTitleView.onRestoreInstanceState(icicle.getParcelable(EXTRA_TITLE_STATE));
    }

    @Override
    public void onBackPressed() {
        // Back never leaves directly; this screen finishes only through the dialog's discard
        // button.
        this.showDialog(DIALOG_INTERCEPT_BACK);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.save:
                Intent intent = new Intent(this, PostRecordTagActivity.class);
                String title = mTitleView.getText().toString();
                intent.putExtra("com.cytetia.android.intent.extra.TITLE", title);
                // Progress extras travel with the title, so the next step receives both.
                putProgressExtras(intent);
                startActivity(intent);
                break;
            case R.id.delete:
                this.showDialog(DIALOG_INTERCEPT_BACK);
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Delegates with null args so both overloads build the same dialog.
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        switch (id) {
        case DIALOG_INTERCEPT_BACK: {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.post_record_tag_backdialog_title);
                builder.setMessage(R.string.post_record_tag_backdialog_message);
                // Not cancelable, so the back key cannot dismiss the dialog and the user must pick
                // one of the two buttons.
                builder.setCancelable(false);
                builder.setNegativeButton(R.string.post_record_tag_backdialog_btn_title,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); // stay on this page
                            }
                        });
                builder.setPositiveButton(R.string.post_record_tag_backdialog_btn_discard,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletes the upload first, then closes the dialog, broadcasts and
                                // finishes.
                                MiscUtils.deleteUploadVideo(PostRecordTitleActivity.this, mPhoneTag);
                                dialog.cancel();
                                UIUtils.goBroadcast(PostRecordTitleActivity.this);
                                PostRecordTitleActivity.this.finish();
                            }
                        });
                final AlertDialog alert = builder.create();
                return alert;
            }
        }
        // Any id other than DIALOG_INTERCEPT_BACK gets no dialog.
        return null;
    }

}
