/*
 * Keeps bitmaps by id in an access-ordered map and tracks their total byte count. Whenever a put
 * pushes that total over the limit, entries are evicted from the least recently used end.
 */
package com.telnolor.cyberlink.utils;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/*
 * Bitmap cache in memory, kept under a limit in bytes: the least recently used
 * bitmaps are dropped first.
 */
public class MemoryCache {
	/**
	 * The true flag orders iteration by access, so the iterator in put starts at the least
	 * recently used entry.
	 */
	private Map<String, Bitmap> cache = new LinkedHashMap<String, Bitmap>(10, 1.5f, true);
	private long size = 0;
	private long limit = 1000000;

	public void setLimit(long limit) {
		this.limit = limit;
	}

	public synchronized Bitmap get(String id) {
		return cache.get(id);
	}

	public synchronized void put(String id, Bitmap bitmap) {
		// Replacing an id subtracts the old bitmap's bytes. A single bitmap larger than the limit
		// is itself evicted last, which leaves the cache empty with size 0.
		size += sizeOf(bitmap) - sizeOf(cache.put(id, bitmap));
		Iterator<Bitmap> it = cache.values().iterator();
		while (size > limit && it.hasNext()) {
			size -= sizeOf(it.next());
			it.remove();
		}
	}

	public synchronized void clear() {
		cache.clear();
		size = 0;
	}

	private static long sizeOf(Bitmap bitmap) {
		return bitmap == null ? 0 : bitmap.getByteCount();
	}
}
