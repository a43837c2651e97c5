/*
 * Forwards each click to the tab host's onCameraTabClick, passing the clicked view along.
 */
package com.cytetia.android.ui.widget;

import android.view.View;

class CameraClickListener implements View.OnClickListener {
	private final SCTabHost tabHost;

	CameraClickListener(SCTabHost tabHost) {
		this.tabHost = tabHost;
	}

	@Override
	public void onClick(View v) {
		tabHost.onCameraTabClick(v);
	}
}
