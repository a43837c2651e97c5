/*
 * Shows one video's details in a VideoInfoFragment and offers edit, tagging and report actions
 * through the options menu. onCreate reads "urlkey" and an optional "video_json", builds the
 * fragment with an optional ad banner, commits it and registers for the delete-success broadcast.
 * onPostCreate applies any passed video, and onResume refetches the video through VideoApi with an
 * InfoLoadCallback. setVideo is the shared point that updates the field, title, menu and fragment,
 * and the menu depends on whether the logged-in user owns the video.
 */
package com.cytetia.android.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.GCMIntentService;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.VideoApi;
import com.cytetia.android.model.MediaItem;
import com.cytetia.android.ui.fragment.VideoInfoFragment;
import com.cytetia.android.utils.ActivityHelper;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.UserSession;

public class VideoInfoActivity extends SherlockFragmentActivity {

    String urlKey;
    MediaItem video;
    /**
     * When true, the next menu build hides the report item.
     */
    boolean hideReportItem;


    /**
     * Stays null when onCreate finishes early, which is why setVideo checks it before use.
     */
    private VideoInfoFragment infoFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entry animation; onPause sets the matching exit animation.
        this.overridePendingTransition(R.anim.sc_pull_in, R.anim.sc_hold);

        setContentView(R.layout.activity_video_info);


        final ActionBar ab = getSupportActionBar();
        ab.setTitle(LocalizedStrings.localize("Loading video info...", "Screen title"));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        if (!UserSession.isLoggedIn()) {
            CytetiaApp.launchMainActivity();
            finish();
        } else {
            Intent intent = getIntent();
            if (intent != null) {
                // Only the first creation records the intent, so a recreation with saved state
                // does not count it again.
                if(savedInstanceState == null) {
                    Analytics.trackIntent(intent);
                }

                urlKey = intent.getStringExtra("urlkey");
                String videoJson = intent.getStringExtra("video_json");

                if (videoJson != null) {
                    video = MediaItem.fromJson(videoJson);
                    if (video.getOwner() != null) {
                        // Clears the notification stored under the owner's id as soon as the video
                        // is known.
                        GCMIntentService.clearNotification(this, video.getOwner().getId());
                    }
                }
            }

            // Also finishes when the layout has no container to hold the fragment.
            if (urlKey == null || findViewById(R.id.video_info_list_container) == null) {
                finish();
            } else {
                infoFragment = new VideoInfoFragment();
                infoFragment.setUrlKey(urlKey);
                infoFragment.setVideo(video);

                // Null means no banner; when present, it gets side and top padding from dimension
                // resources before the fragment receives it.
                View adView = ActivityHelper.getAdBanner(this);
                if (adView != null) {
                    int sidePadding = getResources().getDimensionPixelOffset(R.dimen.video_listing_border_padding);
                    int topPadding = getResources().getDimensionPixelSize(R.dimen.ad_padding_top_video_info);

                    adView.setPadding(sidePadding, topPadding, sidePadding, 0);
                    Log.d("VideoInfoActivity", "SCAds => Adding video info banner");
                    infoFragment.setAdView(adView);
                }

                // Navigate to the resulting fragment
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();


                ft.replace(R.id.video_info_list_container, infoFragment);
                ft.commit();

                // Register intent to call when the video is deleted
                LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("cytetia.api.video_delete_success"));

                ActivityHelper.attachAds(this);
            }
        }
    }

    /* Options menu */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Build the menu

        menu.clear();

        // The menu stays empty until a video is known; setVideo invalidates it so it is rebuilt
        // once data arrives.
        if (video != null) {
            // The owner menu is used only when the session user id equals the video owner's id;
            // otherwise the general video menu is inflated.
            if (UserSession.isLoggedIn() && video.getOwner() != null && UserSession.getUserId().equals(video.getOwner().getId())) {
                getSupportMenuInflater().inflate(R.menu.own_video_menu, menu);
            } else {
                getSupportMenuInflater().inflate(R.menu.video_menu, menu);
            }

            // Either menu may lack a given item, so each lookup is null-checked before its title
            // is localized.
            MenuItem reportItem = menu.findItem(R.id.menu_report);
            if(reportItem != null) {
                reportItem.setTitle(LocalizedStrings.localize("Report Inappropriate", "Menu item"));
                if(hideReportItem)
                    reportItem.setVisible(false);
            }

            MenuItem manageTaggingItem = menu.findItem(R.id.menu_manage_tags);
            if(manageTaggingItem != null) {
                manageTaggingItem.setTitle(LocalizedStrings.localize("Manage Tagging", "Menu item"));
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Takes a MenuItem, which matches a menu click handler. The item only exists after video is
     * set, and the video is passed to VideoEditActivity under the same "urlkey" and "video_json"
     * extras that it reads.
     */
    public boolean showVideoEdit(MenuItem item) {

        Intent intent = new Intent(this, VideoEditActivity.class);
        // The key comes from the current video rather than the urlKey field.
        intent.putExtra("urlkey", video.getUrlKey());
        intent.putExtra("video_json", video.toJson().toString());
        startActivity(intent);

        return true;
    }

    /**
     * Passes only the key, so VideoTaggingActivity receives no video data.
     */
    public boolean showEditTagging(MenuItem item) {
        Intent intent = new Intent(this, VideoTaggingActivity.class);
        intent.putExtra("urlkey", video.getUrlKey());
        startActivity(intent);

        return true;
    }

    public boolean reportVideo(MenuItem item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // "Yes" runs ReportClickListener, while "No" has a null listener and just closes the
        // dialog.
        builder.setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(LocalizedStrings.localize("Report Inappropriate", "Alert report title"))
                .setMessage(LocalizedStrings.localize("You are about to report this video as inappropriate.\n\nAre you sure?",
                        "Alert report title"))
                .setPositiveButton(LocalizedStrings.localize("Yes", "Alert button"), new ReportClickListener(this))
                .setNegativeButton(LocalizedStrings.localize("No", "Alert button"), null)
                .show();

        return true;
    }

    @Override
    public void onDestroy() {

        // Undoes the delete-success registration and releases the ads attached in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        ActivityHelper.releaseAds(this);

        super.onDestroy();
    }


    public void loadVideo() {

        Log.d("VideoInfoActivity", "loadVideoFromNetwork: " + urlKey);
        // The result is delivered to an InfoLoadCallback holding this activity.
        VideoApi.fetchVideo(urlKey, new InfoLoadCallback(this));
    }

    // Broadcast Receivers

    private BroadcastReceiver updateReceiver = new InfoUpdateReceiver(this);

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs after onCreate has committed the fragment, so the passed video reaches the menu and
        // the fragment before any network copy does.
        if (video != null) {
            setVideo(video, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        loadVideo();
    }

    /**
     * Stores the video, clears its owner's notification, replaces the "Loading video info..."
     * title and forwards the video to the fragment.
     */
    final void setVideo(MediaItem video, boolean loadedFromNetwork) {
        Log.d("VideoInfoActivity", "Set video: " + video.getTitle());
        this.video = video;

        if (video.getOwner() != null) {
            GCMIntentService.clearNotification(this, video.getOwner().getId());
        }

        final ActionBar ab = getSupportActionBar();
        ab.setTitle(LocalizedStrings.localize("Video Info", "Video Info"));

        // Makes onCreateOptionsMenu run again so the owner check and report item reflect this
        // video.
        supportInvalidateOptionsMenu();

        if(infoFragment != null)
            infoFragment.setVideo(video);
    }

    @Override
    public void onStart() {
        super.onStart();

        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EasyTracker.getInstance().activityStop(this);
    }

    @Override
    protected void onPause() {
        // Exit animation that mirrors the pull-in used in onCreate.
        this.overridePendingTransition(R.anim.sc_hold, R.anim.sc_pull_out);

        super.onPause();
    }

}
