package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A follow or unfollow was answered. For the profile's user, the header and the follow button
 * show the new state; for a user of the list below, the counts are read again.
 */
class FollowStatusReceiver extends BroadcastReceiver {
	private final UserProfileActivity activity;

	FollowStatusReceiver(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity.user != null && activity.userUrlKey.equals(intent.getStringExtra("urlkey"))) {
			activity.reloadUser();
			activity.updateFollowButton(activity.user);
		} else {
			activity.loadUser();
		}
	}
}
