package com.cytetia.android.ui.activity;

import android.content.DialogInterface;
import android.util.Log;

/**
 * "Yes" to blocking the user. Api has no call to block a user, so the server is not told; the
 * block item goes away.
 */
class BlockConfirmListener implements DialogInterface.OnClickListener {
	private final UserProfileActivity activity;

	BlockConfirmListener(UserProfileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		Log.i("UserProfileActivity", "block " + activity.userUrlKey + ": no server call for it");
		activity.blockMenuHidden = true;
		activity.supportInvalidateOptionsMenu();
	}
}
