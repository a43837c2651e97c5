package com.cytetia.android.ui.activity;

import android.graphics.Bitmap;

/**
 * What ImageLoader answers a request with: the image, null when the request was rejected.
 */
public class Response {
	private final Bitmap bitmap;

	public Response(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
