/*
 * Sign-in form for an external service. The service id and the title message come from intent
 * extras, and the explanation text depends on the service. On ok, the login, the password and the
 * stored auth token go to Api.serviceDoLogin. Api.serviceIsLoggedIn then decides the outcome:
 * success shows a toast and finishes, failure shows a toast and puts focus back on the login
 * field. Both Api calls are made directly in the click handler, with the progress bar shown around
 * them.
 */
package com.cytetia.android.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetia.android.CytetiaIntent;
import com.cytetia.android.R;
import com.cytetia.android.api.Api;
import com.cytetia.android.api.ApiException;
import com.cytetia.android.util.Prefs;
import com.cytetia.android.util.UIUtils;

public class ServiceLoginActivity extends CytetiaActivity implements View.OnClickListener
{
    TextView mLoginView;
    TextView mPasswordView;
    ProgressBar mProgressView;
    /**
     * Both statics are set again from the intent in every onCreate.
     */
    static String mMessage;
    static int mService;
    
    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        
        // SERVICE_FACEBOOK is used when the intent has no login_service extra.
        mService = getIntent().getIntExtra("login_service", CytetiaIntent.SERVICE_FACEBOOK);
        mMessage = getIntent().getStringExtra("login_message");
        
        setContentView(R.layout.activity_service_login);
        
        TextView titleView = (TextView)findViewById(R.id.titlebar_title);
        titleView.setText(mMessage);
        TextView login_expl = (TextView)findViewById(R.id.login_explanation);
        // Only SERVICE_TWITTER gets its own explanation; every other service shares the account
        // text.
        login_expl.setText(
                getResources().getString((mService == CytetiaIntent.SERVICE_TWITTER) ? 
                        R.string.service_login_twitter_explanation : 
                        R.string.service_login_account_explanation));
        
        mLoginView = (TextView)findViewById(R.id.login);
        mPasswordView = (TextView)findViewById(R.id.password);
        
        mProgressView = (ProgressBar)findViewById(R.id.title_loading);
    }
    
    @Override
    protected void onResume() 
    {
        super.onResume();
        // Brings up the keyboard on the login field on every resume, not just the first.
        UIUtils.showSoftKeyboard(ServiceLoginActivity.this, mLoginView);
    }

    @Override
    public void onClick(View v)
    {
        final int which = v.getId();
        switch (which)
        {
        case R.id.ok:
            {
                mProgressView.setVisibility(View.VISIBLE);

                final String auth_token = Prefs.getAuthToken(this);
                // try to log in
                final String login = mLoginView.getText().toString();
                final String password = mPasswordView.getText().toString();
                
                try {
                    // The outcome is decided by the serviceIsLoggedIn check below, not by whether
                    // this call throws. After the network-problem toast that check still runs.
                    Api.serviceDoLogin(auth_token, mService, login, password);
                } catch(ApiException e) {
                } catch (IllegalStateException e) {
                    Toast toast = Toast.makeText(ServiceLoginActivity.this, R.string.service_login_network_problem, Toast.LENGTH_LONG);
                    // Raises the toast so the soft keyboard does not cover it.
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -45); // adjust for "keyboard"
                    toast.show();
                }
                
                if (Api.serviceIsLoggedIn(auth_token, mService))
                {
                    Toast toast = Toast.makeText(ServiceLoginActivity.this, R.string.service_login_succeeded, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -45); // adjust for "keyboard"
                    toast.show();
                    // The screen closes only when the service reports a signed-in state.
                    finish();
                }
                else
                {
                    Toast toast = Toast.makeText(ServiceLoginActivity.this, R.string.service_login_failed, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, -45); // adjust for "keyboard"
                    toast.show();
                    
                    // On failure the typed values stay and focus returns to the login field for
                    // another try.
                    mLoginView.requestFocus();
                }
                // Runs after both outcomes, including after finish on success.
                mProgressView.setVisibility(View.INVISIBLE);
            }
            break;
        default:
        }
    }
}
