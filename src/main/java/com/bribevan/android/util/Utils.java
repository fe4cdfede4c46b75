package com.bribevan.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.text.format.DateUtils;
import android.util.Log;

import com.bribevan.android.MyApplication;
import com.bribevan.android.R;
import com.bribevan.android.activities.SplashscreenActivity;
import com.google.android.gms.maps.model.LatLng;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class Utils {
	private static final String TAG = "bribevan";

	/**
	 * Returns true only when the package is installed; NameNotFoundException is how absence is
	 * reported.
	 */
	public static boolean checkForOldVersion(Context context) {
		try {
			context.getPackageManager().getPackageInfo(SplashscreenActivity.OLD_VERSION_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The most recent last-known position of any enabled provider, or null when there is none. */
	public static LatLng getLocation(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// Only enabled providers are asked. Each last known fix can be old, so the newest by
		// getTime wins.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		// Null when no enabled provider has a fix yet.
		return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
	}

	/** Joins the values with commas and no spaces, as multi-select values are sent: "ASIAN,WHITE". */
	public static String createStringFromCollection(Collection<String> values) {
		// An empty collection gives "". A comma goes only before the second and later values.
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(value);
		}
		return sb.toString();
	}

	/** Age in whole years today; a birthday later this year does not count yet. */
	public static int calculateAge(Date birthDate) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthDate);
		Calendar today = Calendar.getInstance();
		// Born on the 17th of month 5 and checked on the 16th of month 5 thirty years later: 30 -
		// 1 = 29.
		int age = today.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (today.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (today.get(Calendar.MONTH) == birth.get(Calendar.MONTH) && today.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}

	public static void logDebug(String message) {
		Log.d(TAG, message);
	}

	public static void logVerbose(String message) {
		Log.v(TAG, message);
	}

	public static float convertDpToPixel(float dp, Context context) {
		// At density 1.5, 16 dp gives 24 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** Whether the activity with that simple class name is the one in front. */
	public static boolean isActivityOpen(Context context, String activityName) {
		// Only simple names are compared, so same-named activities in different packages both
		// match.
		return activityName.equals(MyApplication.getResumedActivityName());
	}

	public static void vibrateAlert(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(300);
	}

	/** A blurred copy of the bitmap: a box blur of the given radius, across then down. */
	public static Bitmap fastblur(Bitmap source, int radius) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] pixels = new int[width * height];
		// Holds the first pass transposed, height rows of width pixels each.
		int[] turned = new int[width * height];
		source.getPixels(pixels, 0, width, 0, 0, width, height);
		// Rows of pixels are blurred into turned as columns. Blurring turned's rows then blurs the
		// original columns and transposes back, so pixels ends upright.
		blurRows(pixels, turned, width, height, radius);
		blurRows(turned, pixels, height, width, radius);
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	/** Blurs each row of in (width x height) and writes it as a column of out (height x width). */
	private static void blurRows(int[] in, int[] out, int width, int height, int radius) {
		// The number of pixels in the window. For example, radius 3 gives 7.
		int span = 2 * radius + 1;
		for (int y = 0; y < height; y++) {
			int row = y * width;
			int[] sum = new int[4];
			for (int i = -radius; i <= radius; i++) {
				// Primes the window centred on x = 0. Indices outside the row clamp to the edge
				// pixel, so edge pixels count more than once.
				addChannels(sum, in[row + Math.min(Math.max(i, 0), width - 1)], 1);
			}
			for (int x = 0; x < width; x++) {
				// The window is written before it slides, so position x averages x - radius
				// through x + radius.
				out[x * height + y] = (sum[0] / span) << 24 | (sum[1] / span) << 16 | (sum[2] / span) << 8 | (sum[3] / span);
				// Adds the pixel entering on the right and drops the one leaving on the left, both
				// clamped to the row.
				addChannels(sum, in[row + Math.min(x + radius + 1, width - 1)], 1);
				addChannels(sum, in[row + Math.max(x - radius, 0)], -1);
			}
		}
	}

	private static void addChannels(int[] sum, int pixel, int sign) {
		// An unsigned shift, so an alpha of 0xff does not sign-extend into a negative sum.
		sum[0] += sign * (pixel >>> 24);
		sum[1] += sign * ((pixel >> 16) & 0xff);
		sum[2] += sign * ((pixel >> 8) & 0xff);
		sum[3] += sign * (pixel & 0xff);
	}

	/** How long ago a unix time (seconds) was, e.g. "5 minutes ago", in the device's language. */
	public static String readableTimestamp(Context context, Integer unixSeconds) {
		// Multiplying by 1000L widens to long. Seconds around 1.7e9 times 1000 would overflow an
		// int. A null Integer fails on unboxing.
		return DateUtils.getRelativeTimeSpanString(unixSeconds * 1000L, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** Shows a crouton at the top of a menu screen's content (R.id.content), just below its title bar. */
	public static void showCroutonBelowTitleBar(Activity activity, String text, Style style) {
		Crouton.makeText(activity, text, style, R.id.content).show();
	}

	public static String upperFirst(String text) {
		// The empty case returns early because substring(0, 1) would throw on "". toUpperCase uses
		// the default locale.
		return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
	}
}
