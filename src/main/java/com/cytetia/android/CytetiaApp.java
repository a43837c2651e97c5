/*
 * Sets up process-wide state when the app starts and exposes it through static accessors. The
 * superclass onCreate runs first, then the application context and version name are cached in
 * static fields, helpers are initialized, a launch event is reported, and one receiver is
 * registered for the login and logout local broadcasts. getAppContext, getVersionName and the
 * activity launchers read those static fields, so they return null or fail until onCreate has run.
 */
package com.cytetia.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cytetia.android.ui.activity.LaunchActivity;
import com.cytetia.android.utils.UserSession;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.Metrics;
import com.cytetia.android.utils.ActivityHelper;
import com.cytetia.android.utils.Preferences;

/**
 * The application: CytetiaApplication's work (crash reports, analytics) runs first, then the newer
 * helpers are set up.
 */
public class CytetiaApp extends CytetiaApplication {
    private static Context appContext;
    private static String versionCodeText;
    private static String versionName;
    /**
     * Built with a reference to this app; it is registered for both actions in onCreate.
     */
    private BroadcastReceiver authStateReceiver = new AuthStateReceiver(this);

    @Override
    public void onCreate() {
        super.onCreate();
        // This must come before anything that uses getAppContext or startActivityWithFlags, which
        // read this static field.
        appContext = getApplicationContext();
        loadVersionInfo();

        Metrics.mark("launch");
        LocalizedStrings.load();

        UserSession.init();
        Preferences.init();
        ActivityHelper.init();

        // Integer division drops the last digit, so 57 becomes 5 and then 50.
        int freeMemory = (Metrics.getFreeMemory() / 10) * 10; // round down to a multiple of 10
        Analytics.track("app launched", "free_memory", freeMemory);

        // register broadcast receiver for log in/out
        LocalBroadcastManager.getInstance(this).registerReceiver(authStateReceiver, new IntentFilter("cytetia.user.login"));
        // The same receiver instance is registered again under a second filter, so it gets both
        // actions.
        LocalBroadcastManager.getInstance(this).registerReceiver(authStateReceiver, new IntentFilter("cytetia.user.logout"));
    }

    public static void launchMainActivity() {
        Log.i("CytetiaApp", "launchMainActivity");
        final Intent newIntent = new Intent(getAppContext(), LaunchActivity.class);
        startActivityWithFlags(newIntent);
    }

    public static void startActivityWithFlags(Intent intent) {
        // setFlags replaces any flags the caller put on the intent. NEW_TASK is needed when
        // starting from the application context rather than an activity, and CLEAR_TASK with it
        // clears the existing task first.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(intent);
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static String getVersionName() {
        return versionName;
    }

    /**
     * If the package lookup throws, versionName stays null.
     */
    private void loadVersionInfo() {
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            versionCodeText = Integer.toString(info.versionCode);
            versionName = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // version info stays unset
        }
    }
}
