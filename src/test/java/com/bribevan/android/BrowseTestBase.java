package com.bribevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** What the browse job tests (menu, dashboard, search, feed, match game, friends) do alike. */
abstract class BrowseTestBase extends AppTestBase {

	/** Opens the screen's side menu, taps the item and returns the screen the app settles on. */
	protected Activity menu(Activity screen, int item) {
		// The first tap opens the side menu from the title bar button, and the second picks the
		// item inside it.
		return tap(tap(screen, R.id.titlebar_menu_button), item);
	}

	/** The dialog showing last, or null. */
	protected static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Searches newest first and skips dialogs already dismissed and dialogs that are not
		// AlertDialogs.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()) {
				return (AlertDialog) shown.get(i);
			}
		}
		return null;
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity screen, int id) {
		return text(screen.getWindow().getDecorView(), id);
	}

	/** The usernames the rows of a list or grid show, top to bottom. */
	protected static List<String> names(Activity screen, int list) {
		List<String> names = new ArrayList<String>();
		ViewGroup rows = (ViewGroup) screen.findViewById(list);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Every row must contain a TextView with id profileUsername.
			names.add(text(rows.getChildAt(i), R.id.profileUsername));
		}
		return names;
	}

	/** The first shown view under root showing this text, or null. */
	protected static View withText(View root, String text) {
		// A hidden subtree is skipped whole, even if it holds matching text.
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Seed members (JSON array items, each with a comma before it), all with the same fields. */
	protected static String members(int count, String fields) {
		StringBuilder json = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Each item starts with ", ". Callers strip the first comma with substring(1) inside
			// "[...]". A count of 0 gives "".
			json.append(", {").append(fields).append("}");
		}
		return json.toString();
	}
}
