/*
 * Starts the video upload service with an explicit intent built from the given context.
 */
package com.cytetia.android.util;

import android.content.Context;
import android.content.Intent;

import com.cytetia.android.service.VideoUploadService;

public class ServiceUtils {
	public static void startUploader(Context context) {
		final Intent intent = new Intent(context, VideoUploadService.class);
		context.startService(intent);
	}

	private ServiceUtils() {}

}
