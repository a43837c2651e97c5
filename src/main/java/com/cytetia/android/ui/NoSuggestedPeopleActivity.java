/*
 * Shows the screen for having no suggested people and logs a page view when created. Clicks are
 * handled only for the done button, which finishes this activity and then opens the all-videos
 * screen through UIUtils.goAllVideosAfterLogin.
 */
package com.cytetia.android.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.R;
import com.cytetia.android.util.UIUtils;

public class NoSuggestedPeopleActivity extends CytetiaActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        tracker.trackPageView("/suggested_people/none");
        Log.d("GA", "page: /suggested_people/none");
        setContentView(R.layout.activity_no_suggested_people);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.done:
                finish();
                UIUtils.goAllVideosAfterLogin(this);
                break;
        }
    }
}
