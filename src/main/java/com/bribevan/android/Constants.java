package com.bribevan.android;

import com.bribevan.android.activities.DashboardActivity;

/**
 * Values read across screens: the language codes must match the localeLanguageOptions entries, and
 * the ages the range the API accepts.
 */
public class Constants {
	/** Where a signed-in user lands: after login, registration, and deep links without a route. */
	public static final Class<?> DEFAULT_ACTIVITY_CLASS = DashboardActivity.class;

	/**
	 * Languages the app may be shown in, as lower-case codes; the first is the fallback. Each needs
	 * an entry in the localeLanguageOptions array.
	 */
	public static final String[] ALLOWED_LANGUAGES = { "en", "es", "fr", "de", "it", "pt" };

	/** The age range the API accepts, for searches and birth dates. */
	public static final int API_MIN_AGE = 18;
	public static final int API_MAX_AGE = 99;
}
