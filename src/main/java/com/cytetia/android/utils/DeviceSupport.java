package com.cytetia.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.ui.activity.CaptureVideoActivity;
import com.cytetia.android.ui.activity.GLCaptureVideoActivity;
import com.cytetia.android.util.VersionedFileUtils;

import java.io.File;

/**
 * What this device can do.
 */
public class DeviceSupport {

    /**
     * Recording needs a camera.
     */
    public static boolean isCaptureSupported() {
        return CytetiaApp.getAppContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * The device's id (Android's ANDROID_ID).
     */
    public static String getUdid() {
        return Settings.Secure.getString(CytetiaApp.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The screen that records a video: the GL camera where it works, else the platform camera's.
     */
    public static Class<?> getCaptureActivityClass() {
        return isGLCameraSupported() ? GLCaptureVideoActivity.class : CaptureVideoActivity.class;
    }

    /**
     * The GL camera draws with OpenGL ES 2.0 and records through MediaRecorder's input surface
     * (Android 5); a device where it failed once (disableGLCamera) keeps the platform camera.
     */
    public static boolean isGLCameraSupported() {
        return Build.VERSION.SDK_INT >= 21 && supportsVintageFilters()
                && !prefs().getBoolean("gl_camera_failed", false);
    }

    /**
     * The GL camera does not work here: it is not chosen again.
     */
    public static void disableGLCamera() {
        prefs().edit().putBoolean("gl_camera_failed", true).commit();
    }

    private static SharedPreferences prefs() {
        return CytetiaApp.getAppContext().getSharedPreferences("com.cytetia.android.device_support",
                Context.MODE_PRIVATE);
    }

    /**
     * Where takes are recorded: the main version's video directory.
     */
    public static File getMediaDirectory() {
        final File dir = VersionedFileUtils.getInstance().getVideoDirectory(CytetiaApp.getAppContext());
        dir.mkdirs();
        return dir;
    }

    /**
     * Whether the back camera is mounted upside down: its picture is turned 270 degrees where
     * back cameras turn it 90.
     */
    public static boolean hasFlippedBackCamera() {
        final Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return info.orientation == 270;
            }
        }
        return false;
    }

    /**
     * Whether the device stands in landscape when unturned (some tablets): its cameras then lie
     * a quarter turn from a phone's.
     */
    public static boolean hasShiftedOrientation() {
        final Display display = ((WindowManager) CytetiaApp.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final boolean unturned = display.getRotation() == Surface.ROTATION_0
                || display.getRotation() == Surface.ROTATION_180;
        return unturned == metrics.widthPixels > metrics.heightPixels;
    }

    /**
     * The camera's vintage filters draw with OpenGL ES 2.0.
     */
    public static boolean supportsVintageFilters() {
        final ActivityManager am = (ActivityManager) CytetiaApp.getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    /**
     * Whether the user turned the vintage filters on in the settings (camera_settings.vintage_filters).
     */
    public static boolean isVintageFiltersEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(CytetiaApp.getAppContext())
                .getBoolean("camera_settings.vintage_filters", false);
    }
}
