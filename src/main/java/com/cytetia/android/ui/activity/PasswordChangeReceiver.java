package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cytetia.android.utils.LocalizedStrings;

/**
 * The answer to the password change: the updated session closes the screen; a refusal is shown
 * and the fields stay for another try.
 */
class PasswordChangeReceiver extends BroadcastReceiver {
	private final ChangePasswordActivity activity;

	PasswordChangeReceiver(ChangePasswordActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.hideLoading();
		if ("cytetia.session.updated".equals(intent.getAction())) {
			activity.finish();
		} else {
			Toast.makeText(activity, LocalizedStrings.get("Your password could not be changed", "Change password screen"), Toast.LENGTH_LONG).show();
		}
	}
}
