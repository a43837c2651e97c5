/*
 * Records filtered video from the camera through OpenGL ES 2.0. The camera preview feeds a
 * SurfaceTexture obtained from GLCameraRenderer, which draws with the chosen filter and is handed
 * the VideoRecorder while recording. onCreate builds the GLSurfaceView and renderer, registers for
 * local broadcasts about filter compilation, renderer readiness and failures, then starts the
 * camera. resetPreview sizes the preview, binds the texture and reapplies the filter, and
 * setupSurfaceTexture ends by loading filters. startRecording and stopRecording attach and detach
 * the recorder and keep cameraState.recording in step, and filter switching is refused while that
 * flag is set.
 */
package com.cytetia.android.ui.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.cytetia.android.R;
import com.cytetia.android.ui.camera.CameraFilter;
import com.cytetia.android.ui.camera.FilterRegistry;
import com.cytetia.android.ui.camera.GLCameraRenderer;
import com.cytetia.android.ui.camera.VideoRecorder;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;

public class GLCaptureVideoActivity extends BaseCameraActivity {
	
	/**
	 * Handles the five capture broadcasts registered in onCreate and is unregistered in onDestroy.
	 */
	private BroadcastReceiver receiver = new CaptureEventReceiver(this);
	/**
	 * Filled by loadFilters from FilterRegistry; stays null while filters are disabled.
	 */
	ArrayList<CameraFilter> filters;
	/**
	 * Replaced on each startRecording. The size, activity and frame-count getters and
	 * onRecordingFinished use it directly, so they rely on a recording having been started.
	 */
	private VideoRecorder recorder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("GLCaptureVideoActivity", "onCreate()");
        super.onCreate(savedInstanceState);
                
        initActivity(); 
        
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cytetia.video_filter_compiled"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cytetia.camera_renderer_ready"));        
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cytetia.video_encoding_failed"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cytetia.video_fps_acquisition"));
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("cytetia.gl_camera_not_supported"));
        
        // Create a GLSurfaceView instance and add it
        // to the camera frame of this Activity
        Log.d("GLCaptureVideoActivity", "create GLSurfaceView");
        surfaceView  = new GLSurfaceView(this);

        // Set the Renderer for drawing on the GLSurfaceView
		surfaceView.setEGLContextClientVersion(2);
        Log.d("GLCaptureVideoActivity", "create GLCameraRenderer");
        // The version 2 context has to be requested before setRenderer is called.
        renderer = new GLCameraRenderer(this, surfaceView);
        Log.d("GLCaptureVideoActivity", "setRenderer");
        surfaceView.setRenderer(renderer);
        // Frames are drawn only on request, not in a continuous loop.
        surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        // This activity is the holder callback, so surface creation and destruction reach it.
        surfaceView.getHolder().addCallback(this);
        
        setContentView(R.layout.activity_gl_capture_video);
        FrameLayout layout = (FrameLayout)findViewById(R.id.camera_frame);
        // Index 0 puts the preview beneath the other children of camera_frame.
        layout.addView(surfaceView, 0);
                
        initCamera(true);

    }
    
    @Override
    protected synchronized void loadFilters() {
    	
    	if(filtersEnabled){
    		this.filters = FilterRegistry.getFilters();
    		
    		if(this.filters != null){
    			// The list is read here, but the UI update it leads to runs on the UI thread
    			// through FilterLoadRunnable.
    			this.runOnUiThread(new FilterLoadRunnable(this));
    		}
    	}
    }
    
    @Override
    protected String getFilterName(int index){
    	
    	return filters.get(index).getDisplayName();
    }
    
    /**
     * Uses the shared cameraState, so it can run before any capture screen exists. It does nothing
     * unless camera_warmup_enabled is on and the device supports the GL camera.
     */
    public static void warmUpCamera(){
    	
    	if(Preferences.getBoolean("camera_warmup_enabled", false) && DeviceSupport.isGLCameraSupported()){
	    	Log.d("GLCaptureVideoActivity", "warmup....");
	    	cameraState.warmUp();
	    	
	    	Log.d("GLCaptureVideoActivity", "warmed up!");
    	}
	}
    
    @Override
    public void stopRecording(){
    	// The renderer is detached before the recorder stops, so it no longer refers to a stopped
    	// recorder.
    	if(this.renderer != null){
    		this.renderer.setRecorder(null);
    	}
    	if(this.recorder != null){    		
    		this.recorder.stop();    		
    	}

    	cameraState.recording = false;    

		this.onRecordingStopped();    
    }
    
    @Override
    protected void onOrientationChanged(int from, int to, int diff){

		Log.i("GLCaptureVideoActivity","orientation change to "+to);
		
		// Every oriented view turns by diff except the recording button, which is passed 0.
		for(View v : orientedViews)
		{					
			// Subview to the current camera
			rotateView(v, from, to, (v.getId() == R.id.capture_button_recording)?0:diff);					
		}
        
		// The renderer is resized only once setupPreviewSize has set a preview width.
		if(previewWidth > 0)
		{
			renderer.setSize(previewWidth, previewHeight, to, cameraState.cameraFacing);
		}
		
		updateOrientation(to);
    }
    
    @Override
    protected int getFilterCount(){
    	return filters != null ? filters.size() : 0;
    }
    
    @Override
    protected void releaseRecorder(){
    	if(this.recorder != null){
    		this.recorder.release();
    	}
	}
    
    @Override
    public int getRecorderWidth(){
    	return this.recorder.getWidth();
    }    
    
    @Override
    public int getRecorderHeight(){
    	return this.recorder.getHeight();
    }
    
    @Override
    public boolean isRecorderActive(){
    	return this.recorder.isActive();
    }
    
    @Override
    public void onRecordingFinished(boolean successfully){
    	
    	Log.d("GLCaptureVideoActivity", "Was recording - So stop...");

        this.stopRecording();

        // The video file is processed only on success; a failed recording goes to
        // onRecordingFailed instead.
        if(successfully){
	        // Process the video file
	        Log.d("GLCaptureVideoActivity", "Video file: " + this.recorder.getVideoFile());
	        
		    processVideo(recorder.getVideoFile(), false);
		    
		    Analytics.track("stop recording", "handset", Build.MODEL, "gl_camera", true);
        } else {
        	Analytics.track("stop recording after failure", "handset", Build.MODEL, "gl_camera", true);
        	onRecordingFailed();
        }
    }
    
    @Override
    public void startRecording(){
    	
    	Analytics.track("start recording", "handset", Build.MODEL, "orientation", orientation, "width", previewWidth, "height", previewHeight, "gl_camera", true);
    	
    	if(this.recorder != null){
    		this.recorder.release();
    	}
    	
	    // At 0 or 180 degrees the preview's width and height are swapped for the recorder; for
	    // example, a 1280x704 preview at 0 gives setup(704, 1280).
	    recorder = new VideoRecorder();
	    
	    // Invert the width/height if needed
	    if(orientation == 0 || orientation == 180)
	    {
	    	recorder.setup(previewHeight, previewWidth);
	    }
	    else
	    {
	    	recorder.setup(previewWidth, previewHeight);
	    }

	    // The renderer gets the recorder before it starts, and the recording flag and
	    // notifications follow the start.
	    renderer.setRecorder(recorder);
	    recorder.start();	    
	    cameraState.recording = true;	    
	    
	    cameraState.notifyRecordingStarted();
        onRecordingStarted();
        
	    Analytics.track("start recoding success", "handset", Build.MODEL, "gl_camera", true);
    }
    
    @Override
    public void switchFilter(boolean next){
    	// Together with the next check, this returns whenever recording is on or no filters are
    	// loaded.
    	if(!cameraState.recording && (filters == null || filters.size() <= 0)){
    		// No filters to switch to
    		return;
    	} 
    	
    	if(cameraState.recording)
    	{
    		// Don't allow switching filters during recording
    		return;
    	}
    		
    	
    	// Interpret actions relative to the screen the user is facing
    	if(this.orientation == 180 || this.orientation == 270)
    	{
    		// At 180 or 270 degrees the swipe direction is reversed so it matches the screen the
    		// user faces.
    		next = !next;
    	}
    	
    	// The index may leave the list's range here; normalizeFilterIndex is relied on to bring it
    	// back before the key lookup.
    	filterIndex += (next) ? +1 : -1;
    	
    	this.normalizeFilterIndex();
    	if(this.filters.size() > 0){
	    	this.onFilterChanged();
	    	this.renderer.changeFilter(getCurrentFilterName());
    	}
    }
    
    @Override
    public String getCurrentFilterName(){
    	// Null when no filters are loaded.
    	return this.filters != null && this.filters.size() > 0 ? this.filters.get(this.filterIndex).getKey() : null;
	}

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void resetPreview(){
    	
    	// Recompute the preview size and texture, then apply the current filter again
    	if(this.camera != null){
    		
    		// The size is set up first because setupSurfaceTexture starts the preview, and the
    		// index is normalized before the filter key is read.
    		this.setupPreviewSize();
    	    this.setupSurfaceTexture();
    	    this.normalizeFilterIndex();
    	    
    	    if(this.filters != null && this.filters.size() > 0){
    	    	this.renderer.changeFilter(this.getCurrentFilterName());
	    	} else {
	    		// With no filters the renderer falls back to FilterRegistry.defaultFilterKey.
	    		this.renderer.changeFilter(FilterRegistry.defaultFilterKey);
	    	}
    	}
    }
    
    /**
     * Binds the renderer's SurfaceTexture to the camera. On the first call, or when the same
     * texture comes back, it sets the preview texture and starts the preview; a different texture
     * calls restartPreview instead. An IOException finishes the activity, and filters are still
     * loaded in every case.
     */
    final void setupSurfaceTexture()
    {    	
	    try
	    {
	    	
	    	if(camera != null)
	    	{     
	    		SurfaceTexture st = renderer.getSurfaceTexture(surfaceView);
	    		
			    if(surfaceTexture == null)
			    {			    	
					
			    	surfaceTexture = st;
					Log.d("GLCaptureVideoActivity","setupSurfaceTexture: "+surfaceTexture);
					// Autofocus is cancelled before the preview texture is set.
					camera.cancelAutoFocus();					
					camera.setPreviewTexture(surfaceTexture);
					this.previewTextureSet = true;			    	
			    	
			    	// Start the preview
					this.startPreview(false, false);
			    }
			    else if(st != surfaceTexture)
			    {	
			    	Log.d("GLCaptureVideoActivity","Got a new SurfaceTexture but was already set - So restart the preview");		    	
			    	
			    	// Restart the preview
			    	this.restartPreview();		
			    }	
			    else
			    {	
			    	Log.d("GLCaptureVideoActivity","Got a new SurfaceTexture but was already set and it's the same - Just set it again");		    	
			    	camera.cancelAutoFocus();					
					camera.setPreviewTexture(surfaceTexture);
					this.previewTextureSet = true;			    	
			    	
			    	// Start the preview
					this.startPreview(false, false);
			    }
	    	} 
	    	
	    } 
    	catch (IOException e) 
    	{
	        e.printStackTrace();
	        Analytics.track("failed to set camera preview texture");
	        finish();
	    }    
	    
    	loadFilters();
    }
    
    /**
     * Reads the camera's preview size, trims it to a multiple of 64, and sizes the GLSurfaceView
     * to cover the screen.
     */
    private void setupPreviewSize(){
    	Camera.Size si = camera.getParameters().getPreviewSize();
	    
	    previewHeight = si.height;
	    previewWidth = si.width;
	    
	    // Width and height drop together until the side chosen by orientation is a multiple of 64:
	    // width at 90 or 270, height otherwise. Example at 90: 1300x740 drops by 20 to 1280x720.
	    Log.d("GLCaptureVideoActivity", "setupPreviewSize - resolution retrieved: "+previewWidth + "x" + previewHeight);
	    // Make sure it's a multiple of 64
	    if(orientation == 90 || orientation == 270)
	    {
		    while(previewWidth % 64 != 0)
		    {
		    	previewWidth--;
		    	previewHeight--;
		    }
	    }
	    else
	    {
		    while(previewHeight % 64 != 0)
		    {
		    	previewWidth--;
		    	previewHeight--;
		    }
	    }


	    renderer.setSize(previewWidth, previewHeight, orientation, cameraState.cameraFacing);	    
	    // Scale to fill the screen
	    float scrw = screenWidth;
	    float scrh = screenHeight;
	    
//  	  /!\ Height and width are inverted!!!!
	    // Set size as a scale to remove the black bars top bottom
		float sw = scrw / previewWidth;
		// The view's width uses previewHeight and its height previewWidth. Example: a 720x1280
		// screen with a 1280x704 preview gives sw 0.5625 and sh about 1.818. The factor 1.818
		// makes the view about 1280x2327.
		float sh = scrh / previewHeight;
		float factor = Math.max(sw, sh);

		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)surfaceView.getLayoutParams();
		
		params.width  = (int)(previewHeight * factor);
		params.height = (int)(previewWidth * factor);

	    // Screen to pixel 
		float ratio_scr  = scrw/scrh;
		float ratio_prev = ((float)previewWidth)/previewHeight;
	    // When the screen ratio is wider than the preview ratio, the smaller factor is used, so
	    // the view fits inside the screen instead of covering it.
	    if(ratio_scr > ratio_prev)
	    {
	    	// Use the smaller factor
	    	float minFactor = Math.min(sw, sh);
	    	params.width  = (int)(previewHeight * minFactor);
			params.height = (int)(previewWidth * minFactor);
	    }
		   
	    	    
	    Log.d("GLCaptureVideoActivity","screen("+scrw+"x"+scrh+") | Scale: "+(scrw/scrh)+" | "+( ((float)si.width) / si.height));
	    Log.d("GLCaptureVideoActivity","Set cameraView after scale: "+params.width+"x"+params.height);
	    
        // Centering splits any overflow evenly on both sides.
        params.gravity = Gravity.CENTER;
        
        surfaceView.setLayoutParams(params);
        surfaceView.destroyDrawingCache();
    }
    
    
    @Override
    protected void onDestroy() {
    	Log.d("GLCaptureVideoActivity", "onDestroy()");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
      
        // The camera is released before the base class tears down.
        releaseCamera();
        
        super.onDestroy();   
        // Asks the VM to run pending finalizers after teardown.
        System.runFinalization();
    }
    
    @Override
    public int getRecorderFrameCount(){
    	// Relies on a recorder created by startRecording.
    	return this.recorder.getFrameCount();
    }
    
}
