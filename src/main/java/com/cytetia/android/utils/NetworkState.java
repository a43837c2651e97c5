/*
 * Reports whether a network is connected, asking ConnectivityManager afresh on each call.
 */
package com.cytetia.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cytetia.android.CytetiaApp;

public class NetworkState {

    /**
     * Whether a network is connected now.
     */
    public static boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager) CytetiaApp.getAppContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null info, which counts as not connected.
        return info != null && info.isConnected();
    }
}
