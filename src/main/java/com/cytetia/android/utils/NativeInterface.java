package com.cytetia.android.utils;

import android.support.v4.app.FragmentActivity;

import com.cytetia.android.ui.fragment.SCWebViewFragment;

/**
 * The object the app's own web pages reach as "ScAndroidApp". The pages' calls into it are not
 * known from this code, so it offers none yet; it holds the screen and the web view's fragment for
 * them.
 */
public class NativeInterface {
    final FragmentActivity activity;
    final SCWebViewFragment fragment;

    public NativeInterface(FragmentActivity activity, SCWebViewFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }
}
