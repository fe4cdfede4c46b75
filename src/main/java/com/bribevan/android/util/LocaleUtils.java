/*
 * Manages the app's display language. The chosen code is saved in a private preferences file named
 * after the package plus ".locale", then applied as the default Locale and to the application
 * resources' configuration. The list of allowed languages comes from a string-array resource and
 * feeds a single-choice dialog. init fills the static keys, values, checkedItem and languageName,
 * which promptUserLanguageSelection reads, so init or loadLocale must run before the dialog is
 * shown.
 */
package com.bribevan.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.activities.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class LocaleUtils {

	private static String languageName;
	private static List<String> keys = new ArrayList<String>();
	private static List<String> values = new ArrayList<String>();
	/**
	 * Index into keys and values of the language currently in effect; stays 0 when none of the
	 * allowed entries match.
	 */
	private static int checkedItem = 0;
	
	/**
	 * Default values from arrays/localeLanguageOptions
	 * @param context
	 */
	public static void init(Context context) {
		// Clearing first stops repeated init calls from appending duplicate entries.
		if (keys.size() > 0 || values.size() > 0) {
			keys.clear();
			values.clear();
		}
		
		// Fallback label, used when the current locale matches no allowed entry.
		languageName = context.getString(R.string.Languages);
		
		final String[] arr = context.getResources().getStringArray(R.array.localeLanguageOptions);
		for (int i=0; i<arr.length; i++) {
			// Each entry is split on a literal pipe: vals[0] is the language code and vals[1] its
			// display label. Entries whose code is not allowed are skipped.
			String[] vals = arr[i].split("\\|");
			for (int j=0; j<Constants.ALLOWED_LANGUAGES.length; j++)
				if (Constants.ALLOWED_LANGUAGES[j].equals(vals[0])) {
					// add these values
					keys.add(vals[0]);
					values.add(vals[1]);
					// Compares against the current default Locale. loadLocale therefore calls init
					// after changeLanguage, so the checked item reflects the newly applied
					// language.
					if (Locale.getDefault().getLanguage().toLowerCase().equals(Constants.ALLOWED_LANGUAGES[j])) {
						checkedItem = keys.size()-1;
						languageName = vals[1];
					}
					break;
				}
		}
	}

	public static void loadLocale(Context context) {
		String language = getLanguage(context);
		changeLanguage(context, language);		
		// Running init last also means the option labels are read from the resources under the new
		// configuration.
		init(context);
	}
	
	public static void changeLanguage(Context context, String language) {
		language = language.toLowerCase();		// lowercase everything!
		
		// is this language allowed?
		List<String> languageOptions = Arrays.asList(Constants.ALLOWED_LANGUAGES);
		// Any code not in the allowed list falls back to the first allowed language.
		if (!languageOptions.contains(language))
			language = languageOptions.get(0);
		
		// Change language in 3 locations
		String country = Locale.getDefault().getCountry();
		Locale locale = new Locale(language, country);
		
		saveLocale(context, language);

		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		// Strings read from resources afterwards use the new locale. The OK handler below restarts
		// the home activity so screens are rebuilt.
		context.getApplicationContext().getResources().updateConfiguration(config, context.getApplicationContext().getResources().getDisplayMetrics());
	}

	public static String getLanguage(Context context) {
		String langPref = "Language";
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".locale", Context.MODE_PRIVATE);
		String language = prefs.getString(langPref, null);
		// null means no language has been saved yet, so the current default locale's language is
		// used.
		if (language == null)
			language = Locale.getDefault().getLanguage().toLowerCase();
		if (language == null)
			language = Constants.ALLOWED_LANGUAGES[0].toLowerCase();	// lowercase!
		return language;
	}
	
	public static void saveLocale(Context context, String language) {
		// save it
		String langPref = "Language";
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(context.getPackageName() + ".locale", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(langPref, language.toLowerCase());
		// commit writes to storage synchronously before returning.
		editor.commit();
	}
	
	public static String getLanguageName() {
		return languageName;
	}
	
	public static void promptUserLanguageSelection(final BaseActivity activity, final Class<?> homeClass) {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.LanguageSettings)
		.setSingleChoiceItems(values.toArray(new String[values.size()]), checkedItem, null)
		.setNegativeButton(R.string.Cancel, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The checked position indexes keys directly, because values and keys were filled
				// in the same order by init.
				int selectedPosition = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
	        	changeLanguage(activity, keys.get(selectedPosition));
	        	dialog.dismiss();
	        	// The stack is cleared before the home class starts, and the current activity
	        	// finishes last.
	        	activity.clearStack();
	        	activity.startActivity(new Intent(activity.getApplicationContext(), homeClass));
	        	activity.finish();
			}
		})
		.show();
	}
}
