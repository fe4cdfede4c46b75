package com.bribevan.android.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * A path the picked file can be read from: a file's own path; a web address as it is; for
	 * content from a provider, a copy of it in the cache folder. Null when it cannot be read.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		if ("file".equals(scheme)) {
			return uri.getPath();
		}
		if ("http".equals(scheme) || "https".equals(scheme)) {
			return uri.toString();
		}
		// A millisecond time stamp names each copy, so every provider pick leaves its own file in
		// the cache folder.
		File copy = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis());
		try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) != -1;) {
				out.write(buffer, 0, read);
			}
			return copy.getPath();
		} catch (IOException | RuntimeException e) {
			copy.delete();
			return null;
		}
	}
}
