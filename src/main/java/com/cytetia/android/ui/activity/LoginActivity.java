/*
 * Handles email and password sign-in. onCreate builds the layout, fills the logins container
 * through LoginServices and sets the localized labels. It also registers loginReceiver for the
 * login-failed and user-login broadcasts. The keyboard done key, the check menu item and the login
 * view callback all end in login. login reads both fields, sets loginInProgress, shows the spinner
 * and calls AccountApi.login. The outcome arrives only as one of those broadcasts, and
 * loginReceiver then clears the flag and hides the spinner.
 */
package com.cytetia.android.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.LoginServices;

public class LoginActivity extends BaseActivity {

    /**
     * Blocks repeat submissions. login sets it, and only loginReceiver clears it, so it stays true
     * until one of the two registered broadcasts arrives.
     */
    boolean loginInProgress = false;

    private ViewGroup loginsContainer;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Analytics.start();

        setContentView( R.layout.activity_login );

        // Both actions share one receiver object, so the single unregisterReceiver call in
        // onDestroy removes it for both filters.
        LocalBroadcastManager.getInstance( this ).registerReceiver( loginReceiver, new IntentFilter( "cytetia.session.login_failed" ) );
        LocalBroadcastManager.getInstance( this ).registerReceiver( loginReceiver, new IntentFilter( "cytetia.user.login" ) );

        loginsContainer = (ViewGroup)findViewById( R.id.logins );
        LoginServices.addButtons( loginsContainer, this, "login" );

        Analytics.track("show login screen");

        ((EditText) findViewById( R.id.password )).setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // Only the done action submits, but returning true for every action consumes all
                // of them.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    LoginActivity.this.login( null );
                }
                return true;
            }
        } );

        // Translations
        getSupportActionBar().setTitle( LocalizedStrings.get( "Sign In", "Login screen title" ) );
        ((TextView) findViewById( R.id.or )).setText( LocalizedStrings.get( "OR", "Login screen" ) );
        ((EditText) findViewById( R.id.email )).setHint( LocalizedStrings.get( "Email", "Login screen" ) );
        ((EditText) findViewById( R.id.password )).setHint( LocalizedStrings.get( "Password", "Login screen" ) );
        ((TextView) findViewById( R.id.forgot_password )).setText( LocalizedStrings.get( "Forgot your password?", "Login screen" ) );
    }

    @Override public boolean onCreateOptionsMenu( Menu menu ) {
        getSupportMenuInflater().inflate( R.menu.check_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    /**
     * Menu entry for the check item; it takes the same path as the done key and always reports the
     * item as handled.
     */
    public boolean checkClicked( MenuItem item ) {
        login( null );
        return true;
    }

    public void login( View view  ) {
        // A second tap while a request is outstanding is dropped here.
        if ( loginInProgress ) return;

        String email = ((EditText) findViewById( R.id.email )).getText().toString();
        String password = ((EditText) findViewById( R.id.password )).getText().toString();
        // Both fields must be non-empty; input is not trimmed, so a field of spaces passes this
        // check.
        if (email.equals( "" ) || password.equals( "" )) return;

        // The flag and the spinner stay on until loginReceiver runs.
        loginInProgress = true;
        findViewById( R.id.loading_spinner_container ).setVisibility( View.VISIBLE );
        AccountApi.login( email, password );
    }

    public void retreivePassword( View view  ) {
        Intent intent = new Intent( this, NewPasswordActivity.class );
        startActivity( intent );
    }

    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Runs for failure and success alike and only resets the busy state.
            loginInProgress = false;
            findViewById( R.id.loading_spinner_container ).setVisibility( View.GONE );
        }
    };

    @Override
    protected void onDestroy() {
        // Pairs with the two registrations in onCreate.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( loginReceiver );
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so analytics sees each visible period of this
        // screen.
        EasyTracker.getInstance().activityStart( this );
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop( this );
    }
}
