/*
 * Base activity for the app's screens. Each resume runs the unreleased-video and beta-version
 * checks through their util classes. The four IActionBar click handlers pass navigation to
 * UIUtils: logo goes home, camera to broadcast, people to following, movies to all videos. A
 * subclass that overrides onResume must call super, or these checks stop running.
 */
package com.cytetia.android.ui;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.cytetia.android.util.BetaVersionsUtils;
import com.cytetia.android.util.UIUtils;
import com.cytetia.android.util.UnreleasedVideoUtils;

public abstract class CytetiaActivity
        extends FragmentActivity
        implements IActionBar {

    @Override
    protected void onResume() {
        super.onResume();
        checkUnreleasedVideos(this);
        checkBetaVersions(this);
    }

    /**
     * Sends an intent to upload unreleased videos.
     * @param context Context.
     */
    protected void checkUnreleasedVideos(Context context) {
        UnreleasedVideoUtils.checkUnreleasedVideos(context);
    }

    /**
     * Checks for beta versions.
     * @param context Context.
     */
    protected void checkBetaVersions(Context context) {
        BetaVersionsUtils.checkBetaVersions(context);
    }

    @Override
    public void onLogoClick(View v) {
        UIUtils.goHome(this);
    }

    @Override
    public void onCameraClick(View v) {
        UIUtils.goBroadcast(this);
    }

    @Override
    public void onPeopleClick(View v) {
        UIUtils.goFollowing(this);
    }

    @Override
    public void onMoviesClick(View v) {
        UIUtils.goAllVideos(this);
    }

}
