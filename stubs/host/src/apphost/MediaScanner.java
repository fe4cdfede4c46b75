/*
 * Stand-in for the phone's media provider, as far as a camera request needs it: for an app
 * targeting below API 30 the system scans the file:// capture target and passes the camera the
 * content Uri it gets back. Each scanned file gets its own id, in the order scanned.
 */
package apphost;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaScanner extends ContentProvider {
	/** The files scanned since the phone started, the latest last; a file's id is its position plus one. */
	public static final List<File> scanned = new ArrayList<File>();

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		scanned.add(new File(arg));
		Bundle answer = new Bundle();
		answer.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(scanned.size())));
		return answer;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		// Here query gives null, and insert, delete and update change nothing, unlike the phone's
		// media provider.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
