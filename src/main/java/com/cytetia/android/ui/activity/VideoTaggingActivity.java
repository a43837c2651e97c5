package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.VideoApi;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.ui.fragment.UserListFragment;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.UserSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Screen for tagging users on one video, identified by the "urlkey" intent extra. The tagging list
 * is only built when that extra is present.
 */
public class VideoTaggingActivity extends SherlockFragmentActivity {

    UserListFragment taggingFragment;
    
    private String urlKey = null;
    ArrayList<TaggableUser> taggedUsers = null;

    /**
     * One receiver instance serves both failure actions, so the single unregister call in
     * onDestroy removes both registrations.
     */
    private BroadcastReceiver tagStatusReceiver = new TagStatusReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_tagging);

        ActionBar ab = this.getSupportActionBar();
        ab.setTitle(LocalizedStrings.translate("Tagging management", "Screen title"));
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);
        
        if (!UserSession.isLoggedIn()) {
            CytetiaApp.launchMainActivity();
            finish();
            return;
        }

        Intent i = getIntent();
        // The key is taken from the intent only while urlKey is still unset.
        if (i != null && null == urlKey) {
            urlKey = i.getStringExtra("urlkey");
        }

        // Without a url key there is nothing to tag, so the activity closes before creating the
        // list or registering receivers.
        if (urlKey == null) {
            finish();
        } else {
            // LOG / event
            Analytics.logEvent("show video_tagging_view");

            // Load the video data from the network
            loadVideo();

            taggingFragment = new UserListFragment();
            taggingFragment.setApiPath("user/suggest/tagging");
            taggingFragment.setMode(32);
            taggingFragment.setListener(new TaggingFragmentListener(this));
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.user_tagged_container, taggingFragment);
            ft.commit();
            taggingFragment.load();
            
            // Register for tag/untag failures
            LocalBroadcastManager.getInstance(this).registerReceiver(tagStatusReceiver,
                    new IntentFilter("cytetia.api.video_untag_failed"));
            LocalBroadcastManager.getInstance(this).registerReceiver(tagStatusReceiver,
                    new IntentFilter("cytetia.api.video_tag_failed"));
        }
    }

    @Override
    public void onDestroy() {
        // This also runs when onCreate closed early and never registered. LocalBroadcastManager
        // ignores a receiver it does not know.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tagStatusReceiver);
        super.onDestroy();
    }

    public void loadVideo() {

        Log.d("VideoTaggingActivity", "loadVideoFromNetwork: " + urlKey);

        VideoApi.getVideo(urlKey, new VideoLoadCallback(this));
    }

    /**
     * Stamps the current url key on every listed user and sets each user's tagged flag from
     * membership in taggedUsers. For example, tagged hashes {a, b} and users [a, c] give a=true
     * and c=false. When taggedUsers is null, the flags are left as they were. This needs
     * taggingFragment, which exists only when a url key was found.
     */
    final void updateTaggedStatus(ArrayList<TaggableUser> users) {

        // Collect the tagged hashes in a set so that each user lookup is constant time.
        HashSet<String> taggedHashes = new HashSet<String>();

        Log.d("VideoTaggingActivity", "setUserTaggedStatus with urlkey: " + urlKey);

        // List of all tagged users
        if (taggedUsers != null) {
            for (Iterator<TaggableUser> iterator = taggedUsers.iterator(); iterator.hasNext();) {
                taggedHashes.add(iterator.next().getUserHash());
            }
        }

        for (Iterator<TaggableUser> iterator = users.iterator(); iterator.hasNext();) {
            TaggableUser iuser = iterator.next();
            iuser.setUrlKey(this.urlKey);
            if (taggedUsers != null) {
                iuser.setTagged(taggedHashes.contains(iuser.getUserHash()));
            }
        }

        // The users were changed in place, so the adapter must be told to redraw.
        taggingFragment.getAdapter().notifyDataSetChanged();
    }

	@Override
	public void onStart() {
		super.onStart();
		// activityStart here is paired with activityStop in onStop.
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
}
