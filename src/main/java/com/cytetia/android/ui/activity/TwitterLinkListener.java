/*
 * Forwards every tap on its view to UserProfileActivity.openTwitter, and keeps no state besides
 * the activity.
 */
package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * Opens the user's Twitter page.
 */
class TwitterLinkListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	TwitterLinkListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openTwitter();
	}
}
