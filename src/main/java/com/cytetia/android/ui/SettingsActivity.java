/*
 * Settings menu. For each linked external service it shows either the account name reported by the
 * API or a prompt to configure it. Row clicks lead to account settings, about, logout, or a
 * per-service login or disconnect. IdMaps supplies the tables that map services to views, buttons
 * to services, and services to names. Labels are rebuilt from the API whenever the window regains
 * focus, so they catch up after a login screen or the disconnect dialog closes.
 */
package com.cytetia.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.cytetia.android.IdMaps;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;

import java.util.HashMap;

public class SettingsActivity
	extends CytetiaActivity
	implements View.OnClickListener
{
    /**
     * Service id to the TextView showing that service's account state. Filled once in onCreate
     * from IdMaps.mCredentialId, after setContentView so the views exist.
     */
    private HashMap<Integer, TextView> mCredView = new HashMap<Integer, TextView>();

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        /*
         * Google Analytics support
         */
        GoogleAnalyticsTracker.getInstance().trackPageView("/settings");
        Log.d("GA", "page: /settings");
        
        setContentView(R.layout.activity_settings);
        for (int id : IdMaps.mCredentialId.keySet()) {
            mCredView.put(id, (TextView) findViewById(IdMaps.mCredentialId.get(id)));
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain and makes one API lookup per service.
        if (hasFocus) {
            for (int key : mCredView.keySet()) {
                updateCredentialText(key);
            }
        }
    }

    /**
     * A null name from the API means no linked account, so the view shows the configure string in
     * the no-credential color.
     */
    private void updateCredentialText(int service) {
        String cred = Api.serviceGetAccountName(Prefs.getAuthToken(this), service);
        TextView textView = mCredView.get(service);
        if (cred != null) {
            textView.setText(cred);
            textView.setTextColor(getResources().getColor(R.color.text_settings_credential));
        } else {
            textView.setText(R.string.settings_list_configure);
            textView.setTextColor(getResources().getColor(R.color.text_settings_no_credential));
        }
    }

    /**
     * The message names the service through IdMaps.mServiceName. Yes logs the service out through
     * the API, and No only closes the dialog. The label is not changed here; it refreshes on the
     * next focus gain.
     */
    public void logoutDialog(final int service) {
        String message = getResources().getString(
            R.string.settings_disconnect_format,
            getResources().getString(IdMaps.mServiceName.get(service)));
        String yesButton = getResources().getString(android.R.string.yes);
        String noButton = getResources().getString(android.R.string.no);

        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(yesButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Api.serviceDoLogout(Prefs.getAuthToken(SettingsActivity.this.getApplicationContext()),
                                        service);
                }
            })
            .setNegativeButton(noButton, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { }
            })
            .create()
            .show();
    }

	@Override
	public void onClick(View v) {
		int which = v.getId();

		switch(which) {

		// The four service rows share one path: map the button to its service, refresh its label,
		// then offer to disconnect a linked account or open the service login for an unlinked one.
		case R.id.twitter:
		case R.id.posterous:
		case R.id.tumblr:
		case R.id.dropbox: 
            final int service = IdMaps.mButtonService.get(which);
            updateCredentialText(service);
            if (Api.serviceGetAccountName(Prefs.getAuthToken(this), service) != null) {
                logoutDialog(service);
            } else {
                UIUtils.goServiceLogin(this, service);
            }
			break;

		case R.id.account_settings:
			UIUtils.goAccountSettings(this); 
			break;
		
		case R.id.about:
			UIUtils.goAbout(this);
			break;

		// Clears the stored login through Prefs, then opens the login screen.
		case R.id.logout:
			Prefs.logout(this);		
			UIUtils.goLogin(this);
			break;

		default: break;
		}
	}
}
