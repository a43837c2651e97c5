package com.cytetia.android.ui.activity;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Done on the new password field sends the change, as the check menu item does.
 */
class PasswordEditorActionListener implements TextView.OnEditorActionListener {
	private final ChangePasswordActivity activity;

	PasswordEditorActionListener(ChangePasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			activity.checkClicked(null);
			return true;
		}
		return false;
	}
}
