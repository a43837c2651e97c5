package com.cytetia.android.utils;

import android.view.animation.AlphaAnimation;

public class Animations {

    /**
     * A fade from one alpha to another over durationMs, keeping the end alpha.
     */
    public static AlphaAnimation createAlphaAnimation(float from, float to, int durationMs) {
        final AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(durationMs);
        animation.setFillAfter(true);
        return animation;
    }
}
