package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * The following block shows whom the user follows.
 */
class FollowingBlockListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	FollowingBlockListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showFollowing();
	}
}
