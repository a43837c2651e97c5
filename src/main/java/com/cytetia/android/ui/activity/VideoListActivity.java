/*
 * Shows a titled list of videos loaded from an API path in the intent. After a login check, it
 * takes the title from the "title" extra and builds a VideoListFragment for the "api_path" extra.
 * It can add a YouTube flag to that path from preferences, then commits the fragment into
 * video_list_container and starts loading.
 */
package com.cytetia.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.ui.fragment.VideoListFragment;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.UserSession;

public class VideoListActivity extends SherlockFragmentActivity {

    private VideoListFragment listFragment;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ui.VideoListActivity has the layout activity_video_list.
        setContentView(R.layout.activity_titled_video_list);

        // The return stops a logged-out user before the intent is read.
        if(!UserSession.isLoggedIn()){
            CytetiaApp.launchMainActivity();
            finish();
            return;
        }

        Intent intent = getIntent();

        final ActionBar ab = getSupportActionBar();
        // The title comes straight from the "title" extra.
        ab.setTitle(intent.getStringExtra("title"));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        // Create the list fragment and add it as our sole content.
        listFragment = new VideoListFragment();
        listFragment.setHasOptionsMenu(true);
        // "api_path" must be present, because the next steps call contains on it.
        String path = intent.getStringExtra("api_path");

        if (Preferences.getBoolean("show_youtube_videos", true)) {
            // The preference defaults to true. "videos.json" becomes "videos.json?yt_videos=1",
            // and "videos.json?page=2" becomes "videos.json?page=2&yt_videos=1".
            String delimiter = path.contains("?") ? "&" : "?";
            path = path + delimiter + "yt_videos=1";
        }

        listFragment.setApiPath(path);


        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.video_list_container, listFragment);
        ft.commit();

        // Loading is requested right after commit, which runs asynchronously, so the fragment may
        // not be attached yet.
        listFragment.loadVideos();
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

}
