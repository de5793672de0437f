/*
 * Holds the app's shared keys and numbers: settings keys, response status values and server result
 * codes, message and status types, fragment tags and image cache lifetimes. Status and code are
 * separate: SettingsReceiver compares status against BaseRequestResult.status and the codes
 * against its message field.
 */
package com.telnolor.cyberlink.utils;

public class Constants {

	public static final String SETTINGS_EMAIL = "email";
	public static final String SETTINGS_PASSWORD = "password";
	public static final String SETTINGS_PUSHNOTIFICATIONS = "pushnotifications";
	public static final String SETTINGS_VIBRATION = "vibration_status";
	
	/**
	 * Status 0 is also the default SettingsReceiver keeps when no result arrives, so a missing
	 * answer counts as an error.
	 */
	public static final int RESPONSE_STATUS_SUCCESS = 1;
	public static final int RESPONSE_STATUS_ERROR = 0;
	public static final int RESPONSE_STATUS_TIMEOUT = -1;
		
	public static final int CHECK_LOGIN_SUCCESS = 150;
	
	public static final int GET_SETTINGS_SUCCESS = 200;
	
	public static final int UPLOAD_MESSAGE_SUCCESS = 220;
	public static final int DELETE_SUCCESS = 221;
	public static final int POKE_SUCCESS = 222;
	
	/**
	 * In SettingsReceiver this code, under an error or timeout status, turns the login flag off.
	 */
	public static final int CONTACTS_ERROR = 214;
	
	public static final int RESPONSE_CODE_SUCCESS_REGISTER_DEVICE = 700;
	
	public static final int STATUS_NEW = 1;
	public static final int STATUS_FAIL = 2;
	public static final int STATUS_READ = 3;
	public static final int STATUS_DONE = 4;

	// Message types
	public static final int MSG_TYPE_ACCOUNT_MANAGER = 1;
	public static final int MSG_TYPE_SECURITY = 2;
	public static final int MSG_TYPE_DATACENTER = 3;
	public static final int MSG_TYPE_CONNECTIVITY = 4;
	public static final int MSG_TYPE_LEADS = 5;
	public static final int MSG_TYPE_PARTNERS = 6;
	
	// Tags for Fragments transaction
	public static final String TAG_FRAG_ANFRAGEN = "anfragen";
	public static final String TAG_FRAG_ANFRAGEN_DETAILS = "anfragen_details";
	public static final String TAG_FRAG_ANFRAGEN_SENDEN = "anfragen_senden";
	public static final String TAG_FRAG_LEADS = "leads";
	public static final String TAG_FRAG_NEWS = "news";
	public static final String TAG_FRAG_NEWS_DETAILS = "news_details";
	public static final String TAG_FRAG_PARTNER = "partner";
	public static final String TAG_FRAG_PARTNERS_MSGS = "partners_msgs";
	
	/**
	 * 60 * 24 = 1440 hours, that is 60 days.
	 */
	public static final int CACHE_ARTICLE_IMAGES_HOURS_VALID = 60 * 24;
	public static final String CACHE_ARTICLE_IMAGES_STRING = "CacheArticleImages";
	
	public static final int CACHE_PROFILE_IMAGES_HOURS_VALID = 1;
	public static final String CACHE_PROFILE_IMAGES_STRING = "CacheProfileImages";

}
