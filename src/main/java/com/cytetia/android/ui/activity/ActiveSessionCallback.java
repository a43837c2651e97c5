package com.cytetia.android.ui.activity;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The answer to reopening the cached session while the stored token is renewed, without the screen's UI.
 */
class ActiveSessionCallback implements Session.StatusCallback {
	private final FacebookLoginActivity activity;

	ActiveSessionCallback(FacebookLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		activity.onSessionStateChange(session, state, exception, true);
	}
}
