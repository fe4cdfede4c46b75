package com.bribevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import apiserver.ApiServer;
import apphost.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Runs the app as the start does: the API replacement on 127.0.0.1 with the test's seed, the phone
 * and the system from apphost.AppHost, and a new process for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ApiServer server;
	protected Application app;

	/** The replacement's seed (JSON text), or null for none. */
	protected String seed() {
		return null;
	}

	@Before
	public void startPhone() throws Exception {
		// The app is built against server.url(), so it reaches this test's own server.
		server = ApiServer.start(0, seed());
		app = AppHost.phone(server.url());
	}

	@After
	public void stopServer() {
		// Stopped after every test so the next test starts against a fresh server and seed.
		server.stop();
	}

	/** Starts the app from its launcher as a member whose earlier login is stored (md5), and returns the screen it settles on. */
	protected Activity startAs(String md5) throws Exception {
		// A null md5 starts the app with no stored login.
		if (md5 != null) {
			AppHost.storedLogin(app, server, md5);
		}
		return AppHost.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens a screen of the app as a tap elsewhere would, and returns it once the app settles. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Class<T> screen, String... extras) {
		Intent intent = new Intent(app, screen);
		// Extras are name, value pairs. A trailing odd value is ignored.
		for (int i = 0; i + 1 < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return (T) AppHost.launch(intent);
	}

	/** Lets the app run until it settles, and returns the screen on top. */
	protected Activity settle() {
		return AppHost.settle();
	}

	/** Calls the API replacement as another client would (form fields as name, value pairs). */
	protected JSONObject api(String... form) throws Exception {
		return AppHost.post(server, form);
	}

	/** Calls an action as the member with this login would from another device, to see what the server holds. */
	protected JSONObject apiAs(String md5, String action, String... params) throws Exception {
		// The form is "a", action, "auth", token, and then the caller's pairs.
		String[] form = new String[params.length + 4];
		form[0] = "a";
		form[1] = action;
		form[2] = "auth";
		// Logs in afresh on each call, so this token is separate from the app's own session.
		form[3] = api("a", "user.login", "md5", md5).getString("auth");
		System.arraycopy(params, 0, form, 4, params.length);
		return api(form);
	}

	/** The first view of this type in the tree, or null. */
	protected static <T extends View> T find(View view, Class<T> type) {
		// The view itself is checked before its children, depth first.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Lets the screen draw its next frames, without waiting for the app's calls out, and returns how many rows the list then shows. */
	protected static int rowsShown(View list) {
		// Advances the main looper 100 ms and runs only main-thread work due by then. Background
		// calls stay pending, so tests can see the state mid-load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return ((ViewGroup) list).getChildCount();
	}

	/** Taps a view of the screen and returns the screen the app settles on. */
	protected Activity tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return settle();
	}
}
