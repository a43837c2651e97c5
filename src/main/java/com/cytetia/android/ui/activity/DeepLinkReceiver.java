package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The backend's answer to a deep link: the home screen opens the link, or, when the link failed,
 * the launch goes on as without one.
 */
class DeepLinkReceiver extends BroadcastReceiver {
	private final LaunchActivity activity;

	DeepLinkReceiver(LaunchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("LaunchActivity", "Deep link: " + intent.getAction());
		if ("cytetia.fb.deep_linking_done".equals(intent.getAction())) {
			final Intent main = new Intent(activity, MainActivity.class);
			main.putExtra("sc_url_to_handle", intent.getStringExtra("url"));
			activity.startActivity(main);
			activity.finish();
		} else {
			activity.startLaunchDelay();
		}
	}
}
