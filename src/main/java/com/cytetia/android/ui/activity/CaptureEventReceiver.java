package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.DeviceSupport;

/**
 * What the GL camera's renderer and recorder report: the renderer's texture is ready (the preview
 * is set up on it), the recorder failed (the take ends as failed), the GL camera does not work on
 * this device (it is not chosen again, and the plain camera takes over), and, for the statistics,
 * a filter in use and the frame rate of a take.
 */
class CaptureEventReceiver extends BroadcastReceiver {
	private final GLCaptureVideoActivity activity;

	CaptureEventReceiver(GLCaptureVideoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("cytetia.camera_renderer_ready".equals(action)) {
			activity.resetPreview();
		} else if ("cytetia.video_encoding_failed".equals(action)) {
			if (BaseCameraActivity.cameraState.recording) {
				activity.onRecordingFinished(false);
			}
		} else if ("cytetia.gl_camera_not_supported".equals(action)) {
			Analytics.track("gl camera not supported", "handset", android.os.Build.MODEL);
			DeviceSupport.disableGLCamera();
			activity.startActivity(new Intent(activity, DeviceSupport.getCaptureActivityClass()));
			activity.finish();
		} else if ("cytetia.video_filter_compiled".equals(action)) {
			Analytics.track("filter compiled", "filter", intent.getStringExtra("filter"));
		} else if ("cytetia.video_fps_acquisition".equals(action)) {
			Analytics.track("gl camera fps", "fps", intent.getIntExtra("fps", 0));
		}
	}
}
