package com.telnolor.cyberlink.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings in the default SharedPreferences. Email and password sit under the keys the
 * HTTP client reads for every request. Push notifications and vibration are off until the user
 * turns them on.
 */
public class DataCache {
	private static final String SETTINGS_ACM_URL = "acm_url";
	private static final String SETTINGS_CAN_SEND_LEADS = "can_send_leads";
	private static final String SETTINGS_LOGIN_OK = "login_ok";

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void saveInternalCredentials(Context context, String email, String password) {
		prefs(context).edit().putString(Constants.SETTINGS_EMAIL, email)
				.putString(Constants.SETTINGS_PASSWORD, password).commit();
	}

	public static String getEmail(Context context) {
		return prefs(context).getString(Constants.SETTINGS_EMAIL, "");
	}

	public static String getPassword(Context context) {
		return prefs(context).getString(Constants.SETTINGS_PASSWORD, "");
	}

	public static boolean getVibration(Context context) {
		return prefs(context).getBoolean(Constants.SETTINGS_VIBRATION, false);
	}

	public static void setVibration(Context context, boolean on) {
		prefs(context).edit().putBoolean(Constants.SETTINGS_VIBRATION, on).commit();
	}

	public static boolean getPushNotification(Context context) {
		return prefs(context).getBoolean(Constants.SETTINGS_PUSHNOTIFICATIONS, false);
	}

	public static void setPushNotification(Context context, boolean on) {
		prefs(context).edit().putBoolean(Constants.SETTINGS_PUSHNOTIFICATIONS, on).commit();
	}

	public static String getAcmUrl(Context context) {
		return prefs(context).getString(SETTINGS_ACM_URL, "");
	}

	public static void setAcmUrl(Context context, String url) {
		prefs(context).edit().putString(SETTINGS_ACM_URL, url).commit();
	}

	public static int getCanSendLeads(Context context) {
		return prefs(context).getInt(SETTINGS_CAN_SEND_LEADS, 0);
	}

	public static void setCanSendLeads(Context context, int can) {
		prefs(context).edit().putInt(SETTINGS_CAN_SEND_LEADS, can).commit();
	}

	public static boolean getLoginOk(Context context) {
		return prefs(context).getBoolean(SETTINGS_LOGIN_OK, false);
	}

	public static void setLoginOk(Context context, boolean ok) {
		prefs(context).edit().putBoolean(SETTINGS_LOGIN_OK, ok).commit();
	}
}
