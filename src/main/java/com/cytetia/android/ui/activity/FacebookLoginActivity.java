/*
 * Drives a Facebook login screen and a background token refresh through the Facebook SDK session.
 * onCreate listens for three local broadcasts and calls openFacebookSession, which resets the
 * permission flags and opens a session with read permissions only. onSessionStateChange then
 * handles each session state: it either requests publish permissions through
 * askForWritePermissions or, once they were asked for or are already held, sends the token to
 * AccountApi or UserApi and runs any pending loginCallback. getFacebookPermissions splits the
 * permission list stored in Preferences into read and publish sets for both steps.
 * ensureFbTokenIsNotExpired reopens a session for a stored token whose expiry has passed, without
 * showing this screen.
 */
package com.cytetia.android.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.analytics.tracking.android.EasyTracker;
import com.cytetia.android.R;
import com.cytetia.android.api.AccountApi;
import com.cytetia.android.api.UserApi;
import com.cytetia.android.model.TaggableUser;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.LocalizedStrings;
import com.cytetia.android.utils.Preferences;
import com.cytetia.android.utils.UserSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the Facebook login. It opens a session with read permissions, asks for publish permissions
 * when they are missing, then creates an account or registers the token with the backend. The
 * state fields are static, so they are shared by every instance, including the ones built in
 * ensureFbTokenIsNotExpired.
 */
public class FacebookLoginActivity extends Activity {

	/**
	 * Handles the three local broadcasts registered in onCreate and is unregistered in onDestroy.
	 */
	private BroadcastReceiver loginReceiver = new FacebookLoginReceiver(this);
	/**
	 * While true, onSessionStateChange ignores non-open states instead of reporting a failure.
	 * askForWritePermissions sets it, and onSessionStateChange clears it at its end whenever
	 * askedWritePermissions is true.
	 */
	private static boolean askingWritePermissions = false;
	
	/**
	 * Once set, later open states go straight to the backend step and never ask for publish
	 * permissions again, even if the user refused them.
	 */
	private static boolean askedWritePermissions = false;
	/**
	 * Marks that retryConnection has closed and reopened the session; onCreate resets it for each
	 * new login screen.
	 */
	static boolean sessionRetrying = false;
	/**
	 * Runs at most once, on the first open state that reaches the backend step, and is then
	 * cleared.
	 */
	private static Runnable loginCallback = null;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_facebook_login);
		// One receiver handles the Facebook login failure and both the failure and the success
		// broadcast from the backend.
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("cytetia.session.facebook_login_failed"));
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("cytetia.service.failed_to_log"));
		LocalBroadcastManager.getInstance(this).registerReceiver(loginReceiver, new IntentFilter("cytetia.service.logged_in"));
		
		Intent intent = getIntent();
		// Without a keep_callback extra set to true, a callback left over from an earlier login is
		// dropped so it cannot run for this one.
		if(intent == null || !intent.getBooleanExtra("keep_callback", false))
		{
			loginCallback = null;
		}				
		
		Analytics.track("facebook connect started");
		sessionRetrying = false;
		
		
		openFacebookSession();
    }
    
    /**
     * Set the callback run once the facebook login is done
     */
    public static void setLoginCallback(Runnable callback) {
    	loginCallback = callback;
    }
    
    /**
     * Handle the facebook session call
     */
    public void onSessionStateChange(final Session session, 
    		SessionState state, 
    		Exception exception,
    		boolean renewing) {

		Log.d("FacebookLoginActivity", "handleSessionCall - renewable: "+renewing + " | AskingWrite: " + askingWritePermissions + " | AskedWrite: " + askedWritePermissions );
		
		// Check for Facebook call session opened
		if (session.isOpened()) {
			
			// Capture the current access token
			final String accessToken = session.getAccessToken();
			// The current time and the expiry, in epoch seconds.
			final long nowSeconds = (System.currentTimeMillis() / 1000l);
			final long expirySeconds = session.getExpirationDate().getTime()/1000l;
			// Example: an expiry 3600 seconds after now gives secondsLeft 3600 and expiresIn
			// "3600"; an expiry more than 1728000000 seconds ahead gives -1.
			long secondsLeft = (expirySeconds > (1728000000l + nowSeconds)) 
					? -1 : (expirySeconds - nowSeconds);
			
			final String expiresIn = secondsLeft + "";
			Log.d("FacebookLoginActivity", "Facebook call session opened: " + accessToken + " ("+expiresIn + " - " + session.getExpirationDate()+")");
			
			Analytics.track("facebook connect succeeded", "doing_renew", renewing);
			
			// During a renewal the spinner stays hidden, and below neither a permission prompt nor
			// a failure dialog is raised.
			if(!renewing)
			{
				// Make the loading spinner visible
				findViewById(R.id.loading_spinner_container).setVisibility(View.VISIBLE);
			}
			// The backend step runs if publish permissions were already asked for, or if the
			// session holds every publish permission in the list. An active session with an empty
			// write list also passes straight through.
			if(askedWritePermissions || !needToAskForWritePermissions())
			{
				// Recorded so that a further open state, such as a token refresh, does not prompt
				// again.
				askedWritePermissions = true;
				
				Log.d("FacebookLoginActivity", "Write was asked, now login user");				
				// Create the account on our servers
				if (!UserSession.isLoggedIn()) { 
					// A logged-out user gets a new account built from the token; a logged-in user
					// only has the token attached. Both calls get the same expiresIn string.
					Log.d("FacebookLoginActivity", "Not logged in => Try to create an account");
					AccountApi.createFacebookAccount(accessToken, expiresIn);
				}
				else 
				{
					UserApi.registerServiceToken("facebook", accessToken, expiresIn);
					Log.d("FacebookLoginActivity", "Already logged in => Register facebook token");
				}
							
				// Cleared after it runs, so a second open state does not run it twice.
				if(loginCallback != null)
				{
					loginCallback.run();
					loginCallback = null;
				}

			}
			else if(!renewing)
			{
				// Reached only when not renewing; a renewal that still lacks publish permissions
				// sends nothing to the backend.
				askForWritePermissions();
			}
		} 
		else if (state != SessionState.OPENING && !askingWritePermissions){
			Log.e("FacebookLoginActivity", "Facebook call session not opened - state: " + state + " exception: " + exception);
			
			// Only the exact FacebookOperationCanceledException class counts as a cancel;
			// subclasses, other exceptions and a null exception all take the failure branch.
			if(exception == null || exception.getClass() != FacebookOperationCanceledException.class)
			{
				Analytics.track("facebook connect failed", "doing_renew", renewing);
				if(!renewing)
				{
					showLoginFailed(null);
				}
				
			}
			else
			{
				Analytics.track("facebook connect login canceled", "doing_renew", renewing);
				Toast.makeText(getApplicationContext(), LocalizedStrings.get("Facebook connect failed :(\nDid you approve the permissions?", "Facebook connect error"), Toast.LENGTH_LONG).show();
				// A cancel closes the screen without the dialog, except during renewal.
				if(!renewing)
				{
					finish();
				}
			}

		}
		
		// askForWritePermissions sets askedWritePermissions, so when it runs from this method the
		// asking flag is cleared at the end of that same call.
		if(askedWritePermissions)
		{
			askingWritePermissions = false;
		}
    }
    
    
    /**
     * Open a new facebook session
     */
    public void openFacebookSession() {
		// Any exception while building or opening the session shows the failure dialog instead of
		// propagating.
		try {
	    	
			Session session = null;
			Session.OpenRequest request = new Session.OpenRequest(this).setCallback(new SessionOpenCallback(this));
			
			// Both flags are reset so the permission step is decided again for this login.
			askingWritePermissions = false;
			askedWritePermissions = false;
			request.setPermissions(getFacebookPermissions("read"));
			
			// The new session becomes the active one, which needToAskForWritePermissions,
			// askForWritePermissions and onActivityResult read through Session.getActiveSession.
			session = new Session.Builder(this).build();
			Session.setActiveSession(session);
			session.openForRead(request);
			
		} catch (Exception e) {
			// Catch any exception from facebook and show the failure
			Log.e("FacebookLoginActivity", "Facebook call session crashed: " + e);
			Analytics.track("facebook connect crashed");	
			showLoginFailed(null);
		}
    }
    

	/**
	 * Returns true when there is no active session, or when any permission from the write list is
	 * missing from the session's permissions or those are null. Example: write list [a, b] with
	 * session permissions [a] gives true; [a, b] gives false.
	 */
	private boolean needToAskForWritePermissions()
	{
		boolean result = true;
		Session openSession = Session.getActiveSession();
		if(openSession != null)
		{					
			List<String> requestedPermissions = getFacebookPermissions("write");
			
			List<String> currentPermissions = openSession.getPermissions();
			
			result = false;
			for(int i=0;i<requestedPermissions.size();i++)
			{
				if(currentPermissions == null || !currentPermissions.contains(requestedPermissions.get(i)))
				{
					result = true;					
				}
			}
			
			Log.d("FacebookLoginActivity","needToAskForWritePermissions: "+result+" | current permissions: "+currentPermissions);
		}
		
		return result;
	}
	
	public void askForWritePermissions()
	{
		Analytics.track("facebook ask for write permissions");
		
		// The asked flag is set before the request, so a later open state takes the backend step
		// whether or not the user grants it.
		askedWritePermissions = true;
		askingWritePermissions = true;
		try
		{
			Session openSession =  Session.getActiveSession();
			if( openSession != null)
			{
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, getFacebookPermissions("write"));
				newPermissionsRequest.setCallback(new PermissionRequestCallback(this));
				openSession.requestNewPublishPermissions(newPermissionsRequest);
			}
			else
			{
				Log.d("FacebookLoginActivity","Session is closed - Can not ask for write permissions");					
			}				
		}
		catch(Exception e)
		{
			Log.e("FacebookLoginActivity","Failure to ask for write permissions :/");
			e.printStackTrace();
		}	
		
		
	}
	
	
    /**
     * A non-null details string is added after a blank line. Any error while building or showing
     * the dialog is logged and swallowed.
     */
    public void showLoginFailed(String details)
    {
    	try
    	{
	    	String title = LocalizedStrings.get("Facebook login failed", "Facebook Login failed alert title");
	    	String message = LocalizedStrings.get("Impossible to login via facebook. Please try again.", "Facebook Login failed alert content");
	    	if(details != null)
	    		message += "\n\n"+details;
	    	
			new AlertDialog.Builder(FacebookLoginActivity.this)
			.setTitle(title)
			.setMessage(message)
			.setNeutralButton(LocalizedStrings.get("Close", "Alert close button"), new AlertCloseListener(this))
			.show();
    	}
    	catch(Exception e)
    	{
    		// Silently ignore
    		Log.e("FacebookLoginActivity", "showLoginFailed failed :/ "+e);
    	}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	try
    	{
    		super.onActivityResult(requestCode, resultCode, data);
    		Session session = Session.getActiveSession();
    		// Every activity result is passed to the active session, so the SDK's login and
    		// permission screens can report back. A missing session ends up in the catch below.
    		session.onActivityResult(this, requestCode, resultCode, data);
    	}
    	catch(Exception e)
    	{
    		// Silently ignore
    		e.printStackTrace();    		
    		Log.e("FacebookLoginActivity", "onActivityResult failed :/ "+e);
    	}
    }
	
	
	/**
	 * Builds the list for type "read", "write" or "all"; any other type yields an empty list. A
	 * logged-out user's list comes from facebook_create_permissions when it exists, and otherwise
	 * from facebook_permissions. offline_access is always dropped, and entries that cannot be read
	 * as strings are skipped. Example: stored [email, publish_actions, offline_access] gives read
	 * [email] and write [publish_actions].
	 */
	public static List<String> getFacebookPermissions(String type)
	{		
		List<String> permissions = new ArrayList<String>();
		
		JSONArray perms = null;

		if(!UserSession.isLoggedIn()){
			perms =  Preferences.getJSONArray("facebook_create_permissions", null);
		}
		
		if(perms == null){
			perms = Preferences.getJSONArray("facebook_permissions", null);
		}
		
		for(int i=0;i < perms.length(); i++)
		{
			try
			{						
				String perm = perms.getString(i);
				
				if(!perm.equals("offline_access") && (type.equals("all") || (type.equals("read") && !Session.isPublishPermission(perm)) || (type.equals("write") && Session.isPublishPermission(perm))))
				{							
					permissions.add(perm);
				}					
			}
			catch(JSONException e)
			{
				// Silently ignore
			}
		}
		
		
		Log.d("FacebookLoginActivity","Return facebook permissions: "+permissions+" (Kind: "+type+")");
		return permissions;
	}
	
	
	
	
	/**
	 * Try to reconnect to facebook
	 */
	final void retryConnection()
	{	
		sessionRetrying = true;

		Log.d("FacebookLoginActivity", "Retrying to connect - Session is in a bad state");
		
		try
		{
			// Clears the old token before reopening. Any exception, such as a null active session,
			// is ignored so that openFacebookSession still runs.
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		catch(Exception e){ 
			
		}
		openFacebookSession();		
	}
	
	
	
	
    /**
     * Clean up resources
     */
    @Override
    protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
        super.onDestroy();
    }
    
	
	/**
	 * Closes the active session and deletes its cached token; does nothing when there is no
	 * session, and logs errors instead of throwing them.
	 */
	public static void clearFacebookTokens()
	{		
		try
		{
			Session openSession =  Session.getActiveSession();
			if( openSession != null)
			{
				openSession.closeAndClearTokenInformation();
			}	
		}
		catch(Exception e)
		{
			Log.e("FacebookLoginActivity", "Error cleaning fb tokens on logout: "+e);
		}
		
	}
	
	/**
	 * Reopens a Facebook session when the user's stored facebook token has an
	 * expires_at_timestamp, in epoch seconds, that is zero or more and already past. It first
	 * tries to open a cached session without UI, and if none opens it builds a session from the
	 * stored access_token with all permissions. A missing, negative or future timestamp leaves
	 * everything as it is.
	 */
	public static void ensureFbTokenIsNotExpired(final Activity activity, TaggableUser user)
	{

		JSONObject fbToken = user.getServiceToken("facebook");
		Log.i("FacebookLoginActivity","ensureFbTokenIsNotExpired()");
		if(fbToken != null && fbToken.has("expires_at_timestamp"))
		{
			long nowMillis = System.currentTimeMillis();			
			
			try
			{
				// optInt reads the value as an int. A value of 0 counts as past and produces a
				// token with no expiry date below.
				int expiresAt = fbToken.optInt("expires_at_timestamp",0);
		    	Log.i("FacebookLoginActivity","ensureFbTokenIsNotExpired(): "+expiresAt+" |  "+nowMillis);
				// The expiry timestamp is in seconds
				if( expiresAt >= 0 && expiresAt < nowMillis / 1000L )
				{
					// Check if we need to extend the session
					
					Log.i("FacebookLoginActivity","extendAccessTokenIfNeeded");
				    try
				    {
				    	
				    	// Refresh facebook tokens
				    	FacebookLoginActivity callbackActivity = new FacebookLoginActivity();
					    // The callbacks wrap a newly constructed instance, not the caller; the
					    // static flags they affect are shared with any login screen.
					    Session.StatusCallback login_callback = new ActiveSessionCallback(callbackActivity);

				    	// false asks for no login UI; null means no cached session could be
				    	// opened.
				    	if(Session.openActiveSession(activity, false, login_callback) == null)
				    	{
				    		// No active session was found :(
				    		
				    		try
				    		{
				    			Date expireDate = null;
				    			// Zero leaves expireDate null; otherwise seconds become
				    			// milliseconds, so 1000 gives a Date 1,000,000 ms after the epoch.
				    			if(expiresAt > 0)
				    			{
					    			Calendar calendar = Calendar.getInstance();
				    				calendar.setTimeInMillis(((long)expiresAt) * 1000);
				    				expireDate = calendar.getTime();
				    			}
				    			Log.d("FacebookLoginActivity","No open session opened - Opening the old school way - Expire date : "+expireDate);
				    			Log.d("FacebookLoginActivity","Current access token: "+fbToken.getString("access_token"));
			    				// Publish permissions are marked as already asked, so
			    				// onSessionStateChange goes straight to the backend step for this
			    				// session instead of prompting.
			    				askingWritePermissions = false;
			    				askedWritePermissions = true;
				    			
				    			Session.openActiveSessionWithAccessToken(
				    				    activity, 
				    				    AccessToken.createFromExistingAccessToken(
				    				        fbToken.getString("access_token"), 
				    				        expireDate,
				    				        new Date(),
				    				        AccessTokenSource.FACEBOOK_APPLICATION_WEB,
				    				        getFacebookPermissions("all")
				    				    ),
				    				    new AccessTokenSessionCallback(callbackActivity)
				    				);
				    			
				    			
				    		}
				    		catch(Exception e)
				    		{
				    			e.printStackTrace();
				    			Analytics.track("facebook connect crashed on token restore");
				    		}
				    	}
				    	else
				    	{
				    		Log.d("FacebookLoginActivity","Session correctly opened");
				    	}	
				    	
				    }
				    catch(Exception e)
				    {
						Log.e("FacebookLoginActivity", "Facebook call session crashed in extend access token: " + e);
						Analytics.track("facebook connect crashed in extend", "doing_renew", true);
				    }
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		// Analytics tracking follows the visible lifecycle, starting in onStart and stopping in
		// onStop.
		EasyTracker.getInstance().activityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
}
