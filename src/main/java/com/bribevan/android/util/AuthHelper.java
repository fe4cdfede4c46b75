/*
 * Logs a user in with the "user.login" API call, using an md5 value or an email and password plus
 * device and app details. Every public overload funnels into doLogin, passing null for the
 * credentials it doesn't use. With a listener the response is handled in a callback that fills the
 * shared Session and starts the popup manager on success before notifying the listener; without
 * one the call's JSON result is returned directly.
 */
package com.bribevan.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.iovation.mobile.android.DevicePrint;

import org.json.JSONObject;

public class AuthHelper {
	public static JSONObject loginMd5(Context context, String md5) {
		return loginMd5(context, md5, null);
	}

	public static JSONObject loginMd5(Context context, String md5, LoginListener listener) {
		return doLogin(context, md5, null, null, listener);
	}

	public static JSONObject loginEmailPass(Context context, String email, String password) {
		return loginEmailPass(context, email, password, null);
	}

	public static JSONObject loginEmailPass(Context context, String email, String password, LoginListener listener) {
		return doLogin(context, null, email, password, listener);
	}

	private static JSONObject doLogin(final Context context, String md5, String email, String password, final LoginListener listener) {
		JSONObject object = null;
		final Session session;
		GPNicheApiCall api;

		Debugger.message("Authentication attempt start.\n");
		session = Session.getInstance(context);

		String version = "";
		try {
			// If the package can't be found the version stays empty and is still sent as
			// app_version.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {}

		api = new GPNicheApiCall("user.login");
		if (md5 != null) {
			api.setParam("md5", md5);
		} else {
			api.setParam("email", email);
			api.setParam("password", password);
			try {
				// The device print goes only with the email path; an IllegalArgumentException just
				// drops it and login goes on.
				api.setParam("io_bb", DevicePrint.ioBegin(context.getApplicationContext()));
			} catch (IllegalArgumentException e) {}
		}

		// Checked after the parameters are set, but before any call is made; e.g. an email with a
		// null password returns null and tells the listener (false, null).
		if (md5 == null && (email == null || password == null)) {
			Debugger.message("  > No user information provided, not attempting login.\n");
			if (listener != null)
				listener.onLogin(false, null);
			return null;
		}

		{
			api.setParam("type", "google");
			api.setParam("device_id", GCMHelper.getId(context));
			api.setParam("device_type", Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE);
			api.setParam("app_version", version);
			api.setParam("udid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
			Debugger.message("  > Calling login API.\n");
			// With a listener the method returns null and the result arrives only through onLogin.
			if (listener != null) {
				api.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
					@Override
					public void onResponse(boolean success, JSONObject response) {
						if (success) {
							int timer = Debugger.startTimer("  > Initializing session object...");
							session.setData(response.optJSONObject("result"));
							session.setApiAuth(response.optString("auth"));
							Debugger.endTimer(timer);
							timer = Debugger.startTimer("  > Initializing popup display system...");
							int showPopup = response.optJSONObject("result").optInt("show_popup", 0);
							int popupId = response.optJSONObject("result").optInt("popup_id", 0);
							new PopupManager(context, showPopup, popupId);
							Debugger.endTimer(timer);
							Debugger.message("  > User authentication completed.\n");
						} else if (response != null && response.optInt("status", 0) == 0 && session.isLoggedIn()) {
							Debugger.message("  > User authentication failed (rejected).\n");
							int timer = Debugger.startTimer("  > Removing existing session object...\n");
							session.logout();
							Debugger.endTimer(timer);
						}
						Debugger.message("  > Notify authentication completed.\n");
						// Called after every response, success or not, so the session is already
						// updated when the listener runs.
						listener.onLogin(success, response);
					}
				});
				api.call();
			} else {
				object = api.call(false);
			}
		}

		return object;
	}

	public interface LoginListener {
		public void onLogin(boolean success, JSONObject response);
	}
}
