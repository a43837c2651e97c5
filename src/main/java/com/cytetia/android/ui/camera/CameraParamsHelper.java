package com.cytetia.android.ui.camera;

import android.hardware.Camera;
import android.util.Log;

import com.cytetia.android.utils.Analytics;

/**
 * Camera parameters as the capture screens set them.
 */
public class CameraParamsHelper {

    /**
     * Some cameras refuse a set of parameters as a whole (setParameters throws, for an effect the
     * camera listed but cannot apply); the camera then keeps its earlier ones.
     */
    public static void setParameters(Camera camera, Camera.Parameters params) {
        try {
            camera.setParameters(params);
        } catch (RuntimeException e) {
            Log.e("CameraParamsHelper", "camera refused parameters: " + e);
            Analytics.track("camera refused parameters", "effect", params.getColorEffect());
        }
    }
}
