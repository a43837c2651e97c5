/*
 * Hands a tap on the profile's Facebook link to the profile activity, which opens the page.
 */
package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * Opens the user's Facebook page.
 */
class FacebookLinkListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	FacebookLinkListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.openFacebook();
	}
}
