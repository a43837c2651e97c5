package com.cytetia.android.ui.activity;

import android.content.DialogInterface;

import com.cytetia.android.api.UserApi;
import com.cytetia.android.utils.Analytics;

/**
 * "Yes" to logging out from a sharing service: the service's account is taken off the user, and
 * the list shows it once the user is reloaded.
 */
class LogoutConfirmListener implements DialogInterface.OnClickListener {
	private final String service;

	LogoutConfirmListener(SettingsActivity activity, String service) {
		this.service = service;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Analytics.trackEvent("log out from service", "service", service);
		UserApi.unlinkService(service);
	}
}
