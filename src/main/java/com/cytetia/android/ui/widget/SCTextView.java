/*
 * A TextView that turns @mentions and hashtags into app-scheme links with Linkify. In the mentions
 * JSON, each key is a user id and each value a screen name. A mention links only the exact text
 * "@name", and a MentionTransformFilter given that id builds the link. Hashtags use a pattern from
 * Preferences and one transform filter shared by all instances.
 */
package com.cytetia.android.ui.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.text.util.Linkify.TransformFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import com.cytetia.android.utils.Preferences;

public class SCTextView extends TextView{

	private static TransformFilter hashTagFilter = null;

	public SCTextView(Context context) {
		super(context);
	}

	public SCTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SCTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addMentionLinks(JSONObject mentions, boolean formatAsUserInput){
		if(mentions != null && mentions.length() > 0){
			Iterator<String> iter = mentions.keys();
			while(iter.hasNext()){
				try {
					String user_id = iter.next();
					String screen_name = (String)mentions.get(user_id);

					if(formatAsUserInput){
						// When formatAsUserInput is set, the name is upper-cased before matching,
						// so only an upper-case occurrence in the text is linked.
						screen_name = screen_name.toUpperCase();
					}

					// auto linkify
					TransformFilter filter = new MentionTransformFilter(user_id);
					// Quoting makes characters in the name match literally instead of acting as
					// regex syntax.
					Pattern pattern = Pattern.compile(Pattern.quote("@"+screen_name));
					Linkify.addLinks(this, pattern, "videoapp://u/", null, filter);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// auto linkify hashtags
		Linkify.addLinks(this, Preferences.getHashTagPattern(), "videoapp://h/", null, getHashTagTransformFilter());
	}
	
	public void addMentionLinks(JSONObject mentions){
		addMentionLinks(mentions, false);
	}

	/**
	 * Created on first use and shared by every SCTextView afterwards.
	 */
	public static TransformFilter getHashTagTransformFilter(){
		if(hashTagFilter == null){
			hashTagFilter = new HashTagTransformFilter();
		}
		return hashTagFilter;
	}
}
