package com.cytetia.android.ui.activity;

import android.content.DialogInterface;

/**
 * Closing the failure alert closes the Facebook login screen.
 */
class AlertCloseListener implements DialogInterface.OnClickListener {
	private final FacebookLoginActivity activity;

	AlertCloseListener(FacebookLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
