// Stand-in for iovation's device print (com.iovation.mobile.android.DevicePrint), a fraud-check
// service. ioBegin returns an opaque "blackbox" string computed from this device (its ANDROID_ID,
// build, screen, locale and time zone), so the same device gives the same string and other devices
// other strings. Nothing is sent anywhere. Own code.
package com.iovation.mobile.android;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

public final class DevicePrint {

	private DevicePrint() {
	}

	public static String ioBegin(Context context) {
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
				+ "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.FINGERPRINT + "|" + Build.VERSION.SDK_INT
				+ "|" + screen.widthPixels + "x" + screen.heightPixels + "@" + screen.densityDpi
				+ "|" + Locale.getDefault() + "|" + TimeZone.getDefault().getID() + "|" + context.getPackageName();
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(device.getBytes("UTF-8"));
			return "0500" + Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
