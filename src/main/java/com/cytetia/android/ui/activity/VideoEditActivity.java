/*
 * Lets a logged-in user change a video's title and privacy level, or delete the video, for the key
 * given in the "urlkey" extra. onCreate builds the labels and privacy spinner, prefills from an
 * optional "video_json" extra, and registers one receiver for four local broadcasts covering save
 * and delete outcomes. onResume refetches the video through VideoService with a VideoLoadCallback.
 * saveVideo sends the edited values and opens a progress dialog, while deleteVideo asks for
 * confirmation and hands the delete to DeleteClickListener.
 */
package com.cytetia.android.ui.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.model.MediaItem;
import com.cytetia.android.api.VideoService;
import com.cytetia.android.ui.widget.FadeInSmartImageView;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.UserSession;

public class VideoEditActivity extends SherlockActivity {

    /**
     * Key of the video being edited, read from the "urlkey" extra; a null key makes onCreate
     * finish, and loadVideo and saveVideo both send it.
     */
    String urlKey;
    /**
     * Parsed from "video_json" when present; bindVideo dereferences it, so it must be set before
     * bindVideo runs.
     */
    MediaItem video;

    /**
     * Null until the first showProgress call, which stores each new dialog here.
     */
    ProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_edit);

        final ActionBar ab = getSupportActionBar();
        ab.setTitle(LocalizedStrings.localize("Edit your video", "Screen title"));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        // The session check runs before any extras are read, and the return means no receivers are
        // registered for a logged-out user.
        if (!UserSession.isLoggedIn()) {
            CytetiaApp.launchMainActivity();
            finish();
            return;
        }

        Intent intent = getIntent();
        if(intent != null) {
            urlKey = intent.getStringExtra("urlkey");
            String videoJson = intent.getStringExtra("video_json");
            if(videoJson != null) {
                video = MediaItem.fromJson(videoJson);
            }
        }

        if(urlKey == null) {
            finish();
        } else {
            initViews();

            // Prefills from the passed JSON, after initViews has filled the spinner. onResume
            // fetches the video again either way.
            if(video != null)
                bindVideo();

            // Register intent to call when updates finish
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("cytetia.api.video_update_success"));
            // One receiver object is registered for all four actions, so the single
            // unregisterReceiver call in onDestroy removes every one of these registrations.
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("cytetia.api.video_update_failed"));
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("cytetia.api.video_delete_success"));
            LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("cytetia.api.video_delete_failed"));

        }
    }
    /**
     * Each call starts a new fetch by urlKey; the result goes to a VideoLoadCallback that holds
     * this activity.
     */
    public void loadVideo() {

        Log.d("VideoEditActivity", "loadVideoFromNetwork: " + urlKey);
        VideoService.fetchVideo(urlKey, new VideoLoadCallback(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including right after onCreate, so the passed
        // JSON only fills the screen until the fetched copy arrives.
        loadVideo();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.save_button)).setText(
                LocalizedStrings.localize("Save", "Video edit button"));
        ((TextView) findViewById(R.id.delete_button)).setText(
                LocalizedStrings.localize("Delete", "Video edit button"));

        ((TextView) findViewById(R.id.video_title_label)).setText(
                LocalizedStrings.localize("Title:", "Video edit title label"));
        ((TextView) findViewById(R.id.video_privacy_level_label)).setText(
                LocalizedStrings.localize("Privacy Level:", "Video edit privacy level label"));

        // Init the spinner
        Spinner spinner = (Spinner) findViewById(R.id.video_privacy_level_edit);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this,
                R.layout.drop_down_item);

        // The order of these adds defines the privacy codes: position 0 is Private, 1 is Followers
        // only and 2 is Public. saveVideo sends the selected position and bindVideo selects by
        // getPrivacyLevel, so a level of 1 shows "Followers only".
        adapter.add(LocalizedStrings.localize("Private", "Video edit privacy level"));
        adapter.add(LocalizedStrings.localize("Followers only", "Video edit privacy level"));
        adapter.add(LocalizedStrings.localize("Public", "Video edit privacy level"));

        spinner.setAdapter(adapter);
        // Defaults to position 2 (Public) until bindVideo sets the real level.
        spinner.setSelection(2);
    }

    /**
     * Copies the thumbnail, title and privacy level from video into the views; video must not be
     * null.
     */
    final void bindVideo() {

        TextView title = (TextView) findViewById(R.id.title);

        FadeInSmartImageView thumb = ((FadeInSmartImageView) findViewById(R.id.thumb));
        thumb.setImageUrl(video.getThumbUrl());

        title.setText(video.getTitle());

        Log.d("VideoEditActivity", "Set privacy level to: " + video.getPrivacyLevel());
        ((Spinner) findViewById(R.id.video_privacy_level_edit)).setSelection(video.getPrivacyLevel());

        TextView videoTitleEdit = (TextView) findViewById(R.id.video_title_edit);
        // The title field is filled only while it is empty, so a later bind keeps text the user
        // has typed, whereas the spinner is reset to the video's level on every call.
        if(videoTitleEdit.getText() == null || videoTitleEdit.getText().length() == 0) {
            videoTitleEdit.setText(video.getTitle());
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);

        super.onDestroy();
    }

    /* UI Event Handlers */

    public void saveVideo(View view) {

        Analytics.trackEvent("video edit view save video");

        // The title is sent exactly as typed, which may be empty; privacy is the spinner position,
        // 0 to 2.
        String title = ((EditText) findViewById(R.id.video_title_edit)).getText().toString();
        int privacy = ((Spinner) findViewById(R.id.video_privacy_level_edit)).getSelectedItemPosition();

        VideoService.saveVideo(urlKey, title, privacy);

        showProgress(LocalizedStrings.localize("Saving...", "Saving in progress message"));
    }

    public void deleteVideo(View view) {

        Analytics.trackEvent("video edit view delete video");

        // "No!!" has a null listener and only dismisses the dialog; only "Yes, Delete" reaches
        // DeleteClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(LocalizedStrings.localize("Delete this video?", "Title of video delete prompt"))
                .setMessage(LocalizedStrings.localize("Are you sure you want to delete your video?\n\n" +
                                                      "This action can not be undone!",
                                                      "message in video deletion prompt"))
                .setNeutralButton(LocalizedStrings.localize("No!!", "Keep video button"), null)
                .setNegativeButton(LocalizedStrings.localize("Yes, Delete", "Delete video button"),
                                   new DeleteClickListener(this))
                .show();

    }

    /* Utility functions */

    final void showProgress(String message) {
        progressDialog = new ProgressDialog(this);

        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the back key cannot dismiss the dialog while the request is pending.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(message);

        progressDialog.show();

        // Keeps the soft keyboard hidden while the dialog is on screen.
        progressDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /* Broadcast Receivers */

    private BroadcastReceiver updateReceiver = new EditUpdateReceiver(this);

    @Override
    public void onStart() {
        super.onStart();

        // Paired with activityStop in onStop so analytics sees this screen's visible time.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }
}
