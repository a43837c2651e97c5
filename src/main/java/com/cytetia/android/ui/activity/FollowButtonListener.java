package com.cytetia.android.ui.activity;

import android.view.View;

import com.cytetia.android.api.UserApi;

/**
 * Follows the profile's user, or unfollows one already followed. The button waits, disabled, for
 * the answer (FollowStatusReceiver).
 */
class FollowButtonListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	FollowButtonListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.user == null) {
			return;
		}
		v.setEnabled(false);
		if (activity.user.isFollowing()) {
			UserApi.unfollow(activity.userUrlKey);
		} else {
			UserApi.follow(activity.userUrlKey);
		}
	}
}
