/*
 * Holds the shared string keys and int codes that the app's components put into and read from
 * Android Intents: action names, extra keys, a request code, login and friend-source keys, service
 * codes and two categories. Every action and extra name is the same prefix followed by ".action."
 * or ".extra." and an upper-case name. The class keeps no state and cannot be instantiated,
 * because its only constructor is private and every member is a static constant.
 */
package com.cytetia.android;

public class CytetiaIntent {
	
	// prefix
	private static final String PREFIX = "com.cytetia.android.intent";
	
	// actions
	public static final String ACTION_RECORD = PREFIX +".action.RECORD";
	/**
	 * Each action value is PREFIX plus ".action." and the name, so ACTION_EDIT is
	 * "com.cytetia.android.intent.action.EDIT"; a receiver must compare against the full string.
	 */
	public static final String ACTION_EDIT = PREFIX +".action.EDIT";
	public static final String ACTION_SHARE = PREFIX +".action.SHARE";
	public static final String ACTION_DIE = PREFIX +".action.DIE";
	public static final String ACTION_PLAY = PREFIX +".action.PLAY";
	public static final String ACTION_UPLOAD_PROGRESS = PREFIX + ".action.UPLOAD_PROGRESS";
	public static final String ACTION_UPLOAD_PROGRESS_CACHED = PREFIX + ".action.UPLOAD_PROGRESS_CACHED";
	public static final String ACTION_DOWNLOAD = PREFIX + ".action.DOWNLOAD";
	public static final String ACTION_CANCEL_DOWNLOAD = PREFIX + ".action.CANCEL_DOWNLOAD";
	public static final String ACTION_VIEW_TAGGED = PREFIX + ".action.VIEW_TAGGED";
	public static final String ACTION_COMMENT = PREFIX + ".action.COMMENT";
    
    // extras
	public static final String EXTRA_URI = PREFIX + ".extra.URI";
	/**
	 * Extra keys follow the same rule with ".extra.", so EXTRA_TITLE is
	 * "com.cytetia.android.intent.extra.TITLE".
	 */
	public static final String EXTRA_TITLE = PREFIX + ".extra.TITLE";
	public static final String EXTRA_PATH = PREFIX + ".extra.PATH";
	public static final String EXTRA_TIME = PREFIX + ".extra.TIME";
	public static final String EXTRA_LENGTH = PREFIX + ".extra.LENGTH";
	public static final String EXTRA_NOTIFICATION_ID = PREFIX + ".extra.NOTIFICATION_ID";
	public static final String EXTRA_PROGRESS = PREFIX + ".extra.PROGRESS";
	public static final String EXTRA_AUTH_TOKEN = PREFIX + ".extra.AUTH_TOKEN";
	public static final String EXTRA_PHONE_TAG = PREFIX + ".extra.PHONE_TAG";
	public static final String EXTRA_ACTORS = PREFIX + ".extra.ACTORS";
	public static final String EXTRA_TAGGED_ACTORS = PREFIX + ".extra.TAGGED_ACTORS";
	public static final String EXTRA_REBROADCAST = PREFIX + ".extra.REBROADCAST";
	public static final String EXTRA_MEDIA_URL = PREFIX + ".extra.MEDIA_URL";
	public static final String EXTRA_COMPONENT = PREFIX + ".extra.COMPONENT";
	public static final String EXTRA_FROM_VIDEO_DETAIL = PREFIX + ".extra.FROM_VIDEO_DETAIL";
    public static final String EXTRA_FILE_URLKEY = PREFIX + ".extra.FILE_URLKEY";
    public static final String EXTRA_VIDEO_URLKEY = PREFIX + ".extra.VIDEO_URLKEY";
    public static final String EXTRA_VIDEO_OWNER_URLKEY = PREFIX + ".extra.VIDEO_OWNER_URLKEY";
	public static final String EXTRA_OWNER_NAME = PREFIX + ".extra.OWNER_NAME";
	public static final String EXTRA_OWNER_PICTURE = PREFIX + ".extra.OWNER_PICTURE";
	
	//others
	public static final int REQUEST_PLAY_VIDEO = 100;
	/**
	 * These three keys are plain literals without PREFIX, unlike the extras above.
	 */
	public static final String FRIEND_SOURCE = "friend_source";
	public static final String LOGIN_SERVICE = "login_service";
	public static final String LOGIN_MESSAGE = "login_message";
	/**
	 * SERVICE_FACEBOOK has the same value, 100, as REQUEST_PLAY_VIDEO, so code that receives one
	 * of these ints must know which group it came from before comparing.
	 */
	public static final int SERVICE_FACEBOOK = 100;
	public static final int SERVICE_TWITTER = 101;
	public static final int SERVICE_POSTEROUS = 102;
	public static final int SERVICE_TUMBLR = 103;
	public static final int SERVICE_DROPBOX = 104;
	public static final int SERVICE_CHOOSER = 105;
	public static final int TOKEN_DEFERRED_ACTOR = 200;
	public static final int SERVICE_CONTACTS = 300;
	public static final int SERVICE_SEARCH = 301;
	public static final int SERVICE_SUGGESTED = 302;
	
	/**
	 * Category strings are written out in full rather than built from PREFIX, though their text
	 * starts with the same prefix.
	 */
	public static final String CATEGORY_FACEBOOK = "com.cytetia.android.intent.category.FACEBOOK";
	public static final String CATEGORY_TWITTER = "com.cytetia.android.intent.category.TWITTER";
	
	
	// hide constuctor	
	private CytetiaIntent() {}
}
