/*
 * Shows a list of users through a UserListFragment, with the title, API path and button flag taken
 * from the intent extras. Logged-out users are sent to the main activity instead, and this screen
 * closes before reading any extra.
 */
package com.cytetia.android.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.ui.fragment.UserListFragment;
import com.cytetia.android.utils.UserSession;

public class UserListActivity extends SherlockFragmentActivity {
    private UserListFragment userListFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        // Checked after setContentView but before the intent is read; finish plus return stop the
        // rest of onCreate.
        if (!UserSession.isLoggedIn()) {
            CytetiaApp.launchMainActivity();
            finish();
            return;
        }

        Intent i = getIntent();

        ActionBar actionBar = getSupportActionBar();

        String title = i.getStringExtra("title");
        actionBar.setTitle(title);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE);

        userListFragment = new UserListFragment();
        userListFragment.setHasOptionsMenu(true);

        userListFragment.setApiPath(i.getStringExtra("api_path"));
        // The button flag defaults to 1 when the extra is missing.
        userListFragment.setButtonsFlag(i.getIntExtra("buttons_flag", 1));

        final FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        ft.replace(R.id.user_list_container, userListFragment);
        ft.commit();

        // The path and flag are set before the transaction, and loading starts on the instance
        // directly after the commit is queued.
        userListFragment.loadUsers();
    }

    // ===========================================================
    // EasyTracker
    // ===========================================================

    @Override
    public void onStart() {
        super.onStart();

        // EasyTracker will simplify the GA reporting
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        // stop the analytics tracking
        EasyTracker.getInstance().activityStop(this);
    }
}
