package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * The tagged block shows the videos the user is tagged in.
 */
class TaggedBlockListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	TaggedBlockListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showTagged();
	}
}
