/*
 * Acts on the item picked in the picture-source dialog. Item 0 starts the camera app writing into
 * a file from SettingsActivity.getCameraFile, and any other item opens an image content picker.
 * Request codes 1 and 2 let SettingsActivity.onActivityResult tell the two results apart.
 */
package com.cytetia.android.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.cytetia.android.utils.LocalizedStrings;

import java.io.File;

/**
 * The picture's source (R.array.pic_options): the camera (request 1, into getCameraFile) or the
 * gallery (request 2). onActivityResult uploads what comes back.
 */
class PicOptionsListener implements DialogInterface.OnClickListener {
	private final SettingsActivity activity;

	PicOptionsListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == 0) {
			final File file = SettingsActivity.getCameraFile(activity);
			// Without a file the camera has nowhere to write, so a toast tells the user and no
			// activity starts.
			if (file == null) {
				Toast.makeText(activity, LocalizedStrings.localize("No storage for the picture", "Settings picture"),
						Toast.LENGTH_LONG).show();
				return;
			}
			// The path is saved before starting, because with EXTRA_OUTPUT set the camera's result
			// intent need not carry the picture back.
			activity.cameraPicPath = file.getAbsolutePath();
			final Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
			activity.startActivityForResult(camera, 1);
		} else {
			final Intent gallery = new Intent(Intent.ACTION_GET_CONTENT);
			gallery.setType("image/*");
			activity.startActivityForResult(gallery, 2);
		}
	}
}
