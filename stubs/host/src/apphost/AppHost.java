/*
 * The start: a stand-in for the phone and the system that run the app (not a test; CI does not run
 * it). It starts the API server replacement (stubs/server) on 127.0.0.1, points the app's api.url
 * setting at it, gives the device what a phone has (an ANDROID_ID, a Google account, a last known
 * position, the store's billing service, a media provider), launches the manifest's launcher activity in Robolectric,
 * starts each activity the app asks for, runs the main looper and the background tasks until the app
 * settles, and prints the screen it reached (its activity and visible text).
 *
 *   mvn -q test-compile exec:exec@start [-Dseed=<seed.json>] [-Dmd5=<stored login>]
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import apiserver.ApiServer;

import com.android.vending.billing.InAppBillingStandIn;
import com.bribevan.android.activities.MenuActivity;
import com.bribevan.android.activities.SearchResultActivity;
import com.bribevan.android.fragments.QuickChatDialogFragment;
import com.bribevan.android.layout.TitleBar;
import com.bribevan.android.util.PopupManager;
import com.bribevan.android.util.Session;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	/** The activities the system holds, the top one last. */
	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** The request code each was started with (-1: not for a result). */
	private static final List<Integer> requestCodes = new ArrayList<Integer>();

	public static void main(String[] args) {
		Result result = new JUnitCore().run(Request.method(AppHost.class, "start"));
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		ApiServer server = ApiServer.start(0, given("seed"));
		try {
			Application app = phone(server.url());
			if (given("md5") != null) {
				storedLogin(app, server, given("md5"));
			}
			System.out.println("API replacement at " + server.url());
			System.out.println(describe(launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))));
		} finally {
			server.stop();
		}
	}

	private static String given(String name) {
		String value = System.getProperty(name, "");
		return value.isEmpty() ? null : value;
	}

	/** Gives the device what a phone has, and points the app at the API server replacement. */
	public static Application phone(String apiUrl) throws Exception {
		System.setProperty("api.url", apiUrl);
		stack.clear();
		requestCodes.clear();
		newProcess();
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c0ffee4b0b0");
		shadowOf(AccountManager.get(app)).addAccount(new Account("member@example.com", "com.google"));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.7128);
		here.setLongitude(-74.0060);
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		InAppBillingStandIn store = new InAppBillingStandIn(app);
		store.addProduct("membership_1_month", "subs", "$19.99", "1 month", "One month membership");
		store.addProduct("membership_3_months", "subs", "$44.99", "3 months", "Three months membership");
		store.addProduct("membership_12_months", "subs", "$119.99", "12 months", "Twelve months membership");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", InAppBillingStandIn.class.getName()), store);
		MediaScanner.scanned.clear();
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		return app;
	}

	/**
	 * A new process for the app: its static state starts over, as when the phone starts it anew
	 * (Robolectric keeps one class loader for a whole test run).
	 */
	private static void newProcess() throws Exception {
		reset(Session.class, "instance", null);
		reset(MenuActivity.class, "selectedMenuViewTag", null);
		reset(MenuActivity.class, "lastAdUnitId", null);
		reset(MenuActivity.class, "getProductThread", null);
		reset(SearchResultActivity.class, "previouslyLoaded", false);
		reset(PopupManager.class, "pd", null);
		reset(PopupManager.class, "totalLoading", 0);
		reset(TitleBar.class, "numNewMessages", 0);
		reset(QuickChatDialogFragment.class, "quickChatOptions", null);
		Field products = MenuActivity.class.getDeclaredField("billingProducts");
		products.setAccessible(true);
		((Map<?, ?>) products.get(null)).clear();
		reset(com.facebook.Session.class, "activeSession", null);
		Crouton.cancelAllCroutons();
	}

	private static void reset(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Leaves on the device what an earlier run's login left: the login's result and its auth token. */
	public static void storedLogin(Application app, ApiServer server, String md5) throws Exception {
		JSONObject login = post(server, "a", "user.login", "md5", md5);
		if (login.optInt("status") == 1) {
			Session.getInstance(app).setData(login.getJSONObject("result"));
			Session.getInstance(app).setApiAuth(login.optString("auth"));
		}
	}

	/** Posts a form (names and values in turn) to the API replacement, as a client does, and returns its answer. */
	public static JSONObject post(ApiServer server, String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}

	/** Starts an activity as the system would, then follows the app until it settles; returns the top activity. */
	public static Activity launch(Intent intent) {
		start(intent, -1);
		return settle();
	}

	/**
	 * Runs the main looper (its clock kept with the real one) and the background tasks, starts each
	 * activity of the app's own that it asks for, and drops the finished ones, until nothing has
	 * happened and no background task has run for 1.5 s (or 30 s have passed). Returns the top activity, or null when none is left.
	 */
	public static Activity settle() {
		Application app = RuntimeEnvironment.getApplication();
		long deadline = System.currentTimeMillis() + 30000;
		long quietSince = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1500) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			List<Intent> started = new ArrayList<Intent>();
			for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null;) {
				started.add(0, intent);
			}
			Map<Intent, Integer> codes = new IdentityHashMap<Intent, Integer>();
			for (IntentForResult forResult; !stack.isEmpty() && (forResult = shadowOf(top().get()).getNextStartedActivityForResult()) != null;) {
				codes.put(forResult.intent, forResult.requestCode);
			}
			for (Intent next : started) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					start(next, codes.containsKey(next) ? codes.get(next) : -1);
				} else {
					// On a phone another app would open here. Here the intent, and likewise any
					// intent without a component, is only printed.
					System.out.println("(handed to another app: " + next + ")");
				}
				quietSince = System.currentTimeMillis();
			}
			if (started.isEmpty() && (dropFinished() || ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0)) {
				quietSince = System.currentTimeMillis();
			} else if (started.isEmpty()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent intent, int requestCode) {
		if (!stack.isEmpty()) {
			// The old top is stopped before the new one is created. On a phone only its onPause
			// comes first, and onStop follows once the new one has resumed.
			top().pause().stop();
		}
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			// Every intent adds a new activity on top. Launch modes and flags such as
			// FLAG_ACTIVITY_CLEAR_TOP are not honoured, as they are on a phone.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
			stack.add(controller);
			requestCodes.add(requestCode);
			if (controller.get().isFinishing()) {
				// As on a phone, an activity that finishes in onCreate is never started or resumed.
				drop(stack.size() - 1);
			} else {
				controller.start().postCreate(null).resume().visible();
			}
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** Destroys the finished activities. */
	private static boolean dropFinished() {
		boolean dropped = false;
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				if (i == stack.size() - 1) {
					top().pause().stop();
				}
				drop(i);
				dropped = true;
			}
		}
		return dropped;
	}

	/**
	 * Destroys a stopped or just created activity; one started for a result hands its result to the
	 * one below, and the one left on top is brought back.
	 */
	private static void drop(int i) {
		ActivityController<? extends Activity> controller = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		controller.destroy();
		if (i > 0 && requestCode >= 0) {
			Activity finished = controller.get();
			shadowOf(stack.get(i - 1).get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		}
		if (i == stack.size() && !stack.isEmpty()) {
			top().restart().resume();
		}
	}

	/** The activity's name and the text it shows, and that of a dialog showing over it. */
	public static String describe(Activity activity) {
		if (activity == null) {
			return "(no activity left)";
		}
		StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName()).append(":");
		texts(activity.getWindow().getDecorView(), screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			screen.append("\n  dialog:");
			texts(dialog.getWindow().getDecorView(), screen);
		}
		return screen.toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
