/*
 * Forwards every tap on its view to UserProfileActivity.openInstagram, and keeps no state besides
 * the activity.
 */
package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * Opens the user's Instagram page.
 */
class InstagramLinkListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	InstagramLinkListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openInstagram();
	}
}
