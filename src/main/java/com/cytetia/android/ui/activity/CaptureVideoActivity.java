/*
 * Records video from the device camera with MediaRecorder, shows a preview sized from the
 * recording profile and offers per-camera color-effect filters. When the camera opens, the profile
 * is copied from the shared state, the preview view is scaled, the preview starts and the current
 * filter is applied. Filter lists are resolved lazily by getFilters and cached per camera id in
 * filterLists. startRecording unlocks the camera and hands it to a new MediaRecorder, and
 * stopRecording locks it back. finishRecording always stops first, then either processes the file
 * or cleans up the failed take.
 */
package com.cytetia.android.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cytetia.android.R;
import com.cytetia.android.ui.camera.CameraParamsHelper;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CaptureVideoActivity extends BaseCameraActivity {

	private static final String TAG = "CaptureVideoActivity";

	// camera and preview
	private SurfaceView cameraView;

	// video recording
	private MediaRecorder mediaRecorder;
	/**
	 * Path of the current take; set by createVideoFile and read when stopping and finishing.
	 */
	private File videoFile;
	/**
	 * Recording profile copied from state; getVideoWidth, getVideoHeight, setupPreviewSize and
	 * startRecording all dereference it, so it must be set first (onCameraOpened or canRecord).
	 */
	CamcorderProfile profile;

	/**
	 * One slot per camera id, where null means the list is not resolved yet; with only two slots,
	 * camera ids must be 0 or 1.
	 */
	private ArrayList<List<String>> filterLists = null;


	@Override
	protected void onCameraOpened() {
		// Must come before setupPreviewSize, which reads the profile's frame size. startPreview
		// fills the filter cache before applyCurrentFilter indexes into it.
		profile = state.profile; 
		setupPreviewSize();
		startPreview();
		applyCurrentFilter();		
	}

	@Override
	protected void onCameraStopped() {
		// Passing false means stopRecording runs and the take goes through cleanupFailedRecording
		// instead of processing.
		finishRecording(false);
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);

		initCameraSettings();

		// Pre-filled with two nulls so setFilters can call set() by camera id without growing the
		// list.
		filterLists = new ArrayList<List<String>>(2);
		filterLists.add(null);
		filterLists.add(null);

		Analytics.track("show camera_view","gl_camera", false);
		setContentView(R.layout.activity_capture_video);
		this.setupHolder();
		
		setFilterEnabled(false);
	}

	protected void setupHolder() {
		Log.d(TAG, "setHolder()");
		this.cameraView = (SurfaceView) this.findViewById(R.id.CameraView);
		this.surfaceHolder = this.cameraView.getHolder();
		// setType is only needed before SDK 14.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		// This activity receives the surface lifecycle callbacks for the preview.
		this.surfaceHolder.addCallback(this);
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");

		// The camera is released before the superclass teardown runs.
		releaseCamera();

		super.onDestroy();

		System.runFinalization();
	}


	private void setFilters(int cameraId, List<String> filters) {
		Log.i(TAG, "Setting filters " + filters + " | For camera: " + cameraId);
		filterLists.set(cameraId, filters);
	}



	private ArrayList<String> loadFiltersFromConfig(){
		ArrayList<String> filters = null;
		// Reads a JSON array of effect names keyed by the current camera id; a missing preference
		// yields null and the caller falls back to the model table.
		JSONArray supportedFilters = Preferences.getJsonArray("device_supported_fitlers_" + state.cameraId, null);
		if(supportedFilters != null){
			Log.i(TAG, "Got device_supported_fitlers from config: " + supportedFilters);
			
			filters = new ArrayList<String>();
			for(int i=0; i<supportedFilters.length(); ++i){
				try {
					// An entry that cannot be read as a string is logged and skipped, so the list
					// may be shorter than the array.
					filters.add(supportedFilters.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			Log.i(TAG, "Filter list built: " + filters);
			setFilters(state.cameraId, filters);
		}
		return filters;
	}

	/**
	 * Model table: it fills the cache for matching models but returns null in all cases except the
	 * GT-N8013 front camera; getFilters then reads the cache to pick up what was stored.
	 */
	private List<String> getFiltersForModel(String model) {
		int cameraId = state.cameraId;

		// Hard-coded filter lists for specific device models.
		if (model.equals("Nexus 4")) {
			setFilters(cameraId, Arrays.asList("none", "mono", "negative", 
					"solarize", "sepia", "posterize", "aqua", "emboss", "sketch", "neon"));
		} else if (model.startsWith("GT-I930") ||
				model.equals("GT-N7") || model.equals("GT-N7100")) {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				setFilters(cameraId, Arrays.asList("none", "mono", "negative", "sepia"));
			}
		} else if (model.equals("GT-P3113")) {
			setFilters(cameraId, Arrays.asList("none", "mono", "negative", "sepia"));
		} else if (model.equals("GT-N8013")) {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				setFilters(cameraId, Arrays.asList("none", "mono", "negative", "sepia"));
				return filterLists.get(cameraId);
			}
			setFilters(cameraId, Arrays.asList("none", "mono", "negative", "sepia", "sketch", "pastel"));			
		} else if (model.equals("PC36100")) {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				setFilters(cameraId, Arrays.asList("none", "mono", "sepia"));
			}
		} else if (model.startsWith("GT-I9100")) {
			if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				setFilters(cameraId, Arrays.asList("none"));
			}
		}

		return null;
	}


	/**
	 * Resolution order is cache, then config, then model table, then the camera's supported color
	 * effects, then a list holding only "none". Without an open camera, a list the model table
	 * just cached is not returned on this call, only on the next.
	 */
	private List<String> getFilters() {
		List<String> filters = filterLists.get(state.cameraId);
		if (filters == null) {

			String model = android.os.Build.MODEL;
			Log.i(TAG, "android.os.Build.MODEL: " + model);


			filters = loadFiltersFromConfig();
			if(filters == null){
				
				filters = getFiltersForModel(model);
				if(filters == null && camera != null){
	
					// Skips the camera query when the model table already stored a list for this
					// camera.
					if (filterLists.get(state.cameraId) == null) {
	
	
						try {
							filters = camera.getParameters().getSupportedColorEffects();
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						if (filters == null) {
							filters = Arrays.asList("none");
						}
	
						setFilters(state.cameraId, filters);
					}
					filters = filterLists.get(state.cameraId);
				}
			}
		}
		return filters;
	}

	@Override
	protected void onRotationChanged(int old, int current, int diff) {
		// Rewrites the angle so the step from old to current is 90 degrees rather than 270: 0 to
		// 270 becomes 0 to -90, and 270 to 0 becomes 270 to 360.
		if (old == 0 && current == 270) {
			current = -90;
		}

		if (old == 270 && current == 0) {
			current = 360;
		}

		Log.i(TAG, "orientation change to " + orientation);
		for (View v : rotatableViews) {
			// The recording capture button is rotated with a diff of 0, while every other
			// rotatable view uses the real diff.
			int newDiff = (v.getId() == R.id.capture_button_recording)
					? 0
							: diff;
					this.rotateView(v, old, current, newDiff);
		}

		// The adjusted angle (-90 or 360 in the wrap cases) is what gets applied.
		applyOrientation(current);
	}


	@Override
	protected void refreshFilters() {
		Log.d(TAG, "refresh filters");
		// Called for its side effect of filling the cache; the UI refresh is posted only when at
		// least one filter exists.
		getFilters();
		if (getFilterCount() > 0) {
			runOnUiThread(new RefreshFiltersRunnable(this));
		}
	}

	@Override
	public void stopRecording() {
		prepareStop();
		// Only acts on an active take; prepareStop still runs for every call.
		if (state != null && state.recording && mediaRecorder != null) {
			try {

				Log.d(TAG, "Stop recorder");
				mediaRecorder.stop();
				Log.d(TAG, "Recorder stopped");
				// Once stopped, the recorder is released and dropped. lock() takes the camera back
				// from MediaRecorder for preview.
				mediaRecorder.release();
				mediaRecorder = null;
				Log.d(TAG, "lock the camera");
				camera.lock();
				Log.i(TAG, "Done recording to " + videoFile.getPath() + " - Locking camera");
				state.recording = false;
				
				Analytics.track("stop recording","handset",Build.MODEL);
			} catch (Exception e) {
				e.printStackTrace();
				Analytics.track("Stop recording failed", "captureDuration", captureDuration);
				// On a failed stop the recorder is released, the camera relock is tried with
				// errors ignored and the activity finishes, so finishRecording then takes its
				// cleanup branch.
				if (mediaRecorder != null) {
					mediaRecorder.release();
					mediaRecorder = null;
				}
				state.recording = false;
				
				try {camera.lock();}catch (Exception ee) {}
				finish();
			}
		}
	}

	@Override
	public boolean canRecord() {
		// Lazily picks up the profile if the camera opened before this check; without a profile
		// recording is refused.
		if (state != null && profile == null) {
			profile = state.profile;
		}
		if (profile == null) {
			return false;
		}
		
		return super.canRecord();
	}

	@Override
	public void finishRecording(boolean success) {
		// Stopping first finalizes the file before it is processed or cleaned up. A stop that
		// fails finishes the activity, and its take is cleaned up as a failed one.
		stopRecording();
		if (success && !isFinishing()) {
			Log.d(TAG, "Video file: " + this.videoFile);
			this.processVideo(this.videoFile.getPath(), false);
			Analytics.track("stop recording","handset",Build.MODEL, "gl_camera", false);
		} else {
			Analytics.track("stop recording after failure","handset",Build.MODEL, "gl_camera", false);
			this.cleanupFailedRecording();
		}
	}

	@Override
	public void startRecording() {
		Analytics.track("start recording","handset",Build.MODEL, "gl_camera", false);
		boolean unlockedCamera = false;
		boolean success = false;

		// The default bitrate is five bits per pixel of one frame, for example 1280 x 720 x 5 =
		// 4,608,000 unless the preference overrides it.
		int bitrate = Preferences.getInt("capture_bitrate_android", 
				profile.videoFrameWidth * profile.videoFrameHeight * 5);

		try {
			this.createVideoFile(profile.fileFormat == MediaRecorder.OutputFormat.THREE_GPP ? ".3gp" : ".mp4");
			if (this.videoFile == null) {
				Toast.makeText(getApplicationContext(), LocalizedStrings.get("The camera can't access storage to record the video!", "Video recording problem"), Toast.LENGTH_LONG).show();
				Log.i(TAG, "No media file, can not record");
				Analytics.track("capture video no media file can not record");
				return;
			}

			try {
				Log.i(TAG, "try to unlock camera...");
				// A failed unlock is only tracked; setup continues, and unlockedCamera stays false
				// so the failure path will not relock.
				camera.unlock();
				Log.i(TAG, "camera unlocked!");
				unlockedCamera = true;
			} catch (IllegalStateException ex) {
				Analytics.track("failed to unlock camera");
			} catch (RuntimeException e) {
				Analytics.track("failed to unlock camera");
			}

			Log.d(TAG, "Set bitrate: " + bitrate);
			profile.videoBitRate = bitrate;
			profile.duration = duration;
			mediaRecorder = new MediaRecorder();
			// MediaRecorder needs the camera and both sources set before setProfile, which sets
			// output format, encoders and sizes from the profile.
			mediaRecorder.setCamera(camera);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mediaRecorder.setProfile(profile);
			
			Log.d(TAG, "set profile done - set output file : " + this.videoFile.getPath());
			
			mediaRecorder.setOutputFile(this.videoFile.getPath());
			mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());

			int recorderOrientation = this.computeRecorderOrientation();
				
			// A failed orientation hint is not fatal: the user is warned and recording continues.
			// NoSuchMethodError covers platforms whose MediaRecorder lacks setOrientationHint.
			try {

				Log.d(TAG,"setOrientationHint: " + recorderOrientation);
				mediaRecorder.setOrientationHint(recorderOrientation);
			} catch (RuntimeException ex) {
				Log.e(TAG, "Failed to setOrientationHint");
				ex.printStackTrace();
				Analytics.track("failed to set orientation hint");

				this.showOrientationWarning();
			} catch (NoSuchMethodError ex) {
				Log.e(TAG, "Failed to setOrientationHint");
				Analytics.track("failed to set orientation hint");

				this.showOrientationWarning();
			}

			mediaRecorder.prepare();
			mediaRecorder.start();
			Log.i(TAG, "Started recording to " + this.videoFile.getPath());
			state.recording = true;
			state.notifyRecording();
			this.onRecordingStarted();
			Analytics.track("start recoding success","handset",Build.MODEL, "gl_camera", false);
			success = true;
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
			Analytics.track("failed to start recording illegal state exception");
		} catch (IOException ex) {
			ex.printStackTrace();
			Analytics.track("failed to start recording io exception");
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			Analytics.track("failed to start runtime exception");
			
			String errorText = LocalizedStrings.get("Unable to start video recording", "Video recording problem");
			Toast.makeText(getApplicationContext(), errorText, Toast.LENGTH_LONG).show();
		}

		// Undoes partial setup: the recorder is released, and the camera is relocked only if this
		// call unlocked it.
		if (!success) {
			Log.d(TAG, "Something went wrong .. lock the camera again");
			if (mediaRecorder != null) {
				mediaRecorder.release();
				mediaRecorder = null;
			}
			if (unlockedCamera) {
				try {
					camera.lock();
					Log.d(TAG, "Something went wrong .. locked with success");
				} catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	private void showOrientationWarning() {
		String error = LocalizedStrings.get("Your device doesn't seem to handle video orientation correctly.\nOrientation of your final video might be wrong.", "Video recording problem");
		Toast.makeText(getApplicationContext(), error, Toast.LENGTH_LONG).show();
	}

	private void setupPreviewSize() {
		Log.i(TAG, "setupPreviewSize()");



		if (this.camera != null) {
			Camera.Parameters params = camera.getParameters();
			Camera.Size size = params.getPreviewSize();

			// Use the recording profile's resolution
			this.previewHeight = profile.videoFrameHeight;
			this.previewWidth = profile.videoFrameWidth;

			Log.d(TAG, "setupPreviewSize - resolution retrieved: " + this.previewWidth + "x" + this.previewHeight);

			// Scales to fill: the larger ratio is used and width and height are swapped against
			// the landscape profile frame. For example, a 720x1280 screen with a 1280x720 profile
			// gives ratios 0.5625 and 1.78, so rF is 1.78 and the view becomes 1280x2275, centered
			// and cropped.
			float rH = (float) this.screenWidth / this.previewWidth;
			float rV = (float) this.screenHeight / this.previewHeight;
			float rF = Math.max(rH, rV);

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) cameraView.getLayoutParams();
			layoutParams.width = (int) (this.previewHeight * rF);
			layoutParams.height = (int) (this.previewWidth * rF);

			// case where screen ratio is different than camera resolution
			if((float) screenWidth / screenHeight > (float) previewWidth / previewHeight){
				rF = Math.min((float) this.screenWidth / this.previewWidth, (float) this.screenHeight / this.previewHeight);
				layoutParams.width = (int) (this.previewHeight * rF);
				layoutParams.height = (int) (this.previewWidth * rF);
			}

			Log.d(TAG, "screen(" + (float) this.screenWidth + "x" + (float) this.screenHeight + ") | Scale: " + (float) screenWidth / screenHeight + " | " + (float) previewWidth / previewHeight);
			Log.d(TAG, "Set cameraView after scale: " + layoutParams.width + "x" + layoutParams.height);
			layoutParams.gravity = Gravity.CENTER;
			cameraView.setLayoutParams(layoutParams);
			cameraView.destroyDrawingCache();
		}
	}


	private void startPreview() {
		try {
			if (camera != null) {
				// Any pending autofocus is cancelled before the preview is bound to the surface;
				// refreshFilters then fills the filter cache for this camera.
				camera.cancelAutoFocus();
				camera.setPreviewDisplay(surfaceHolder);
				this.previewing = true;
				this.updatePreview(false, false);

				this.refreshFilters();
			}
		} catch (IOException ex) {
			// A failure to bind the surface is only logged, so the activity stays open without a
			// preview.
			Log.e(TAG, ex.getMessage());
			ex.printStackTrace();
		}
	}

	@Override
	public void screenTouched(View v) {
	}

	@Override
	protected int getFilterCount() {
		List<String> filters = getFilters();
		// A null list counts as zero filters, which makes refreshFilters and changeFilter do
		// nothing.
		return filters != null ? filters.size() : 0;
	}

	/** Create the output file for the video */
	@SuppressLint("SimpleDateFormat")
	private void createVideoFile(String ext) {
		// The name is VID_ plus a second-resolution local timestamp plus the extension, so two
		// takes started in the same second get the same path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		this.videoFile = new File(DeviceSupport.getMediaDirectory() 
				+ File.separator + "VID_" + timeStamp + ext);
	}

	/**
	 * Compute the orientation hint for the media recorder
	 */
	private int computeRecorderOrientation()
	{
		int result = 0;
		
		// Devices with a shifted orientation use 90 degrees ahead of the screen angle (0 becomes
		// 90, 270 becomes 0). Other devices depend on the camera: for a back camera that is not
		// flipped, 0 maps to 90, while a front or flipped back camera maps 0 to 270 and 180 to 90.
		if(DeviceSupport.hasShiftedOrientation())
		{
			switch (orientation) {
			case 0: result = 90;
			break;
			case 90: result = 180;
			break;
			case 180: result = 270;
			break;
			case 270: result = 0;
			break;
			}
		}
		else
		{
			switch (orientation) {
			case 0: result = state.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK  && !DeviceSupport.hasFlippedBackCamera() ? 90 : 270;
			break;
			case 90: result = 0;
			break;
			case 180: result = state.cameraId == Camera.CameraInfo.CAMERA_FACING_BACK && !DeviceSupport.hasFlippedBackCamera() ? 270 : 90;
			break;
			case 270: result = 180;
			break;
			}
		}

		return result;
	}

	/*
	 * Filters
	 */
	@Override
	@SuppressLint("DefaultLocale")
	protected String getFilterLabel(int index) {
		String label;
		List<String> filters = getFilters();
		
		// An index past the end falls back to the "No Filter" label, as does the "none" effect;
		// other effect names are shown upper-cased.
		if ((filters != null) && (filters.size() > index)) {
			String raw = filters.get(index);
			label = raw.equals("none") ? LocalizedStrings.get("No Filter", "No filter") : raw.toUpperCase();
		} else {
			label = LocalizedStrings.get("No Filter", "No filter");
		}
		return label;
	}

	/**
	 * Apply the filter at the current index
	 */
	public void applyCurrentFilter() {

		beforeFilterChange();

		// The preview is paused even when there is no camera, but it is resumed only inside the
		// camera branch.
		pausePreview();
		if (this.camera != null) {
			try {
				Log.d(TAG, "Changing filter - currentFilter: " + this.currentFilter);
				Camera.Parameters params = camera.getParameters();
				params.setColorEffect(getFilters().get(this.currentFilter));
				Log.d(TAG, "Changing filter - currentFilter: " + getFilters().get(this.currentFilter));

				CameraParamsHelper.setParameters(camera, params);
			} catch (IndexOutOfBoundsException ex) {
				// Out of range index: fall back to no filter.
				this.currentFilter = 0;
				Camera.Parameters params = camera.getParameters();
				params.setColorEffect("none");

				CameraParamsHelper.setParameters(camera, params);
			}
			this.resumePreview();
		}
	}

	@Override
	public void changeFilter(boolean next) {
		Log.d(TAG, "Changing filter: " + next);
		
		// Filters cannot change during a take. At 180 and 270 degrees the swipe direction is
		// reversed so it matches the rotated screen.
		if (!state.recording) {
			if (this.orientation == 180 || this.orientation == 270) {
				next = !next;
			}
			this.currentFilter += next ? 1 : -1;

			if (this.getFilterCount() > 0) {
				this.applyCurrentFilter();
			}
		}
	}

	@Override
	public String getSubtitle() {
		return null;
	}
	
	@Override
	public int getDefaultOrientation() {
		return 0;
	}

	@Override
	public int getVideoWidth() {
		return profile.videoFrameWidth;
	}

	@Override
	public int getVideoHeight() {
		return profile.videoFrameHeight;
	}

	@Override
	public boolean isGlCameraEnabled() {
		return true;
	}
}
