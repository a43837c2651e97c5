package com.cytetia.android.ui.activity;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * The answer to opening a session with the stored token while it is renewed, without the screen's UI.
 */
class AccessTokenSessionCallback implements Session.StatusCallback {
	private final FacebookLoginActivity activity;

	AccessTokenSessionCallback(FacebookLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		activity.onSessionStateChange(session, state, exception, true);
	}
}
