/*
 * Application subclass whose onCreate override runs no code.
 */
package com.telnolor.cyberlink.utils;

import android.app.Application;

public class CyberLinkApp extends Application {
	
	@Override
	public void onCreate() {
	}

}
