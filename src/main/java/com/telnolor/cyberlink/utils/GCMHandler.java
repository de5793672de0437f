package com.telnolor.cyberlink.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import ch.itrust.pareto.baselibrary.BaseLogger;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telnolor.cyberlink.MainActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Registers the device for push messages off the UI thread, keeps the registration id with the
 * app version it was made for and tells MainActivity with GCM_REGISTRATION_ID_RECEIVED.
 */
public class GCMHandler extends Thread {
	public static final String SENDER_ID = "cyberlink";
	private Context context;

	public GCMHandler(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		try {
			String regid = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
			int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
			SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
			editor.putString(MainActivity.PROPERTY_REG_ID, regid);
			editor.putInt(MainActivity.PROPERTY_APP_VERSION, versionCode);
			editor.commit();

			Intent intent = new Intent(MainActivity.GCM_REGISTRATION_ID_RECEIVED);
			intent.putExtra("regid", regid);
			context.sendBroadcast(intent);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			BaseLogger.getInstance(context).writeToLog("Localized message:\n" + e.getLocalizedMessage() + "\n\nStackTrace:\n" + sw.toString());
		}
	}
}
