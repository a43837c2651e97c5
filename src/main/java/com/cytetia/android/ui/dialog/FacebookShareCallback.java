package com.cytetia.android.ui.dialog;

import android.content.Context;
import android.content.Intent;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.ShareHelper;
import com.cytetia.android.utils.Analytics;

/**
 * The server's share of a video came: FacebookPublishDialog shows its story for the user to post.
 */
class FacebookShareCallback implements ShareHelper.ShareCallback {

	@Override
	public void done(String shareJson) {
		if (shareJson == null) {
			Analytics.track("fb publish share request failed");
			return;
		}
		final Context context = CytetiaApp.getAppContext();
		final Intent intent = new Intent(context, FacebookPublishDialog.class);
		intent.putExtra("share_json", shareJson);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
