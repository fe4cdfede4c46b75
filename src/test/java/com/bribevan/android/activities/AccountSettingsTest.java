/*
 * Walks Ben through the account settings sections, feedback and auto-reply settings, then checks
 * each change on screen and in the fake server. The server side is checked through api calls or
 * its stored records. Each step taps a control and carries on with the activity that comes back,
 * and alert dialogs are closed with press, which also returns the next screen. Saved values are
 * checked by finishing the activity and opening a fresh AccountSettingsActivity, so they are read
 * again rather than kept in the old views.
 */
package com.bribevan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribevan.android.MyApplication;
import com.bribevan.android.R;
import com.bribevan.android.layout.WywaSettingsItemView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Account settings (login, privacy, notifications, blocked members, dev server, language), feedback and auto-replies. */
public class AccountSettingsTest extends JobTestBase {
	@Override
	protected String seed() {
		return "{\"members\": [{\"username\": \"Ben\", \"email\": \"ben@example.com\", \"password\": \"secret1\", \"md5\": \"ben-md5\"},"
				+ " {\"username\": \"Dave\", \"duid\": 2004}], \"blocks\": [{\"from\": \"Ben\", \"to\": \"Dave\"}]}";
	}

	private Activity settings() throws Exception {
		// Starts logged in as Ben and opens settings from the menu.
		return tap(startAs("ben-md5"), R.id.menu_item_settings);
	}

	private static boolean checked(Activity screen, int id) {
		return ((CheckBox) screen.findViewById(id)).isChecked();
	}

	@Test
	public void settingsShowTheAccountAndSaveEmailPrivacyAndNotifications() throws Exception {
		Activity screen = settings();
		assertEquals("ben@example.com", ((TextView) screen.findViewById(R.id.newEmail)).getText().toString());
		// Push notifications start on, though the seed does not set them.
		assertTrue(checked(screen, R.id.checkboxPushNotifications));

		screen = tap(screen, R.id.accountSettingsLoginSettings);
		type(screen, R.id.newEmail, "benny@example.com");
		// Each section's save button is tapped before the next section is opened.
		screen = tap(tap(screen, R.id.buttonChangeEmail), R.id.accountSettingsProfileSettings);
		((CheckBox) screen.findViewById(R.id.checkboxDiscreet)).setChecked(true);
		screen = tap(tap(screen, R.id.buttonSaveProfileSettings), R.id.accountSettingsNotificationSettings);
		((CheckBox) screen.findViewById(R.id.checkboxPushNotifications)).setChecked(false);
		screen = tap(screen, R.id.buttonSaveNotificationSettings);
		// Finishing the screen makes the later open build it again from the saved values.
		screen.finish();

		screen = open(AccountSettingsActivity.class);
		assertEquals("benny@example.com", ((TextView) screen.findViewById(R.id.newEmail)).getText().toString());
		assertTrue(checked(screen, R.id.checkboxDiscreet));
		// Inactive was never touched and must stay off.
		assertFalse(checked(screen, R.id.checkboxInactive));
		assertFalse(checked(screen, R.id.checkboxPushNotifications));
	}

	@Test
	public void aPasswordChangeNeedsTheCurrentPassword() throws Exception {
		Activity screen = tap(settings(), R.id.accountSettingsLoginSettings);
		// secret9 is not Ben's password, secret1, so the change must be refused.
		type(screen, R.id.currentPassword, "secret9");
		type(screen, R.id.newPassword, "better22");
		screen = tap(screen, R.id.buttonChangePassword);
		assertTrue(shown(screen), shown(screen).contains("The current password is not correct."));

		// The neutral button dismisses the error, and the login section is opened again.
		screen = tap(press(AlertDialog.BUTTON_NEUTRAL), R.id.accountSettingsLoginSettings);
		type(screen, R.id.currentPassword, "secret1");
		type(screen, R.id.newPassword, "better22");
		tap(screen, R.id.buttonChangePassword);

		// A login with the new password returning status 1 shows the change reached the server.
		assertEquals(1, api("a", "user.login", "email", "ben@example.com", "password", "better22").getInt("status"));
	}

	@Test
	public void blockedMembersAreListedOpenedAndUnblocked() throws Exception {
		Activity screen = tap(settings(), R.id.accountSettingsManageBlockedUsers);
		ListView list = (ListView) screen.findViewById(R.id.blockedList);
		// Dave is Ben's one blocked member from the seed.
		assertEquals("Dave", ((TextView) list.getChildAt(0).findViewById(R.id.profileUsername)).getText().toString());

		list.getChildAt(0).findViewById(R.id.profileUsername).performClick();
		Activity profile = settle();
		assertEquals(ProfileActivity.class, profile.getClass());
		assertEquals("2004", profile.getIntent().getStringExtra("duid"));
		// Closing the profile returns to the list, whose rows are used again below.
		profile.finish();
		settle();

		list.getChildAt(0).findViewById(R.id.blockListDeleteButton).performClick();
		settle();
		// Unblocking empties both the list adapter and the server's blocked list.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, api("a", "user.get_blocked_users", "auth", com.bribevan.android.util.Session.getInstance(app).getApiAuth())
				.getJSONObject("result").getJSONArray("blocked_users").length());
	}

	@Test
	public void eightTouchesOnTheVersionSwitchToTheDevServerAndRestart() throws Exception {
		Activity screen = settings();
		TextView version = (TextView) screen.findViewById(R.id.versionString);
		// Eight ACTION_DOWN events at the origin with time 0 make up the eight touches.
		for (int i = 0; i < 8; i++) {
			version.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		}
		screen = settle();

		// The app restarts on the dashboard in dev mode, and the version label then ends with
		// .dev.
		assertTrue(MyApplication.isDevMode());
		assertEquals(DashboardActivity.class, screen.getClass());
		assertTrue(((TextView) tap(screen, R.id.menu_item_settings).findViewById(R.id.versionString)).getText().toString().endsWith(".dev"));
	}

	@Test
	public void theLanguageIsChosenOnWelcomeAndInSettings() throws Exception {
		Activity screen = tap(startAs(null), R.id.languageButton);
		// Item 1 on the welcome screen's language list must show as Español.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		screen = press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(WelcomeActivity.class, screen.getClass());
		assertEquals("Español", ((Button) screen.findViewById(R.id.languageButton)).getText().toString());

		screen = tap(settings(), R.id.accountSettingsChangeLanguage);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		screen = press(AlertDialog.BUTTON_POSITIVE);

		assertEquals(DashboardActivity.class, screen.getClass());
		List<JSONObject> sent = server.store().devices;
		// The last device record must be a user.login sent with lang fr after item 2 is picked in
		// settings.
		assertEquals("user.login fr", sent.get(sent.size() - 1).getString("a") + " " + sent.get(sent.size() - 1).getString("lang"));
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() throws Exception {
		Activity screen = tap(startAs("ben-md5"), R.id.menu_item_feedback);
		screen = tap(screen, R.id.feedbackButton);
		// An empty message is refused with the UnableToSendMessage text.
		assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.UnableToSendMessage)));

		screen = press(AlertDialog.BUTTON_NEUTRAL);
		type(screen, R.id.feedbackText, "Please add more cities.");
		screen = tap(screen, R.id.feedbackButton);
		assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.FeedbackSent)));
		// Confirming the sent notice returns to the dashboard, and the server keeps the message as
		// a support mail.
		assertEquals(DashboardActivity.class, press(AlertDialog.BUTTON_NEUTRAL).getClass());
		assertEquals("Please add more cities.", server.store().supportMails.get(0).getString("message"));
	}

	@Test
	public void autoRepliesAreLoadedChangedAndSavedFromTheSettingsMenu() throws Exception {
		Activity screen = tap(settings(), R.id.accountSettingsWywaSettings);
		assertEquals(WywaSettingsActivity.class, screen.getClass());
		WywaSettingsItemView winks = (WywaSettingsItemView) screen.findViewById(R.id.wywa_settings_winks);
		WywaSettingsItemView chats = (WywaSettingsItemView) screen.findViewById(R.id.wywa_settings_quick_chats);
		assertFalse(((CheckBox) winks.findViewById(R.id.wywa_settings_item_checkbox)).isChecked());

		((CheckBox) winks.findViewById(R.id.wywa_settings_item_checkbox)).setChecked(true);
		((Spinner) winks.findViewById(R.id.wywa_settings_item_options)).setSelection(2);
		((CheckBox) chats.findViewById(R.id.wywa_settings_item_checkbox)).setChecked(true);
		// Winks are switched on with option 2, and quick chats are switched on with a custom
		// message typed after customize is pressed.
		chats.findViewById(R.id.wywa_settings_item_customize).performClick();
		((TextView) chats.findViewById(R.id.wywa_settings_item_custom_message)).setText("Back soon!");
		screen = tap(screen, R.id.button_save_wywa_settings);
		assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.wywa_settings_saved)));
		assertEquals(AccountSettingsActivity.class, press(AlertDialog.BUTTON_NEUTRAL).getClass());

		JSONObject saved = api("a", "messaging.get_wywa_settings", "auth", com.bribevan.android.util.Session.getInstance(app).getApiAuth())
				.getJSONObject("result");
		// The server stores option position 2 for winks and the typed custom text for quick chats.
		assertEquals("2", saved.getJSONObject("WYWA_WINK").getString("setting"));
		assertEquals("Back soon!", saved.getJSONObject("WYWA_QUICKCHAT").getString("custom_text"));
		// Rated replies were never touched and stay off.
		assertEquals("off", saved.getJSONObject("WYWA_RATED").getString("setting"));
	}
}
