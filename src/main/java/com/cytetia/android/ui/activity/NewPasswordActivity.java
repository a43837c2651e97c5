/*
 * Requests a password reset for an entered email address. send is reached from the done key, the
 * check menu item or a view callback. It ignores empty input and calls made while a request is
 * outstanding, then shows the spinner and calls AccountApi.retrievePassword. resetReceiver handles
 * both the ok and failed broadcasts the same way: it hides the spinner and clears sendInProgress,
 * and the screen stays open.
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
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.utils.LocalizedStrings;

public class NewPasswordActivity extends SherlockActivity {

    /**
     * Set by send to block repeat sends until resetReceiver gets the answer.
     */
    boolean sendInProgress = false;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_new_password );

        // One receiver serves both outcomes and is unregistered once in onDestroy.
        LocalBroadcastManager.getInstance( this ).registerReceiver( resetReceiver, new IntentFilter( "cytetia.api.retrieve_password_ok" ) );
        LocalBroadcastManager.getInstance( this ).registerReceiver( resetReceiver, new IntentFilter( "cytetia.api.retrieve_password_failed" ) );

        ((EditText) findViewById( R.id.email )).setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                // Only the done action sends, but every action is consumed by returning true.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NewPasswordActivity.this.send( null );
                }
                return true;
            }
        } );

        // Translations
        getSupportActionBar().setTitle( LocalizedStrings.get( "New Password", "New Password screen title" ) );
        ((TextView) findViewById( R.id.caption )).setText( LocalizedStrings.get( "Enter your email address", "New Password screen" ) );
    }

    @Override public boolean onCreateOptionsMenu( Menu menu ) {
        getSupportMenuInflater().inflate( R.menu.check_menu, menu );
        return super.onCreateOptionsMenu( menu );
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( resetReceiver );
        super.onDestroy();
    }

    public boolean checkClicked( MenuItem item ) {
        send( null );
        return true;
    }

    public void send( View view  ) {
        if ( sendInProgress ) return;

        String email = ((EditText) findViewById( R.id.email )).getText().toString();
        // Compares against the exact empty string; input is not trimmed, so spaces alone pass.
        if (email.equals( "" )) return;

        sendInProgress = true;
        findViewById( R.id.loading_spinner_container ).setVisibility( View.VISIBLE );
        AccountApi.retrievePassword( email );
    }

    private BroadcastReceiver resetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Runs for success and failure alike, which re-enables send either way.
            findViewById( R.id.loading_spinner_container ).setVisibility( View.GONE );
            sendInProgress = false;
        }
    };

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
