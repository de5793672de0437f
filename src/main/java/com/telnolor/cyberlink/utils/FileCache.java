package com.telnolor.cyberlink.utils;

import android.content.Context;

import java.io.File;

/*
 * File cache of downloaded images: one folder per type under the app's cache dir,
 * one file per URL, named after the URL's hash code.
 */
public class FileCache {
	private File cacheDir;

	public FileCache(Context context, String type) {
		cacheDir = new File(context.getCacheDir(), type);
		cacheDir.mkdirs();
	}

	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
