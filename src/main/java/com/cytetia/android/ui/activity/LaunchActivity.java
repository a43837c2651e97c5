package com.cytetia.android.ui.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.api.DeepLinkHandler;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.utils.NotificationBadges;
import com.cytetia.android.utils.UserSession;

/**
 * Entry screen. It either waits for the backend to resolve a deep link, or waits out the launch
 * delay and then runs LaunchTimeoutRunnable.
 */
public class LaunchActivity extends Activity {
	
	Runnable launchTimeoutRunnable = null;
    private BroadcastReceiver deepLinkReceiver = new DeepLinkReceiver(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);  
		
    	// The app's own id is not in the source; Crittercism takes only ids of 24 hex digits.
    	Crittercism.initialize(getApplicationContext(), "000000000000000000000000");
    	
    	// First handle deep linking
    	if(!handleDeepLink()) {
    		// If no deep link see if splash should be shown
    		startLaunchDelay();
    	}
    }
    
    /**
     * Whether a user is already logged in (without asking the backend)
     */
    final boolean hasLoggedInUser()
    {
		// Check if we have a logged in user
		TaggableUser user = UserSession.getCurrentUser();
		// Only a registered user counts.
		if (user != null && user.isRegistered()) 
		{
			return true;
		}

		return false;
    }
    
    /**
     * True only for a user who is not registered, has a created_at above 0, is within 120 s of
     * that time (in ms), and has not yet been shown the spinner. Example: created_at 1,000,000
     * shows it until 1,120,000.
     */
    final boolean shouldShowAccountSpinner()
    {
    	// Check if we have a logged in user
		TaggableUser user = UserSession.getCurrentUser();
		if (user != null && user.isRegistered()) {
			return false;
		}
		
		if(NotificationBadges.getBoolean("account_creation_spinner_shown", false)) {
			return false;
		}
		
		long ts = user != null ? user.getLong("created_at") : 0;
		if(user != null && ts > 0) {
			// Check if we should show a loading screen because the user has just downloaded the app
			Log.d("LaunchActivity", "Account creation timestamp: "+(ts/1000L));
			if( System.currentTimeMillis() >= ts + (120 * 1000) ) {
				return false;				
			}
		} else {
			return false;
		}
		
		Log.d("LaunchActivity", "Return true to show account creation spinner");
		return true;
    }
	
    /**
     * Delays the launch:
     * 		Not logged in = 1500ms
     * 		Logged in = 0ms
     */
    final void startLaunchDelay()
    {
    	// Even a delay of 0 goes through the Handler, so the runnable runs after onCreate returns.
    	int defaultAppLoadingTimeout = 0;
    	
    	if(!UserSession.isLoggedIn())
    	{
    		defaultAppLoadingTimeout = 1500;
    	}
    	    	
    	launchTimeoutRunnable = new LaunchTimeoutRunnable(this, this);
		
        // The splash layout is shown only when there is a delay.
        if(defaultAppLoadingTimeout > 0) {
            setContentView(R.layout.activity_launch);
        }
		
		new Handler().postDelayed(launchTimeoutRunnable, defaultAppLoadingTimeout);
    }
    

    /***
     * Check if a deep link was used to open the app
     * 
     * @return true if the deep link is being handled
     */
	private boolean handleDeepLink() {
		// Deep links are handled only for logged-in users with session data. On false, onCreate
		// falls back to the launch delay.
		if(!UserSession.isLoggedIn() || UserSession.getSessionData() == null) {
			return false;
		}
		
		try {
			// Check if we had a deeplink launch
			Uri uri = getIntent().getData();
			Log.i("LaunchActivity","Data on launch: "+uri);
			// Any URI starting with "http" matches, "https" included.
			if(uri != null && uri.toString().startsWith("http")) {
				setContentView(R.layout.activity_launch);  
				
				Log.i("LaunchActivity", "Url found > Ask backend");
				// Receivers are registered before the request is sent.
				LocalBroadcastManager.getInstance(this).registerReceiver(deepLinkReceiver, new IntentFilter("cytetia.fb.deep_linking_done"));
				LocalBroadcastManager.getInstance(this).registerReceiver(deepLinkReceiver, new IntentFilter("cytetia.fb.deep_linking_failed"));
				
				// Register the deeplink with the backend
				DeepLinkHandler.registerDeepLink(uri.toString());
				
				return true;
			}			
		}
		catch(Exception e){ 
			// Silently ignore error
			Log.e("LaunchActivity", "Exception in fb deep linking launch");
			e.printStackTrace();			
		}		
		
		return false;
	}


	@Override
    protected void onDestroy() {		
		// The support library's unregisterReceiver does nothing if handleDeepLink never registered
		// this receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(deepLinkReceiver);
        super.onDestroy();
    }
	
	@Override
	public void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	   
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
}
