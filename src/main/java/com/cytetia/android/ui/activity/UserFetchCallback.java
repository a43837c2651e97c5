package com.cytetia.android.ui.activity;

import android.util.Log;

import com.cytetia.android.api.UserApi;
import com.cytetia.android.model.TaggableUser;

/**
 * The profile's user as the server has it now: the header is drawn again.
 */
class UserFetchCallback implements UserApi.UserCallback {
	private final UserProfileActivity activity;

	UserFetchCallback(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void done(TaggableUser user) {
		if (user == null) {
			Log.e("UserProfileActivity", "could not load " + activity.userUrlKey);
		} else if (!activity.isFinishing()) {
			activity.setUser(user, true);
		}
	}
}
