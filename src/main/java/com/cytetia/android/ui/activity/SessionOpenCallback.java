/*
 * Forwards each Facebook session status change from opening the read session to
 * FacebookLoginActivity.onSessionStateChange, with false as its last argument.
 */
package com.cytetia.android.ui.activity;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The answer to the session opened for reading.
 */
class SessionOpenCallback implements Session.StatusCallback {
	private final FacebookLoginActivity activity;

	SessionOpenCallback(FacebookLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		activity.onSessionStateChange(session, state, exception, false);
	}
}
