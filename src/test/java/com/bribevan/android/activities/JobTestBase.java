package com.bribevan.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import apphost.AppHost;

import com.bribevan.android.AppTestBase;
import com.bribevan.android.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.Predicate;

/** Helpers of the sign-in, settings and payment job tests: filling screens, answering dialogs, following links. */
public abstract class JobTestBase extends AppTestBase {
	/** What the screen shows, with the dialog over it. */
	protected static String shown(Activity screen) {
		return AppHost.describe(screen);
	}

	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	protected static String error(Activity screen, int id) {
		CharSequence error = ((TextView) screen.findViewById(id)).getError();
		// Null when no error is set, so a test can tell no error from an empty marker error.
		return error == null ? null : error.toString();
	}

	/** Presses a button of the alert on top and lets the app settle. */
	protected Activity press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		return settle();
	}

	/** Opens the location dialog, types into it and picks its first suggestion. */
	protected Activity pickPlace(Activity screen, String typed) {
		tap(screen, R.id.locationEdit);
		// The location picker is a dialog, so its field is found in the dialog's window, not in
		// the screen.
		AutoCompleteTextView field = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AutoCompleteTextView.class);
		field.setText(typed);
		// Settling first lets the suggestions arrive before the first row is selected.
		settle();
		field.setListSelection(0);
		field.performCompletion();
		return press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Follows a link as the system does: the app's activity whose intent filter takes it. */
	protected Activity follow(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// Null if no activity takes the link, and that fails here with a NullPointerException.
		intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return AppHost.launch(intent);
	}

	/** Runs the app until it hands an intent to another app (e.g. the browser), and returns that intent. */
	protected Intent handedToOtherApp() throws InterruptedException {
		// At most 300 rounds. Each advances the main looper 50 ms and sleeps 50 ms so background
		// threads run, about 15 s of real time. Null means nothing was handed over.
		for (int i = 0; i < 300; i++) {
			Intent next = shadowOf(app).peekNextStartedActivity();
			// An intent with no component is not aimed at one of the app's own activities.
			if (next != null && next.getComponent() == null) {
				return shadowOf(app).getNextStartedActivity();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return null;
	}

	/** Lets the app run until its top screen meets the condition (at most about 30 s), and returns that screen. */
	protected Activity settleUntil(Predicate<Activity> condition) {
		Activity top = settle();
		// At most 21 settles in all; the last screen is returned even if the condition never held.
		for (int i = 0; i < 20 && !condition.test(top); i++) {
			top = settle();
		}
		return top;
	}
}
