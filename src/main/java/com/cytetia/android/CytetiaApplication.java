package com.cytetia.android;

import android.app.Application;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.cytetia.android.service.ProgressMirrorReceiver;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.nullwire.trace.ExceptionHandler;

public class CytetiaApplication extends Application {
    private static final String STACKTRACE_URL = "https://errors.app.example/api/error/android/";
    private static final String GA_UA = "UA-XXXXXXXX-X";
    private static final int GA_INTERVAL = 20;

    GoogleAnalyticsTracker tracker;

    private static String mAppVersionName;
    private static String mAppVersionCode;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered first so that failures later in onCreate are also reported.
        ExceptionHandler.register(this, STACKTRACE_URL);

        tracker = GoogleAnalyticsTracker.getInstance();
        // Events are queued and sent on the given interval; dispatch() sends whatever is queued
        // straight away.
        tracker.start(GA_UA, GA_INTERVAL, this);

        tracker.trackEvent("app", "launch", null, 1);

        tracker.dispatch();
        Log.d("GA", "event: app/launch");

        rememberAppVersions();

        // One mirror for the whole process, so the last upload progress outlives the uploader and
        // is replayed to the post-record screens when they ask with UPLOAD_PROGRESS_CACHED.
        IntentFilter filter = new IntentFilter("com.cytetia.android.intent.action.UPLOAD_PROGRESS");
        filter.addAction("com.cytetia.android.intent.action.UPLOAD_PROGRESS_CACHED");
        registerReceiver(new ProgressMirrorReceiver(), filter);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Sends queued events now, in case the process is killed under memory pressure.
        tracker.dispatch();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        tracker.dispatch();
        tracker.stop();
    }

    /**
     * Null before onCreate has run, or if the package lookup failed.
     */
    public static String getAppVersionCode() {
        return mAppVersionCode;
    }

    public static String getAppVersionName() {
        return mAppVersionName;
    }
    
    private void rememberAppVersions() {
        try {
            PackageInfo pi;
            PackageManager pm = getPackageManager();
            pi = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            // versionCode is stored as a string; for example 42 becomes "42".
            mAppVersionCode = Integer.toString(pi.versionCode);
            mAppVersionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            /* This should never happen. The app should not exist unless it is installed, and you
             * can't install an app you don't have! */
        }
    }
}
