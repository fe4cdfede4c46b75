package com.bribevan.android.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import apphost.AppHost;

import com.bribevan.android.AppTestBase;
import com.bribevan.android.R;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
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
		AutoCompleteTextView field = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), AutoCompleteTextView.class);
		field.setText(typed);
		settle();
		field.setListSelection(0);
		field.performCompletion();
		return press(AlertDialog.BUTTON_POSITIVE);
	}

	protected static <T extends View> T find(View view, Class<T> type) {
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

	/** Follows a link as the system does: the app's activity whose intent filter takes it. */
	protected Activity follow(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		intent.setClassName(app, app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return AppHost.launch(intent);
	}

	/** Runs the app until it hands an intent to another app (e.g. the browser), and returns that intent. */
	protected Intent handedToOtherApp() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			Intent next = shadowOf(app).peekNextStartedActivity();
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
		for (int i = 0; i < 20 && !condition.test(top); i++) {
			top = settle();
		}
		return top;
	}

	/** Calls an action of the server replacement as another client would (form fields as name, value pairs). */
	protected JSONObject api(String... form) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i + 1 < form.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(java.net.URLEncoder.encode(form[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
		connection.setDoOutput(true);
		connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}
}
