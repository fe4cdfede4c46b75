package com.bribevan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.util.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Log in and out, forgotten password, registration with e-mail, its thanks page and step 2. */
public class LoginRegisterTest extends JobTestBase {
	@Override
	protected String seed() {
		// Ben's password secret1 is the right one for the login test, and his e-mail is what the
		// refused registration collides with.
		return "{\"members\": [{\"username\": \"Ben\", \"email\": \"ben@example.com\", \"password\": \"secret1\", \"gender\": \"MAN\"}]}";
	}

	@Test
	public void logInFromWelcomeThenLogOutFromTheMenu() throws Exception {
		Activity screen = tap(startAs(null), R.id.welcomeLoginButton);
		type(screen, R.id.inputEmail, "ben@example.com");
		type(screen, R.id.inputPassword, "secret1");
		screen = tap(screen, R.id.buttonLogin);

		assertEquals(Constants.DEFAULT_ACTIVITY_CLASS, screen.getClass());
		String auth = Session.getInstance(app).getApiAuth();
		// A status of 1 for this token means the server accepts it. After logout the same call
		// must give 0, so logout revokes the token on the server, not only in the local session.
		assertEquals(1, api("a", "user.get_account_settings", "auth", auth).getInt("status"));

		screen = tap(screen, R.id.menu_item_logout);

		assertEquals(WelcomeActivity.class, screen.getClass());
		assertFalse(Session.getInstance(app).isLoggedIn());
		assertEquals(0, api("a", "user.get_account_settings", "auth", auth).getInt("status"));
	}

	@Test
	public void loginChecksItsFieldsThenRefusesAWrongPassword() throws Exception {
		Activity screen = open(LoginActivity.class);
		// Both values fail the app's own checks (an e-mail with no dot after the domain, a
		// password of five characters). The errors appear inline and no alert is opened.
		type(screen, R.id.inputEmail, "ben@example");
		type(screen, R.id.inputPassword, "12345");
		screen = tap(screen, R.id.buttonLogin);

		assertEquals(app.getString(R.string.EmailRequired), error(screen, R.id.inputEmail));
		assertEquals(app.getString(R.string.PasswordRequired), error(screen, R.id.inputPassword));
		assertNull(ShadowDialog.getLatestDialog());

		type(screen, R.id.inputEmail, "ben@example.com");
		// The format is valid this time, so the request reaches the server and is refused, leaving
		// the screen on login with the "unable to log in" alert.
		type(screen, R.id.inputPassword, "secret2");
		screen = tap(screen, R.id.buttonLogin);

		assertEquals(LoginActivity.class, screen.getClass());
		assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.UnableToLogin)));
		assertFalse(Session.getInstance(app).isLoggedIn());
	}

	@Test
	public void forgottenPasswordSendsAReset() throws Exception {
		Activity screen = tap(open(LoginActivity.class), R.id.buttonForgotPassword);
		type(screen, R.id.inputEmail, "ben@example.com");
		screen = tap(screen, R.id.buttonResetPassword);

		assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.ResetPasswordSent)));
		assertEquals(LoginActivity.class, press(AlertDialog.BUTTON_NEUTRAL).getClass());
		// The reset request recorded by the server carries the e-mail typed on the reset screen.
		assertEquals("ben@example.com", server.store().passwordResets.get(0).getString("email"));
	}

	@Test
	public void registerWithEmailThenTheThanksPageAndStep2() throws Exception {
		Activity screen = tap(startAs(null), R.id.welcomeRegisterButton);
		// The form opens with these e-mail and location values already filled in, before the test
		// types anything.
		assertEquals("member@example.com", ((TextView) screen.findViewById(R.id.inputEmail)).getText().toString());
		assertEquals("New York, NY", ((TextView) screen.findViewById(R.id.locationEdit)).getText().toString());

		screen = tap(screen, R.id.termsText);
		assertTrue(shown(screen), shown(screen).contains("at least 18 years old"));
		ShadowDialog.getLatestDialog().dismiss();
		screen = pickPlace(screen, "Bost");
		// The picked place appears as the field's hint, not its text.
		assertEquals("Boston, MA", ((TextView) screen.findViewById(R.id.locationEdit)).getHint().toString());
		screen = tap(screen, R.id.inputBirthDate);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1990, 4, 17);
		screen = press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("May 17, 1990", ((TextView) screen.findViewById(R.id.inputBirthDate)).getHint().toString());
		screen = tap(tap(screen, R.id.genderMale), R.id.seekingFemale);
		type(screen, R.id.inputPassword, "secret9");
		// The click is done without settling, because the app leaves for another app.
		// handedToOtherApp polls up to 300 times, 50 ms apart, for an intent with no component of
		// the app.
		screen.findViewById(R.id.buttonRegister).performClick();
		Intent thanks = handedToOtherApp();

		// Entry 1 of the recorded devices list is the user.register request. Gender MAN and
		// seeking WOMAN come from the two taps above, and 02108 is the location picked as "Boston,
		// MA".
		JSONObject sent = server.store().devices.get(1);
		assertEquals("user.register", sent.getString("a"));
		assertEquals("MAN WOMAN 02108 1990-05-17", sent.getString("gender") + " " + sent.getString("seeking") + " "
				+ sent.getString("location_id") + " " + sent.getString("birth_date"));
		Uri page = thanks.getData();
		assertEquals(Intent.ACTION_VIEW, thanks.getAction());
		assertEquals("mobile.datingsite.example", page.getHost());
		// The thanks page is keyed by the member's md5 and the device's Android ID, and routes
		// back to step 2.
		assertEquals(Session.getInstance(app).getString("md5"), page.getQueryParameter("user_id"));
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), page.getQueryParameter("device_id"));
		assertEquals("register2", page.getQueryParameter("route"));
		// A null settle result means none of the app's screens is left on top after the hand-off.
		assertNull(settle());

		// Returns as the browser would, through the activity whose intent filter takes the
		// bribevan scheme.
		screen = follow("bribevan://register2");
		assertEquals(RegisterStep2Activity.class, screen.getClass());
		type(screen, R.id.inputDisplayName, "Benjamin");
		((CheckBox) screen.findViewById(R.id.registerRaceAsian)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.registerRaceWhite)).setChecked(true);
		((CheckBox) screen.findViewById(R.id.registerRequestGuys)).setChecked(true);
		screen = tap(screen, R.id.buttonRegister2);

		assertEquals(Constants.DEFAULT_ACTIVITY_CLASS, screen.getClass());
		JSONObject me = api("a", "user.full_profile", "auth", Session.getInstance(app).getApiAuth()).getJSONObject("result");
		// Both checked races come back from the server as one comma-joined list, "ASIAN,WHITE".
		assertEquals("Benjamin ASIAN,WHITE", me.getString("username") + " " + me.getString("race"));
	}

	@Test
	public void aRefusedRegistrationMarksTheFieldsTheServerNames() throws Exception {
		Activity screen = open(RegisterActivity.class);
		type(screen, R.id.inputEmail, "ben@example.com");
		// The e-mail already belongs to Ben and "123" has only three characters, so the server
		// refuses both. Its messages land on the matching fields, and the password one is also
		// listed in the alert with a " - " prefix.
		type(screen, R.id.inputPassword, "123");
		screen = tap(screen, R.id.buttonRegister);

		assertEquals(RegisterActivity.class, screen.getClass());
		assertEquals("This e-mail address is already registered.", error(screen, R.id.inputEmail));
		assertEquals("The password needs at least 6 characters.", error(screen, R.id.inputPassword));
		assertTrue(shown(screen), shown(screen).contains(" - The password needs at least 6 characters."));
	}
}
