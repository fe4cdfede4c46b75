/*
 * Downloads one image URL to a temporary file in the background, showing a horizontal progress
 * dialog, and hands the file, or null on failure, to an optional listener on the UI thread.
 */
package com.bribevan.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.bribevan.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadImage extends AsyncTask<String, Integer, File> {
	private ProgressDialog pd;
	private DownloadImageListener listener = null;
	private Context context;

	public DownloadImage(Context context) {
		this.context = context;
		pd = new ProgressDialog(context);
		listener = null;
	}

	/**
	 * Returns this so it can be chained before execute.
	 */
	public DownloadImage setDownloadImageListener(DownloadImageListener listener) {
		this.listener = listener;
		return this;
	}

	@Override
	protected void onPreExecute() {
		if (pd != null) {
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage(context.getString(R.string.UploadingPhoto));
			// The dialog can't be dismissed by the user while the download runs.
			pd.setCancelable(false);
			pd.show();
		}
	}

	@Override
	protected File doInBackground(String... params) {
		String imageURL = params[0];
		File file = null;
		try {
			String tDir = System.getProperty("java.io.tmpdir");
			// The file name keeps the URL's last four characters, e.g. ".jpg" gives "tmp.jpg", so
			// downloads with the same ending reuse one file; a URL under four characters throws
			// and yields null.
			String tpath = "tmp" + imageURL.substring(imageURL.length() - 4, imageURL.length());
			file = new File(tDir, tpath);
			file.deleteOnExit();

			URLConnection connection = new URL(imageURL).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				// The percentage is of the length the server gives; when it gives none (-1) the
				// bar stays at 0.
				int totalSize = connection.getContentLength();
				int len = 0;
				int read = 0;
				byte[] buf = new byte[1024];
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
					read += len;
					// Example: 512 of 2048 bytes read gives 25.
					publishProgress((int)(((float)read / (float)totalSize) * 100f));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failed download gives no file, not an empty or partial one.
			file = null;
		}

		return file;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (pd != null && pd.isShowing()) {
			pd.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(File file) {
		// The dialog is always created in the constructor, so it is dismissed here before the
		// listener runs.
		if (pd != null) {
			pd.dismiss();
		}
		if (listener != null) {
			listener.onDownloadImage(file);
		}
	}

	public interface DownloadImageListener {
		public void onDownloadImage(File image);
	}
}
