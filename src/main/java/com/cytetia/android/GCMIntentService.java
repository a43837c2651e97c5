/*
 * Turns push messages from the GCM base service into system notifications. onMessage reads the
 * string extras and ignores a message that has none of the routing fields. For messages carrying
 * both a user key and a video key, it keeps a per-user counter in CounterStore. It then picks the
 * screen or URL to open and either posts the notification through notifyUser at once or hands the
 * builder to NotificationImageCallback to post it after the image loads. Notifications with both
 * keys are posted under the user key as tag with id 0, which is the pair clearNotification
 * cancels. New registration ids are passed to PushRegistration.
 */
package com.cytetia.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.cytetia.android.api.PushRegistration;
import com.cytetia.android.ui.activity.MainActivity;
import com.cytetia.android.ui.activity.UserProfileActivity;
import com.cytetia.android.ui.activity.VideoInfoActivity;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.CounterStore;
import com.cytetia.android.utils.ImageManager;
import com.cytetia.android.utils.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCMIntentService", "onError: " + errorId);
        Analytics.track("gcm registration error", "error", errorId);
    }

    /**
     * Push extras arrive as strings, so numbers are parsed here. A missing key gives defaultVal,
     * and a non-numeric value throws NumberFormatException out of onMessage.
     */
    private int getIntExtra(Intent intent, String key, int defaultVal) {
        String v = intent.getStringExtra(key);
        if (v != null) {
            return Integer.parseInt(v);
        }
        return defaultVal;
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        String params = intent.getStringExtra("p");
        String action = intent.getStringExtra("a");
        String videoKey = intent.getStringExtra("v");
        String userKey = intent.getStringExtra("u");
        // A main-version push, which C2DMReceiver answers, has none of these fields.
        if (title == null && message == null && action == null && videoKey == null && userKey == null) {
            return;
        }
        String sound = intent.getStringExtra("sound");
        String image = intent.getStringExtra("image");
        // A value of -1 means the extra was not sent, and the checks below treat it that way.
        int nFlags = getIntExtra(intent, "nflags", -1);
        int nDefults = getIntExtra(intent, "ndefaults", -1);

        int reason = getIntExtra(intent, "r", -1);

        String vibrate = intent.getStringExtra("vibrate");

        Log.d("GCMIntentService", "onMessage: (reason: " + reason + ")");

        // The current time serves as the shown timestamp, as part of the unique intent action,
        // and, cast to int in notifyUser, as the id of notifications that have no user key.
        long notificationId = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);        
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        notification.setSmallIcon(R.drawable.ic_stat_notify);
        
        // Building badge count for users' notifications
        if (userKey != null && videoKey != null) {
        	String notificationCountKey = "notification-badge-" + userKey;
        	
        	int notificationCount = CounterStore.increment(notificationCountKey, 0, 1);
        	
        	// For example, a count of 3 with the title "New video" shows "New video (3)" with
        	// number 3. Setting title to null keeps the plain title below from overwriting the
        	// suffixed one.
        	if (notificationCount > 1) { // Show the count once there is more than one message
        		notification.setContentTitle(title + " (" + notificationCount + ")");
        		notification.setNumber(notificationCount);
        		
        		title = null; // Don't call for setContentTitle below.
        	}
        }
        
        if (title != null) {
        	notification.setContentTitle(title);
        }

        // NoSuchMethodError is caught so that a builder lacking setWhen does not crash the
        // service; the failure is reported to analytics instead.
        try {
            notification.setWhen(notificationId);
        }
        catch(NoSuchMethodError e) {
            e.printStackTrace();
            Analytics.track("failed to set notification when");
        }

        // An empty message leaves both the content text and the ticker unset.
        if (message != null && message.length() > 0) {
            notification.setContentText(message);
            notification.setTicker(message);
        }
        
        Intent intent1;
        // The branches below give the video key precedence over the user key, and the user key
        // over the URL action. A distinct action makes each Intent unequal to earlier ones.
        // Otherwise PendingIntent.getActivity with request code 0 and FLAG_UPDATE_CURRENT would
        // hand back an earlier notification's PendingIntent and replace its extras.
        boolean uniqueIntentAction = true; // by default we want it to be a new intent each time
        if (videoKey != null) {
            Log.d("GCMIntentService", "video: " + videoKey);
            
            intent1 = new Intent(context, VideoInfoActivity.class);
            intent1.putExtra("urlkey", videoKey);                     
        }
        else if (userKey != null) {
            Log.d("GCMIntentService", "user: " + userKey);
            
            intent1 = new Intent(context, UserProfileActivity.class);
            intent1.putExtra("urlkey", userKey);                     
        }
        else if (action != null && action.equals("go_to_url")) {        	
    		try {
    			// params is expected to be a JSON array whose first element is the URL. If parsing
    			// fails, params keeps its raw value and is parsed as the URI as it is.
    			JSONArray json = new JSONArray(new JSONTokener(params));
    			params = json.getString(0);
    		} catch (JSONException e) {
    			Log.e("GCMIntentService", "Failed in JSON parsing: " + e);
    		}
    		
    		Log.d("GCMIntentService", "Message params: " + params);
        	
        	intent1 = new Intent(Intent.ACTION_VIEW);
        	intent1.setData(Uri.parse(params));
        	
        	// These intents already differ by their data URI. Only pushes with the same URL share
        	// one PendingIntent.
        	uniqueIntentAction = false; // URLs don't need a new intent per each action
        }
        else {
            intent1 = new Intent(context, MainActivity.class);                
        }
        
        // These extras tell the opened activity that it came from a push and why. push_reason is
        // -1 when no r extra was sent.
        intent1.putExtra("coming_from_push", true);
        intent1.putExtra("push_reason", reason);
        
        if (uniqueIntentAction) {
        	intent1.setAction("com.cytetia."+ notificationId + "." + System.currentTimeMillis());
        }
        
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(pendingIntent);

        int defaults = 0;
        // The string "true" selects the default sound. Any other value is appended directly after
        // the package name to form an android.resource URI.
        if (sound != null) {
            if (sound.equals("true")) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            else {
                notification.setSound(Uri.parse("android.resource://" + context.getPackageName() + sound));
            }
        }
        // The presence of the extra with any value, even "false", turns on the default vibration.
        if (vibrate != null) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        // Auto-cancel is applied only when no nflags value was sent. (support-v4 r7's builder has
        // no setPriority: the notification keeps the default priority.)
        if (nFlags == -1) {
            notification.setAutoCancel(true);   // No notification flags specified
            notification.setOnlyAlertOnce(false);
        }
        if (defaults != 0) {
            Log.i("GCMIntentService", "Setting defaults (1) to be: " + defaults);
            notification.setDefaults(defaults);
        }
        // setDefaults overwrites, so a sent ndefaults value replaces the defaults built from sound
        // and vibrate.
        if (nDefults != -1) {
            Log.i("GCMIntentService", "Setting defaults (2) to be: " + nDefults);
            notification.setDefaults(nDefults);
        }

        // An image is fetched only when its URL is longer than 4 characters and the preference is
        // on, which it is by default. The callback receives everything notifyUser needs, so the
        // notification is posted once the load finishes.
        if (image != null && image.length() > 4 && Preferences.getBoolean("show_group_image_on_push_notifications", true)) {
            ImageManager.getInstance().getImageCache().loadImage(image, new NotificationImageCallback(this, image,
                    notificationId, userKey, videoKey,
                    context, notification), -666, -666);
        }
        else {
            notifyUser(notificationId, userKey, videoKey, context, notification);
        }
    }

    /**
     * This method is static so that NotificationImageCallback can call it. With both keys, the
     * user key is used as tag and 0 as id, so each new push for that user replaces the previous
     * one. Otherwise each push gets its own id from the timestamp.
     */
    static void notifyUser(long notificationId, String userKey, String videoKey,
            Context context, NotificationCompat.Builder notification) {

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);     
        
        if (userKey != null && videoKey != null) {
        	notificationManager.notify(userKey, 0, notification.getNotification());
        }
        else {
        	notificationManager.notify((int)notificationId, notification.getNotification());
        }    
    }
    
    /**
     * Uses the same counter key as onMessage and the same tag and id as notifyUser.
     */
    public static void clearNotification(Context context, String userKey) {
    	String notificationCountKey = "notification-badge-" + userKey;
    	CounterStore.clear(notificationCountKey);
    	
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancel(userKey, 0);
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.d("GCMIntentService", "onRegistered: " + regId);
        PushRegistration.register(regId, true);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.d("GCMIntentService", "onUnregistered: " + regId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        Log.d("GCMIntentService", "onRecoverableError: " + errorId);
        // Returning true asks the base class to retry.
        return true;
    }
}
