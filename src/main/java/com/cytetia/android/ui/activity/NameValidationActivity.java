/*
 * Makes the current user confirm a display name before entering the app. The field starts with the
 * user's current name. A trimmed name longer than three characters is split into first and last
 * name and sent with UserApi.update, and the device owner's email may be sent as well. The user's
 * needs-validation mark is then cleared, and the app relaunches through
 * CytetiaApp.launchMainActivity. Back is swallowed, so the only other way out is
 * alreadyHaveAnAccount, which logs out and clears the session.
 */
package com.cytetia.android.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.cytetia.android.R;
import com.cytetia.android.CytetiaApp;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.api.UserApi;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.OwnerInfo;
import com.cytetia.android.utils.UserSession;
import com.loopj.android.http.RequestParams;

public class NameValidationActivity extends Activity {

    /**
     * The name shown at start, used only to report whether the user changed it.
     */
    private String originalName = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_name_validation );

        Analytics.track("name validation show activity");

        // Translations
        ((TextView) findViewById( R.id.welcome_to_cytetia )).setText( LocalizedStrings.get( "Welcome to Cytetia!", "Name validation screen" ) );
        ((TextView) findViewById( R.id.fill_name )).setText( LocalizedStrings.get( "Please, validate your name to get started:", "Name validation screen" ) );
        ((Button) findViewById( R.id.already_have_account )).setText( LocalizedStrings.get( "Already have an account?", "Name validation screen" ) );
        ((Button) findViewById( R.id.continue_button )).setText( LocalizedStrings.get( "Continue", "Name validation screen" ) );

        final EditText et = ((EditText) findViewById( R.id.name ));

        ScrollView scrollView = ((ScrollView) findViewById( R.id.scrollViewContainer ));
        // Lets the scroll view take focus ahead of its children, so initial focus can land on the
        // container instead of the name field.
        scrollView.setDescendantFocusability( ViewGroup.FOCUS_BEFORE_DESCENDANTS );
        scrollView.setFocusable( true );
        scrollView.setFocusableInTouchMode( true );

        et.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                // Posted so it runs after the focus change is processed. hasFocus is not checked,
                // so the keyboard is requested on both gaining and losing focus.
                et.post( new Runnable() {
                    public void run()
                    {
                        InputMethodManager lManager = (InputMethodManager) NameValidationActivity.this.getSystemService(
                                Context.INPUT_METHOD_SERVICE );
                        lManager.showSoftInput( et, InputMethodManager.SHOW_IMPLICIT );
                    }
                } );
            }
        } );

        et.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    NameValidationActivity.this.nameEntered( null );
                }
                return true;
            }
        } );

        // Requires UserSession to hold a current user. The name read here is later compared in
        // nameEntered.
        originalName = UserSession.getCurrentUser().getName();
        et.setText( originalName );
        et.setText( originalName );
        // Puts the cursor after the prefilled name.
        et.setSelection( et.getText().length() );

        MainLoginActivity.prepareActivity( this );
    }

    public void nameEntered( View view  ) {
        String name = ((EditText) findViewById( R.id.name )).getText().toString().trim();

        // Counts characters after trimming, spaces inside included. "Ann" (3) is rejected and
        // "Anna" (4) is accepted.
        if ( name.length() > 3 ) {

            // Requires originalName to be non-null, since equals is called on it.
            Analytics.trackWithProperty("name validation name valid", "name_changed", Boolean.valueOf(!originalName.equals( name )) );
            submitName( name );

        } else {

            Analytics.track("name validation name not valid");

            Toast.makeText( NameValidationActivity.this, LocalizedStrings.get( "Please enter a valid name", "Name validation screen" ), Toast.LENGTH_LONG ).show();
        }
    }

    private void submitName( String name ) {

        // Splits at the first space only, so "Mary Ann Lee" gives first name Mary and last name
        // "Ann Lee". A single word sends an empty last name.
        String[] nameParts = name.split(" ", 2);

        RequestParams params = new RequestParams();
        params.put("user[first_name]", nameParts[0].trim());
        if ( nameParts.length > 1 ) {
            params.put("user[last_name]", nameParts[1].trim());
        } else {
            params.put("user[last_name]", "");
        }
        UserApi.update( params );

        try {
            OwnerInfo ownerAccount = new OwnerInfo( CytetiaApp.getAppContext() );
            // The owner email is sent only when longer than four characters, as a separate update.
            // Any exception here is printed and the name flow continues.
            if ( ownerAccount.email != null && ownerAccount.email.length() > 4 ) {
                RequestParams p = new RequestParams();
                p.put( "user[email]", ownerAccount.email );

                Analytics.track("name validation update email");

                UserApi.update( p );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // Set regardless of any outcome of the update calls.
        UserSession.getCurrentUser().setNeedsValidation( false );
        CytetiaApp.launchMainActivity();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Not passed to super, so Back never closes this screen.
        Analytics.track("name validation prevent back button");
    }

    public void alreadyHaveAnAccount( View view  ) {
        Analytics.track("cancel auto account creation");

        // Logs out and then clears the local session before closing the screen.
        AccountApi.logout();
        UserSession.clear();

        finish();
    }

}
