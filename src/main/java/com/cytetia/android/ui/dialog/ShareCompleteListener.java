/*
 * Sorts the feed dialog's result into one of three tracked outcomes, using the post id and the
 * error, then finishes the screen whichever branch ran.
 */
package com.cytetia.android.ui.dialog;

import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;
import com.cytetia.android.utils.Analytics;

/**
 * The feed dialog closed: posted, cancelled or failed. The outcome is tracked and the dialog's
 * screen closes.
 */
class ShareCompleteListener implements WebDialog.OnCompleteListener {
	private final FacebookPublishDialog activity;
	private final String urlkey;

	ShareCompleteListener(FacebookPublishDialog activity, String urlkey) {
		this.activity = activity;
		this.urlkey = urlkey;
	}

	@Override
	public void onComplete(Bundle values, FacebookException error) {
		// A post id counts as success even when an error is also passed; values is checked for
		// null before it is read.
		final String postId = values != null ? values.getString("post_id") : null;
		if (postId != null) {
			Analytics.track("fb publish success", "urlkey", urlkey, "post_id", postId);
		} else if (error == null || error instanceof FacebookOperationCanceledException) {
			Analytics.track("fb publish cancel", "urlkey", urlkey);
		} else {
			Log.e("FacebookPublishDialog", "publish failed: " + error);
			Analytics.track("fb publish failed", "urlkey", urlkey);
		}
		activity.finish();
	}
}
