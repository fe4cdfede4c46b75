// Stand-in for Flurry analytics (com.flurry.android.FlurryAgent). Analytics is an outside service:
// this keeps what it is given in memory (user, age, gender, open sessions, the latest events) and
// sends nothing. Own code; only the members the app calls.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
	private static final int MAX_EVENTS = 500;

	private static String userId;
	private static int age;
	private static byte gender = -1;
	private static int openSessions;
	private static final List<String> events = new ArrayList<String>();

	private FlurryAgent() {
	}

	public static synchronized void setUserId(String id) {
		userId = id;
	}

	public static synchronized void setAge(int userAge) {
		age = userAge;
	}

	public static synchronized void setGender(byte userGender) {
		gender = userGender;
	}

	public static synchronized void onStartSession(Context context) {
		openSessions++;
	}

	public static synchronized void onEndSession(Context context) {
		openSessions = Math.max(0, openSessions - 1);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		if (events.size() == MAX_EVENTS) {
			events.remove(0);
		}
		events.add(eventId + " " + parameters + " user=" + userId + " age=" + age + " gender=" + gender + " sessions=" + openSessions);
	}
}
