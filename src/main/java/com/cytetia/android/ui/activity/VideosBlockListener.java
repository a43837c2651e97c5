package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * The videos block shows the user's videos.
 */
class VideosBlockListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	VideosBlockListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showVideos();
	}
}
