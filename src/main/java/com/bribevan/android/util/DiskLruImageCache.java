/*
 * Wraps DiskLruCache with one value per entry, at index 0, holding a compressed bitmap. If opening
 * fails, cache stays null and every method acts as an empty cache. I/O errors are swallowed: reads
 * return null or false, and a failed write is aborted.
 */
package com.bribevan.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Bitmaps kept on disk under the app's cache folder, least recently used dropped first once the
 * size limit is reached. Keys are a url's hash code. Disk errors count as a miss.
 */
public class DiskLruImageCache {
	private static final int APP_VERSION = 1;

	private DiskLruCache cache;
	private final Bitmap.CompressFormat compressFormat;
	private final int compressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
		this.compressFormat = compressFormat;
		this.compressQuality = quality;
		try {
			// One value per key; DiskLruCache clears the folder when APP_VERSION differs from the
			// one stored there.
			cache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION, 1, diskCacheSize);
		} catch (IOException e) {
			Utils.log("Image disk cache unavailable: " + e);
		}
	}

	public void put(String key, Bitmap bitmap) {
		if (cache == null) {
			return;
		}
		DiskLruCache.Editor editor = null;
		try {
			editor = cache.edit(key);
			// edit gives null while another edit of the same key is open; the write is then
			// skipped.
			if (editor == null) {
				return;
			}
			// The stream is closed before commit so the entry holds the whole compressed image.
			try (OutputStream out = editor.newOutputStream(0)) {
				bitmap.compress(compressFormat, compressQuality, out);
			}
			editor.commit();
			cache.flush();
		} catch (IOException e) {
			if (editor != null) {
				// Aborts a half-written entry so later reads do not find it.
				editor.abortUnlessCommitted();
			}
		}
	}

	public Bitmap getBitmap(String key) {
		if (cache == null) {
			return null;
		}
		try (DiskLruCache.Snapshot snapshot = cache.get(key)) {
			// The bitmap is decoded before the try closes the snapshot and its stream.
			return snapshot == null ? null : BitmapFactory.decodeStream(snapshot.getInputStream(0));
		} catch (IOException e) {
			return null;
		}
	}

	public boolean containsKey(String key) {
		if (cache == null) {
			return false;
		}
		try (DiskLruCache.Snapshot snapshot = cache.get(key)) {
			return snapshot != null;
		} catch (IOException e) {
			return false;
		}
	}

	public void removeKey(String key) {
		if (cache == null) {
			return;
		}
		try {
			cache.remove(key);
		} catch (IOException e) {
			Utils.log("Image disk cache: " + e);
		}
	}
}
