package com.cytetia.android.ui.activity;

import android.content.DialogInterface;

/**
 * Cancel in the picture dialog: the picture stays as it is.
 */
class PicDialogCancelListener implements DialogInterface.OnClickListener {

	PicDialogCancelListener(SettingsActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
