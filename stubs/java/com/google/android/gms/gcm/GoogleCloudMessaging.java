// Stand-in for Google Cloud Messaging's client (com.google.android.gms.gcm.GoogleCloudMessaging),
// a push service. register answers a registration id derived from the sender ids and this device
// (the same device and sender always get the same id); like the real call it blocks and refuses the
// main thread. deliverMessage, stand-in only, hands a push message (the caller's own Bundle) to the
// app the way the push service does: a com.google.android.c2dm.intent.RECEIVE broadcast to the
// app's package with those extras. Own code; only the members the app calls.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IOException("MAIN_THREAD");
		}
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "|" + Build.FINGERPRINT + "|" + context.getPackageName();
		// Never fails for lack of network; the real register then throws IOException
		// (SERVICE_NOT_AVAILABLE).
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest((TextUtils.join(",", senderIds) + "|" + device).getBytes("UTF-8"));
			return "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	/** Stand-in only: delivers a push message with the given data to the app's push receiver. */
	public static void deliverMessage(Context context, Bundle data) {
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		message.setPackage(context.getPackageName());
		message.putExtras(data);
		context.sendBroadcast(message);
	}
}
