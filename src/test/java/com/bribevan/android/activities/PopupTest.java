/*
 * Shows that each of the five popups seeded for Ben appears on a later start, and that its answer
 * reaches the server. Each startAs call brings up the next pending popup, and the test answers it
 * through its own view: a popup window, dialog buttons, a banner's close button, or a store link.
 * The server records every answer in popupAnswers, and the final check joins their responses in
 * order. The five answers, yes, no, cancel, yes, yes, follow the order of the steps.
 */
package com.bribevan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bribevan.android.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;


/** The popups the server asks for at login (PopupManager types 1-5), each answer sent with user.mod_popup. */
public class PopupTest extends JobTestBase {
	@Override
	protected String seed() {
		// One popup of each type 1 to 5 for Ben, given in the order the test expects to meet them.
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\"}],"
				+ " \"popups\": [{\"member\": \"Ben\", \"type\": 1}, {\"member\": \"Ben\", \"type\": 2}, {\"member\": \"Ben\", \"type\": 3},"
				+ " {\"member\": \"Ben\", \"type\": 4}, {\"member\": \"Ben\", \"type\": 5}]}";
	}

	/** Presses a button of the custom dialog on top (0 = yes, 1 = no). */
	private Activity answer(int button) {
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.customDialogButtonHolder)).getChildAt(button).performClick();
		return settle();
	}

	@Test
	public void eachPopupTypeIsShownAfterLoginAndItsAnswerSent() throws Exception {
		startAs("ben-md5");
		// The first popup is a PopupWindow, not a dialog, so it is taken from the application's
		// shadow.
		PopupWindow flirt = shadowOf(app).getLatestPopupWindow();
		assertTrue(flirt.isShowing());
		// Answers "yes", the first response in the final check.
		flirt.getContentView().findViewById(R.id.flirtPopupYesButton).performClick();

		assertTrue(shown(startAs(null)).contains(app.getString(R.string.PopupUploadPhotoTitle)));
		// Declines the photo-upload popup, giving "no".
		answer(1);

		Activity screen = startAs(null);
		// Closing the rate-the-app banner is recorded as "cancel".
		screen.findViewById(R.id.bannerRateAppClose).performClick();

		assertTrue(shown(startAs(null)).contains(app.getString(R.string.PopupWantsToMeetTitle)));
		// Accepting "wants to meet" opens the match game and is sent as "yes".
		assertEquals(MatchGameActivity.class, answer(0).getClass());

		assertTrue(shown(startAs(null)).contains(app.getString(R.string.PopupUpgradeAppTitle)));
		((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.customDialogButtonHolder)).getChildAt(0).performClick();
		// Accepting the upgrade popup hands a market: link to another app, and is sent as "yes".
		assertEquals("market", handedToOtherApp().getData().getScheme());
		// Lets the app run once more before the recorded answers are read.
		settle();

		StringBuilder sent = new StringBuilder();
		for (JSONObject a : server.store().popupAnswers) {
			sent.append(a.getString("response")).append(' ');
		}
		// Each response is followed by a space, hence the trailing one.
		assertEquals("yes no cancel yes yes ", sent.toString());
	}
}
