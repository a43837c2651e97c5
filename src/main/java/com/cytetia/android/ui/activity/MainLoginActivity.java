/*
 * Landing screen shown before sign-in. The sign-in and register buttons stay hidden behind a
 * spinner until both Preferences and LocalizedStrings report loaded. That state is checked once in
 * onCreate and again on each load broadcast. A user-login broadcast instead opens MainActivity and
 * finishes this screen. The referral URI, gated by preference flags, can send visitors to
 * FacebookLoginActivity or show a thumbnail from its vthumb parameter.
 */
package com.cytetia.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.ReferralReceiver;
import com.cytetia.android.ui.widget.FadeInSmartImageView;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.DeviceSupport;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.NetworkState;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.UserSession;
import com.cytetia.android.utils.ShareServices;

public class MainLoginActivity extends Activity {

    /**
     * These flags start from the current load state and are only ever turned true;
     * showLoginOptions needs both of them.
     */
    boolean translationLoaded = false;
    boolean configLoaded = false;
    /**
     * Set from the referral URI in onCreate and read again by emailClicked.
     */
    private boolean fromFacebook = false;
    private String thumbUrl = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_main_login );

        Analytics.track( "show launch_view" );

        // Registered before the load state is read below, so a load that finishes in between still
        // reaches the receiver.
        LocalBroadcastManager.getInstance( this ).registerReceiver( loadReceiver, new IntentFilter( "cytetia.config.loaded" ) );
        LocalBroadcastManager.getInstance( this ).registerReceiver( loadReceiver, new IntentFilter( "cytetia.config.failed_to_load" ) );
        LocalBroadcastManager.getInstance( this ).registerReceiver( loadReceiver, new IntentFilter( "cytetia.user.login" ) );
        LocalBroadcastManager.getInstance( this ).registerReceiver( loadReceiver, new IntentFilter( "cytetia.i18n.failed_to_load" ) );
        LocalBroadcastManager.getInstance( this ).registerReceiver( loadReceiver, new IntentFilter( "cytetia.i18n.loaded" ) );

        // The sign-in link stays invisible and the spinner visible until showLoginOptions passes
        // its check.
        findViewById( R.id.already_an_account_link ).setVisibility( View.INVISIBLE);
        findViewById( R.id.loading_spinner ).setVisibility( View.VISIBLE );
        configLoaded = Preferences.isLoaded();
        translationLoaded = LocalizedStrings.isLoaded();
        Log.d( "MainLoginActivity", "onCreate - _configLoaded: " + configLoaded + " | _translationLoaded: " + translationLoaded );

        String udid = DeviceSupport.getUdid();
        Log.d( "MainLoginActivity", "Udid: " + udid );

        // Returns at once unless both loads are already done; otherwise the receiver calls it
        // later.
        showLoginOptions();
        showNoNetworkAlert();

        MainLoginActivity.prepareActivity( this );

        // Check if the app was opened from FB
        try {
            Uri referralUri = ReferralReceiver.getReferralUri();
            if ( referralUri != null ) {
                // The null check keeps a URI without a service parameter from matching.
                if ( referralUri.getQueryParameter("service") != null && referralUri.getQueryParameter("service").equals("facebook") ) {
                    fromFacebook = true;
                }
                thumbUrl = referralUri.getQueryParameter("vthumb");
            }
        } catch( Exception e ) {
            e.printStackTrace();
        }

        // LAUNCH AUTO FB WHEN COMING FROM FB AND NOT SIGNED IN
        if (fromFacebook && Preferences.getBoolean( "auto_redir_to_fb_signup_on_fb_share", false ) && !UserSession.hasUser()) {
            Analytics.track( "auto redir to fb signup" );
            startActivity( new Intent( this, FacebookLoginActivity.class ) );
        }

        // SHOW THUMB WHEN FEATURE ACTIVE AND NOT SIGNED IN
        if (thumbUrl != null && Preferences.getBoolean( "show_video_thumb_on_landing", false ) && !UserSession.hasUser()) {
            FadeInSmartImageView thumb = (FadeInSmartImageView)findViewById( R.id.vthumb );

            thumb.setImageUrl( thumbUrl );

            findViewById(R.id.vthumb_holder).setVisibility( View.VISIBLE );
        }

        ShareServices.load();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if ( hasFocus ) {
            // One array is reused for both views. getLocationOnScreen overwrites it with x and y,
            // and index 1 holds y.
            int [] location = { 0, 0 };

            findViewById( R.id.sc_logo_landing ).getLocationOnScreen( location );
            int logoY = location[1];

            findViewById( R.id.vthumb ).getLocationOnScreen( location );
            int thumbY = location[1];

            ViewGroup.LayoutParams thumbParams = findViewById( R.id.vthumb ).getLayoutParams();

            // The height is 95% of the vertical gap from the thumbnail's top to the logo's top.
            // For example, a thumbnail at y 200 and a logo at y 1001 give (int)(801 * 0.95) = 760
            // pixels.
            int newThumbHeight = (int) ((logoY - thumbY) * 0.95);
            thumbParams.height = newThumbHeight;
        }
    }

    private void showNoNetworkAlert() {
        // NO NETWORK ALERT
        if (!NetworkState.isConnected()) {
            new AlertDialog.Builder( MainLoginActivity.this )
                    .setTitle( LocalizedStrings.get( "No Network!", "No network alert title" ) )
                    .setMessage( LocalizedStrings.get( "Cytetia requires access to Internet.", "No network alert content" ) )
                    .setNeutralButton( LocalizedStrings.get( "Close", "Alert close button" ), null )
                    .show();

            Analytics.track( "launch no network" );
        }
    }

    final void showLoginOptions() {
        // Can pass more than once when one broadcast finds both loads finished. A repeat run
        // reapplies the same texts and visibility and calls Analytics.start again.
        if ( !configLoaded || !translationLoaded ) return;

        Analytics.start();
        Analytics.track("show login services");

        // Converts 20 dp to pixels, so density 2.0 gives 40 px. setCompoundDrawables uses the
        // drawable's bounds, so they must be set first.
        int pixels = (int) (20 * getResources().getDisplayMetrics().density);

        // One drawable instance with these bounds is shared by both buttons.
        Drawable arrowDwb = getResources().getDrawable( R.drawable.arrow_unclicked );
        arrowDwb.setBounds(0, 0, pixels, pixels);

        Button signinButton = ((Button) findViewById( R.id.already_an_account_link ));
        signinButton.setText( LocalizedStrings.get( "Sign In", "Login screen" ) );
        signinButton.setCompoundDrawables( null, null, arrowDwb, null );
        signinButton.setVisibility( View.VISIBLE);

        Button registerButton = ((Button) findViewById( R.id.register_link ));
        registerButton.setText( LocalizedStrings.get( "Register", "Login screen" ) );
        registerButton.setCompoundDrawables( null, null, arrowDwb, null );
        registerButton.setVisibility( View.VISIBLE);

        findViewById( R.id.loading_spinner ).setVisibility( View.GONE );

    }

    public void emailClicked( View view  ) {
        Analytics.track( "tap register" );
        // When the visitor came from a facebook referral and this flag is on, register leads to
        // FacebookLoginActivity instead of SignupActivity.
        if ( fromFacebook && Preferences.getBoolean( "force_fb_login_if_coming_from_fb", false ) ) {
            Analytics.track( "force fb login on register click" );
            startActivity( new Intent( MainLoginActivity.this, FacebookLoginActivity.class ) );
        } else {
            startActivity( new Intent( MainLoginActivity.this, SignupActivity.class ) );
        }
    }

    public void login( View view ) {
        Analytics.track( "tap already have account" );
        startActivityForResult( new Intent( MainLoginActivity.this, LoginActivity.class ), 0 );
    }

    public static void prepareActivity( Activity activity ) {
    }

    private BroadcastReceiver loadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent ) {
            // Login is handled first and returns, so the load flags are not touched once this
            // screen leaves.
            if ( "cytetia.user.login".equals( intent.getAction() ) ) {

                Log.d("MainLoginActivity", "Successfully logged in");

                startActivity( new Intent( MainLoginActivity.this, MainActivity.class ) );
                MainLoginActivity.this.finish();
                return;
            }

            // Load and failure broadcasts take the same path and recheck both sources. A failure
            // broadcast changes nothing unless the other source has loaded in the meantime.
            if ( !configLoaded && Preferences.isLoaded() ) {

                configLoaded = true;
                showLoginOptions();
            }
            if (!translationLoaded && LocalizedStrings.isLoaded() ) {
                translationLoaded = true;

                showLoginOptions();
            }
        }
    };

    @Override
    protected void onDestroy() {
        // A single call removes the receiver for all five registered actions.
        LocalBroadcastManager.getInstance( this ).unregisterReceiver( loadReceiver );
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart( this );
    }

    @Override
    public void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop( this );
    }

}
