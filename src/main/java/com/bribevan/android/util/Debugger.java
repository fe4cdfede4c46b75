/*
 * Shows an on-screen debug overlay inside a BaseActivity and exposes it through static methods
 * that forward to one shared instance; when no instance is set the forwarding methods do nothing,
 * isShowing returns false and startTimer returns -1. View changes are posted with runOnUiThread,
 * so callers may log from background threads such as network callbacks. Timers are numbered by
 * startTimer and later read by endTimer, which fills the elapsed seconds into its message. The
 * send button posts the overlay's text as a report in a background task.
 */
package com.bribevan.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bribevan.android.MyApplication;
import com.bribevan.android.R;
import com.bribevan.android.activities.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Debugger {
	/**
	 * The ::time:: marker is replaced with the elapsed seconds when a timer ends.
	 */
	private static final String DEFAULT_END_TIMER_TEXT = "::time::s\n";

	private static Debugger instance = null;
	private BaseActivity activity;
	private ViewGroup debugWindow;
	private TextView debugText;
	private Button debugSendButton;
	private Button debugContinueButton;
	private String defaultContinueButtonText;
	/**
	 * Start times in milliseconds; a timer's id is its index here, and entries are never removed,
	 * so ids stay valid for this instance.
	 */
	private List<Long> timers = new ArrayList<Long>();

	public static Debugger newInstance(BaseActivity activity) {
		// Any previous overlay is hidden and cleared first.
		killInstance();
		return instance;
	}

	public static void killInstance() {
		if (instance != null) {
			instance.showDebug(false);
			instance.clearMessages();
			instance = null;
		}
	}

	public static void show(boolean visible) {
		if (instance != null) {
			instance.showDebug(visible);
		}
	}

	/**
	 * Reads the window's visibility directly, not through the UI thread.
	 */
	public static boolean isShowing() {
		return instance != null ? instance.isDebugVisible() : false;
	}

	public static int startTimer(String message) {
		int newTimer = -1;
		if (instance != null) {
			if (message != null)
				instance.appendMessage(message, newTimer);
			newTimer = instance.getNewTimer();
		}
		return newTimer;
	}

	public static void endTimer(int timer) {
		endTimer(DEFAULT_END_TIMER_TEXT, timer);
	}

	public static void endTimer(String message, int timer) {
		// With a timer id of -1 the message is used as is, without timing.
		if (instance != null)
			instance.appendMessage(message, timer);
	}

	public static void message(String message) {
		if (instance != null)
			instance.appendMessage(message, -1);
	}

	public static void clearDebug() {
		if (instance != null)
			instance.clearMessages();
	}

	public static void showContinueButton(boolean visible) {
		showContinueButton(visible, null);
	}

	public static void showContinueButton(boolean visible, View.OnClickListener listener) {
		showContinueButton(visible, listener, null);
	}

	public static void showContinueButton(boolean visible, View.OnClickListener listener, String buttonText) {
		if (instance != null)
			instance.setContinueButton(visible, listener, buttonText);
	}

	public static void showSendButton(boolean visible) {
		if (instance != null)
			instance.setSendButton(visible);
	}

	private Debugger(BaseActivity activity) {
		this.activity = activity;

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with attachToRoot true puts the overlay on top of the activity's content view,
		// hidden until a message or button shows it.
		FrameLayout rootLayout = activity.findViewById(android.R.id.content);
		View view = inflater.inflate(R.layout.debug_layout, rootLayout, true);

		this.debugWindow = view.findViewById(R.id.debugWindow);
		this.debugWindow.setVisibility(ViewGroup.GONE);

		this.debugText = view.findViewById(R.id.debugText);
		this.debugText.setMovementMethod(new ScrollingMovementMethod());
		this.debugText.setClickable(false);
		this.debugText.setLongClickable(false);

		this.debugSendButton = view.findViewById(R.id.debugSendButton);
		this.debugSendButton.setVisibility(Button.INVISIBLE);
		this.debugSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SubmitDebugReportTask().execute();
			}
		});

		this.debugContinueButton = view.findViewById(R.id.debugContinueButton);
		this.debugContinueButton.setVisibility(Button.INVISIBLE);
		this.debugContinueButton.setOnClickListener(null);
		// Kept so a later null buttonText restores the layout's label.
		this.defaultContinueButtonText = this.debugContinueButton.getText().toString();
	}

	private void showDebug(final boolean visible) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					debugWindow.setVisibility(ViewGroup.VISIBLE);
				} else {
					debugWindow.setVisibility(ViewGroup.GONE);
				}
			}
		});
	}

	private boolean isDebugVisible() {
		return this.debugWindow.getVisibility() == ViewGroup.VISIBLE;
	}

	/**
	 * Ids run 0, 1, 2 and so on, as the list size before each add.
	 */
	private int getNewTimer() {
		int returnValue = this.timers.size();
		this.timers.add(System.currentTimeMillis());
		return returnValue;
	}

	private void clearMessages() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				debugText.setText(null);
			}
		});
	}

	private void setContinueButton(final boolean visible, final View.OnClickListener listener, final String buttonText) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				debugContinueButton.setOnClickListener(listener);
				if (buttonText == null) {
					debugContinueButton.setText(defaultContinueButtonText);
				} else {
					debugContinueButton.setText(buttonText);
				}
				if (visible) {
					debugContinueButton.setVisibility(Button.VISIBLE);
					// Showing either button also brings up the overlay.
					showDebug(true);
				} else {
					debugContinueButton.setVisibility(Button.INVISIBLE);
				}
			}
		});
	}

	private void setSendButton(final boolean visible) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (visible) {
					debugSendButton.setVisibility(Button.VISIBLE);
					showDebug(true);
				} else {
					debugSendButton.setVisibility(Button.INVISIBLE);
				}
			}
		});
	}

	private void appendMessage(String message, int withTimer) {
		// Any message makes the overlay visible.
		showDebug(true);
		StringBuilder sb = new StringBuilder();
		if (withTimer >= 0) {
			// e.g. a timer started 1500 ms ago gives "1.50" via %.02f; the decimal separator
			// follows the default locale.
			long timerLength = System.currentTimeMillis() - this.timers.get(withTimer);
			sb.append(message.replace("::time::", String.format("%.02f", (float)timerLength / 1000)));
		} else {
			sb.append(message);
		}
		sb.toString();
	}

	//
	// Submit Error Report Task
	//

	private class SubmitDebugReportTask extends AsyncTask<String, String, String> {
		public SubmitDebugReportTask() {
			// The constructor runs on the creating thread, the click handler's UI thread, so the
			// loading message and hidden button come before the upload starts.
			activity.showLoadingMessage("Sending Report...");
			debugSendButton.setVisibility(Button.GONE);
		}

		@Override
		protected String doInBackground(String... uri) {
			String responseString = null;

			HttpClient httpclient = new DefaultHttpClient();
			// The endpoint comes from the api.url system property, with a fixed report address as
			// fallback.
			HttpPost httppost = new HttpPost(System.getProperty("api.url", "https://reports.example/app_report.php"));

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("app_name", "Meetlocals"));
				// Fields sent: app name, main email account, the session's duid (empty if absent)
				// and the whole overlay text.
				nameValuePairs.add(new BasicNameValuePair("account", ((MyApplication)activity.getApplication()).getMainEmailAccount()));
				nameValuePairs.add(new BasicNameValuePair("duid", Session.getInstance(activity).getString("duid", "")));
				nameValuePairs.add(new BasicNameValuePair("report_data", debugText.getText().toString()));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				StatusLine statusLine = response.getStatusLine();
				if(statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					//Closes the connection.
					response.getEntity().getContent().close();
					// A non-200 status becomes an IOException so it falls into the same catch,
					// leaving the result null.
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}

			return responseString;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loading message is hidden whatever the result.
			activity.hideLoadingMessage(true);
		}
	}
}
