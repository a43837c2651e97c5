/*
 * Receives an opened link and passes it on. Without a login or token it opens LaunchActivity and
 * drops the link; with a running MainActivity it routes the link at once through UrlRouter;
 * otherwise it starts MainActivity with the link in the sc_url_to_handle extra. It always finishes
 * itself, so it never stays on screen.
 */
package com.cytetia.android.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cytetia.android.utils.UserSession;
import com.cytetia.android.utils.UrlRouter;

public class URLHandleActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("URLHandleActivity", "Launch URLHandleActivity...");
        Intent realIntent = null;
        if (!UserSession.isLoggedIn() || UserSession.getToken()==null) {
            realIntent = new Intent(this, LaunchActivity.class);
        } else {
            String urlToHandle = getIntent().getData().toString();
            
            Log.i("URLHandleActivity", "Using url: "+urlToHandle);
            if (MainActivity.currentInstance == null) {
                realIntent = new Intent(this, MainActivity.class);
                realIntent.putExtra("sc_url_to_handle", urlToHandle);
            } else {
                UrlRouter.route(urlToHandle, this);
            }
        }
        if (realIntent != null) {
            startActivity(realIntent);
        }
        finish();
    }
}
