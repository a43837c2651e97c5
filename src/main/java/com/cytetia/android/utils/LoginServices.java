package com.cytetia.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.cytetia.android.ui.activity.FacebookLoginActivity;

/**
 * The services one can sign in with instead of an email and password: Facebook.
 */
public class LoginServices {

    /**
     * Adds a button per service to the container; a tap opens that service's login. from says
     * which screen the buttons are on, for analytics.
     */
    public static void addButtons(ViewGroup container, final Activity activity, final String from) {
        final Button facebook = new Button(activity);
        facebook.setText(LocalizedStrings.get("Sign in with Facebook", "Login services button"));
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.track("tap service login", "service", "facebook", "from", from);
                activity.startActivity(new Intent(activity, FacebookLoginActivity.class));
            }
        });
        container.addView(facebook);
    }
}
