/*
 * Lets the user set a new password by sending it together with the old one through
 * UserApi.updateUser, with a loading spinner shown while the request runs. The old-password field
 * is hidden for social-login sessions. A local broadcast receiver listens for a failed user update
 * and for a session update; it is registered in onCreate and unregistered in onDestroy.
 * EasyTracker activity tracking is started in onStart and stopped in onStop.
 */
package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.loopj.android.http.RequestParams;
import com.cytetia.android.R;
import com.cytetia.android.api.UserApi;
import com.cytetia.android.utils.LocalizedStrings;

public class ChangePasswordActivity extends SherlockActivity
{
    /**
     * One receiver instance is registered under two filters and removed by a single unregister
     * call.
     */
    private BroadcastReceiver updateReceiver = new PasswordChangeReceiver(this);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);
        getSupportActionBar().setTitle(LocalizedStrings.get("Change Password", "Screen title"));

        ((TextView) findViewById(R.id.title_old_password)).setText(LocalizedStrings.get("Old Password", "Old Password screen title"));
        ((TextView) findViewById(R.id.title_new_password)).setText(LocalizedStrings.get("New Password", "New Password screen title"));
        
        // Social-login accounts hide the old-password label and field, so an empty or unseen value
        // may be sent as the old password.
        if(com.cytetia.android.utils.UserSession.getInstance().isSocialLogin())
        {
        	findViewById(R.id.title_old_password).setVisibility(View.GONE);
        	findViewById(R.id.old_password).setVisibility(View.GONE);
        }

        ((EditText) findViewById(R.id.new_password)).setOnEditorActionListener(new PasswordEditorActionListener(this));

        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("cytetia.api.user_update_failed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("cytetia.session.updated"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.check_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    /**
     * Reads both fields and returns whether a request was started. An empty new password sends
     * nothing and leaves the spinner hidden.
     */
    public boolean checkClicked(MenuItem item)
    {
        String oldPwd = ((TextView) findViewById(R.id.old_password)).getText().toString();
        String newPwd = ((TextView) findViewById(R.id.new_password)).getText().toString();

        boolean result = false;
        // Sends only when a new password is given. The return value reports whether a request was
        // sent.
        if (!newPwd.equals(""))
        {
            this.showLoading();

            RequestParams params = new RequestParams();
            params.put("user[password]", newPwd);
            params.put("user[old_password]", oldPwd);

            this.showLoading();

            UserApi.updateUser(params);
            result = true;
        }

        return result;
    }

    private void showLoading()
    {
        findViewById(R.id.loading_spinner_container).setVisibility(View.VISIBLE);
    }

    /**
     * Package-visible so that code outside this class, such as its helper classes, can hide the
     * spinner when a reply arrives.
     */
    final void hideLoading()
    {
        findViewById(R.id.loading_spinner_container).setVisibility(View.GONE);
    }

  //Analytics
    @Override
    public void onStart() 
    {
    	super.onStart();
        EasyTracker.getInstance().activityStart(this);
    }
    
    @Override
    public void onStop() 
    {
    	super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
