package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * The followers block shows who follows the user.
 */
class FollowersBlockListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	FollowersBlockListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showFollowers();
	}
}
