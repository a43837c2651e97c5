package com.cytetia.android.utils;

import android.content.pm.PackageManager;
import android.provider.Settings;

import com.cytetia.android.CytetiaApp;
import com.cytetia.android.ui.CameraActivity;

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
     * The screen that records a video: the main version's camera screen.
     */
    public static Class<?> getCaptureActivityClass() {
        return CameraActivity.class;
    }
}
