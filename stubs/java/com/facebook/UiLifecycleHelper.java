// Stand-in for the Facebook Android SDK 3.x (com.facebook.UiLifecycleHelper): ties an activity's
// lifecycle to the active session. As the SDK does, onCreate makes sure an active (not opened)
// session exists, and the activity's callback is registered with it from onResume to onPause, so
// a session opened while the activity is in front reaches the callback. Own code.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {

	private final Session.StatusCallback callback;
	private Session session;

	/**
	 * A null activity is ignored here; the SDK's helper throws IllegalArgumentException for it.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		this.callback = callback;
	}

	public void onCreate(Bundle savedInstanceState) {
		Session.getOrCreateActiveSession();
	}

	public void onResume() {
		session = Session.getOrCreateActiveSession();
		if (callback != null) {
			session.addCallback(callback);
		}
	}

	public void onPause() {
		if (session != null) {
			session.removeCallback(callback);
			session = null;
		}
	}

	/** The stand-in has no sign-in screen, so no result ever comes back to hand on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The session lives for the process; nothing to save. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
