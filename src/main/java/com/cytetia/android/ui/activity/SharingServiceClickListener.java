package com.cytetia.android.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import com.cytetia.android.IdMaps;
import com.cytetia.android.ui.ServiceLoginActivity;
import com.cytetia.android.utils.UserSession;
import com.cytetia.android.utils.ShareServices;

import java.util.HashMap;
import java.util.Map;

/**
 * A sharing service's row: a linked service asks whether to log out from it; another opens its
 * login, Facebook's own or the login and password form of the others. A service linked in another
 * screen has the user reloaded when the settings show again.
 */
class SharingServiceClickListener implements Preference.OnPreferenceClickListener {
	private final SettingsActivity activity;
	private final HashMap<Preference, String> services;
	private final Context context;

	SharingServiceClickListener(SettingsActivity activity, HashMap<Preference, String> services, Context context) {
		this.activity = activity;
		this.services = services;
		this.context = context;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String service = services.get(preference);
		if (UserSession.getCurrentUser().getServiceLogin(service) != null) {
			final Bundle args = new Bundle();
			args.putString("service", service);
			activity.showDialogWithArgs(SettingsActivity.DIALOG_CONFIRM_LOGOUT, args);
		} else if ("facebook".equals(service)) {
			context.startActivity(new Intent(context, FacebookLoginActivity.class));
		} else {
			final Intent login = new Intent(context, ServiceLoginActivity.class);
			for (Map.Entry<Integer, String> e : IdMaps.mServiceApiName.entrySet()) {
				if (e.getValue().equals(service)) {
					login.putExtra("login_service", e.getKey());
				}
			}
			login.putExtra("login_message", ShareServices.forName(service).getDisplayName());
			activity.hasPendingChanges = true;
			context.startActivity(login);
		}
		return true;
	}
}
