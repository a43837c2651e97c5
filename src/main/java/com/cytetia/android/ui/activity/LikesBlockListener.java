package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * The likes block shows the videos the user likes.
 */
class LikesBlockListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	LikesBlockListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showLikes();
	}
}
