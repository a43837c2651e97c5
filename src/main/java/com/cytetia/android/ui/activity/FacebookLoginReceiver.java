package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.cytetia.android.R;

/**
 * The backend's answer to the Facebook token. A token registered for the signed-in user closes the
 * screen. A refused account creation is tried once more with a new session; after that, or when
 * the token could not be registered, the failure is shown with the backend's message.
 */
class FacebookLoginReceiver extends BroadcastReceiver {
	private final FacebookLoginActivity activity;

	FacebookLoginReceiver(FacebookLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("FacebookLoginActivity", "Backend answer: " + intent.getAction());
		if ("cytetia.service.logged_in".equals(intent.getAction())) {
			activity.finish();
			return;
		}
		if ("cytetia.session.facebook_login_failed".equals(intent.getAction()) && !FacebookLoginActivity.sessionRetrying) {
			activity.retryConnection();
			return;
		}
		activity.findViewById(R.id.loading_spinner_container).setVisibility(View.GONE);
		activity.showLoginFailed(intent.getStringExtra("error"));
	}
}
