package com.bribevan.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device for push messages and keeps its registration id.
 */
public class GCMHelper {

	public interface GCMRegistrationListener {
		void onRegistrationStart();

		void onRegistrationSuccess(String registrationId);

		void onRegistrationFail(String error);
	}

	/**
	 * Registers in the background; the listener hears the start at once and the outcome on the main
	 * thread. A successful registration id is stored for getId.
	 */
	public static void requestRegistration(final Context context, final String senderId, final GCMRegistrationListener listener) {
		// The task can outlive the calling screen, so only the application context is kept, never
		// the activity.
		final Context appContext = context.getApplicationContext();
		listener.onRegistrationStart();
		new AsyncTask<Void, Void, String>() {
			private String error;

			@Override
			protected String doInBackground(Void... params) {
				try {
					String registrationId = GoogleCloudMessaging.getInstance(appContext).register(senderId);
					// commit writes synchronously; that is acceptable here because doInBackground
					// runs off the main thread.
					settings(appContext).edit().putString("registration_id", registrationId).commit();
					return registrationId;
				} catch (IOException e) {
					// The message reaches onRegistrationFail as is and may be null.
					error = e.getMessage();
					return null;
				}
			}

			@Override
			protected void onPostExecute(String registrationId) {
				// A null result comes from the IOException path, which is the only path that sets
				// error.
				if (registrationId != null) {
					listener.onRegistrationSuccess(registrationId);
				} else {
					listener.onRegistrationFail(error);
				}
			}
		}.execute();
	}

	/** The stored registration id, or "" before the first registration (never null: it is sent as a form value). */
	public static String getId(Context context) {
		return settings(context).getString("registration_id", "");
	}

	// Its own file, so the id outlives the session preferences that logout clears.
	private static SharedPreferences settings(Context context) {
		return context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".gcm", Context.MODE_PRIVATE);
	}
}
