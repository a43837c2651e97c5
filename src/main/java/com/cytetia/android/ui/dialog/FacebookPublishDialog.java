/*
 * An Activity that opens a Facebook feed dialog from a JSON share description passed in its
 * launching intent. onCreate parses the "share_json" extra, copies every non-null entry of its
 * "params" object into a Bundle, and builds a WebDialog on the active Facebook session. A
 * ShareCompleteListener, given this activity and the "urlkey" value, handles the dialog's result.
 * The static shareVideo is the entry point: it checks the user's publish setting and an open
 * session before handing the video id and a FacebookShareCallback to ShareHelper.requestShare.
 */
package com.cytetia.android.ui.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.facebook.widget.WebDialog.FeedDialogBuilder;
import com.cytetia.android.api.ShareHelper;
import com.cytetia.android.model.MediaItem;
import com.cytetia.android.utils.Analytics;
import com.cytetia.android.utils.UserSession;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class FacebookPublishDialog extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    Bundle params = new Bundle();
	    String urlkey = null;
	    try {
			// Any JSONException stops the copy loop partway through. The dialog still opens with
			// the params copied so far, and urlkey may still be null.
			JSONObject shareJson = new JSONObject(new JSONTokener(getIntent().getStringExtra("share_json")));
			urlkey = shareJson.getString("urlkey");
			JSONObject json_params = shareJson.getJSONObject("params");
			Iterator<String> iter = json_params.keys();
			while(iter.hasNext()){
			    String key = iter.next();
			    String value = json_params.getString(key);
			    // Entries whose value reads as the literal text "null" are dropped, so JSON nulls
			    // are never sent as that word.
			    if(value != null && !value.equals("null")){
			    	params.putString(key, value);
			    }
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Analytics.track("fb publish video story show");
	    Log.d("FacebookPublishDialog", "Share urlkey: "+urlkey);
	    Log.d("FacebookPublishDialog", "Sharing params: "+params);

		// This uses whatever session is active now. shareVideo only starts the flow when that
		// session is open.
		FeedDialogBuilder feedBuilder = new FeedDialogBuilder(this, Session.getActiveSession(), params);
		feedBuilder.setOnCompleteListener(new ShareCompleteListener(this,urlkey));

		final WebDialog feedDialog = feedBuilder.build();
		Analytics.track("fb publish show dialog");
	    feedDialog.show();
	}

	public static void shareVideo(MediaItem video){
		if(UserSession.getInstance().isFacebookPublishEnabled()){
			Analytics.track("fb publish try to show");
			// A missing session and an unopened one are both treated as not logged in. The tracked
			// flag records whether a linked facebook account exists anyway.
			if(Session.getActiveSession() == null || !Session.getActiveSession().isOpened()){
				Analytics.track("fb publish not logged in", "user_has_fb_object", UserSession.getInstance().getLinkedAccount("facebook")!=null);
				Log.d("FacebookPublishDialog", "user not logged in, skip facebook publish");
			} else{
				FacebookShareCallback callback = new FacebookShareCallback();
				ShareHelper.requestShare(video.getId(), callback);
			}
		}
	}
}
