/*
 * Static helpers that convert a pixel count to density-independent pixels and copy one stream into
 * another in 8 KB chunks until the input ends.
 */
package com.telnolor.cyberlink.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

	// Pixels to density independent pixels, rounded.
	public static int convertPxToDip(Context context, int px) {
		// The division is done in float, so 301 px at density 2.0 gives 150.5, which rounds to
		// 151.
		return Math.round(px / context.getResources().getDisplayMetrics().density);
	}

	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int count;
		while ((count = is.read(buffer)) != -1)
			os.write(buffer, 0, count);
	}
}
