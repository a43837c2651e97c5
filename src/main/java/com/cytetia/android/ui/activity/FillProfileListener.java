package com.cytetia.android.ui.activity;

import android.view.View;

/**
 * The prompt to fill one's own profile opens the account settings.
 */
class FillProfileListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	FillProfileListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.showSettings(null);
	}
}
