package com.bribevan.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;

import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Keeps itself in a static field for the static helpers, and tracks the activity in front through
 * lifecycle callbacks.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {
	private static MyApplication instance;
	private static String resumedActivityName;

	@Override
	public void onCreate() {
		super.onCreate();
		// isDevMode, setDevMode and hasConnection all read instance, so they throw a
		// NullPointerException if called before onCreate has run.
		instance = this;

		// Every screen shows photos through the image loader, which must be set up once.
		ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build())
				.build());

		// Registered after instance is set; from here every activity's resume and pause update
		// resumedActivityName.
		registerActivityLifecycleCallbacks(this);
	}

	/**
	 * Dev mode points the app at the dev server. It is kept in its own preferences file, so it
	 * survives restarts and the session being cleared on logout.
	 */
	public static boolean isDevMode() {
		return devSettings().getBoolean("dev_mode", false);
	}

	public static void setDevMode(boolean devMode) {
		// commit writes synchronously, so the new mode is on disk before the caller goes on.
		devSettings().edit().putBoolean("dev_mode", devMode).commit();
	}

	private static SharedPreferences devSettings() {
		return instance.getSharedPreferences(instance.getPackageName() + ".dev", Context.MODE_PRIVATE);
	}

	public static boolean hasConnection() {
		NetworkInfo network = ((ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as offline, as does a network that exists but
		// is not yet connected.
		return network != null && network.isConnected();
	}

	/** The simple class name of the activity in front, or null when none is. */
	public static String getResumedActivityName() {
		return resumedActivityName;
	}

	public String getDevice() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public String getAndroidVersion() {
		return Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
	}

	/** The device's Google account address, or "" when there is none. */
	public String getMainEmailAccount() {
		for (Account account : AccountManager.get(this).getAccountsByType("com.google")) {
			// Only account names shaped like an email address count; the first match, in
			// AccountManager's order, wins.
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return "";
	}

	/**
	 * Called to fire the "beacon service" once the splash screen has a push registration. The app
	 * holds no beacon service, no server action and no manifest entry for one, so there is nothing
	 * to start: the request is only logged.
	 */
	public void startService(boolean start) {
		Utils.logInfo("Beacon service " + (start ? "start" : "stop") + " requested; the app has no beacon service.");
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedActivityName = activity.getClass().getSimpleName();
	}

	@Override
	public void onActivityPaused(Activity activity) {
		// Cleared on pause, so between one activity's pause and the next one's resume the name is
		// null.
		resumedActivityName = null;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
