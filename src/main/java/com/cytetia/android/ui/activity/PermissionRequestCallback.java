/*
 * Passes each Facebook session status change that follows the publish-permission request to
 * FacebookLoginActivity.onSessionStateChange, with false as its last argument.
 */
package com.cytetia.android.ui.activity;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The answer to the request for publish permissions.
 */
class PermissionRequestCallback implements Session.StatusCallback {
	private final FacebookLoginActivity activity;

	PermissionRequestCallback(FacebookLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		activity.onSessionStateChange(session, state, exception, false);
	}
}
