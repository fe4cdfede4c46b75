/*
 * Reports screen sessions and app events to the Flurry analytics library, all through static calls
 * that hold no state of their own. Activity start and stop open and close a Flurry session, while
 * resume and pause log a named event carrying the activity's simple class name. Registration,
 * search, message, photo upload and purchase each log one event keyed by the member's duid; the
 * purchase event adds price and currency to that same map. Every event's parameters come from
 * params, which builds a fresh map on each call.
 */
package com.bribevan.android.util;

import android.app.Activity;
import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics: screen sessions and the app's events, reported to Flurry.
 */
public class TrackingManager {

	public static void trackActivityStart(Activity activity) {
		FlurryAgent.onStartSession(activity);
	}

	public static void trackActivityStop(Activity activity) {
		FlurryAgent.onEndSession(activity);
	}

	public static void trackActivityResume(Activity activity) {
		FlurryAgent.logEvent("ActivityResume", params("activity", activity.getClass().getSimpleName()));
	}

	public static void trackActivityPause(Activity activity) {
		FlurryAgent.logEvent("ActivityPause", params("activity", activity.getClass().getSimpleName()));
	}

	public static void trackRegistration(Context context, String duid) {
		FlurryAgent.logEvent("Registration", params("duid", duid));
	}

	public static void trackSearch(Context context, String duid) {
		FlurryAgent.logEvent("Search", params("duid", duid));
	}

	public static void trackMessageSent(Context context, String duid) {
		FlurryAgent.logEvent("MessageSent", params("duid", duid));
	}

	public static void trackPhotoUpload(Context context, String duid) {
		FlurryAgent.logEvent("PhotoUpload", params("duid", duid));
	}

	public static void trackPurchase(Context context, String duid, String price, String currencyCode) {
		// The map already holds duid, so a purchase event carries three keys, e.g. duid "2001",
		// price "4.99", currency "USD", each passed through as given.
		Map<String, String> params = params("duid", duid);
		params.put("price", price);
		params.put("currency", currencyCode);
		FlurryAgent.logEvent("Purchase", params);
	}

	/**
	 * Returns a new mutable HashMap on each call, so trackPurchase can add keys without touching
	 * another event's parameters.
	 */
	private static Map<String, String> params(String key, String value) {
		Map<String, String> params = new HashMap<String, String>();
		params.put(key, value);
		return params;
	}
}
