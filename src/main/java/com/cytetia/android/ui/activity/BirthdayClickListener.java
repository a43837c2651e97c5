/*
 * Turns a tap into a short toast built from the profile activity's current user.
 */
package com.cytetia.android.ui.activity;

import android.view.View;
import android.widget.Toast;

import com.cytetia.android.utils.LocalizedStrings;

/**
 * The user's birthday is today: a reminder to wish it.
 */
class BirthdayClickListener implements View.OnClickListener {
	private final UserProfileActivity activity;

	BirthdayClickListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// The name is read from activity.user at tap time and fills the %s of the localized
		// template.
		Toast.makeText(activity, String.format(LocalizedStrings.localize("Wish %s a happy birthday!", "Birthday toast"),
				activity.user.getName()), Toast.LENGTH_SHORT).show();
	}
}
