/*
 * Drives Facebook sign-in from the welcome screen through three outcomes, checking the screens
 * reached, what the test server records and the session values. signInOnWelcome starts the app
 * with no stored login, opens a Facebook session from the given user JSON and optional graph JSON,
 * and waits until the welcome screen has been replaced. A new Facebook user goes to registration,
 * then photo import, then the default screen. A member whose Facebook id is already known goes
 * straight to the photo step. A user whose e-mail clashes with an existing member is refused and
 * sent on to the e-mail login.
 */
package com.bribevan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.util.Session;

import org.json.JSONObject;
import org.junit.Test;


/** Facebook sign-in (WelcomeActivity.onSessionStateChange, user.facebook_check), registration and photo import. */
public class FacebookTest extends JobTestBase {
	/**
	 * Ben's fuid "fb-ben" is what the known-member test signs in with, and his e-mail is what the
	 * refused-registration test collides with.
	 */
	@Override
	protected String seed() {
		return "{\"members\": [{\"username\": \"Ben\", \"email\": \"ben@example.com\", \"password\": \"secret1\", \"fuid\": \"fb-ben\"}]}";
	}

	/** Signs in to Facebook on the welcome screen, as the stand-in's caller gives it: the user and the graph. */
	private Activity signInOnWelcome(String user, String graph) throws Exception {
		// A null login means no member is stored, which is why the welcome screen is expected
		// here.
		Activity welcome = startAs(null);
		assertEquals(WelcomeActivity.class, welcome.getClass());
		// With no graph given, null is passed rather than an empty object, so the app sees no
		// albums at all.
		com.facebook.Session.openActiveSessionWith("fb-token", new JSONObject(user), graph == null ? null : new JSONObject(graph));
		// Waits a bounded number of settles for the welcome screen to be replaced, then returns
		// whatever screen is on top.
		return settleUntil(screen -> !(screen instanceof WelcomeActivity));
	}

	@Test
	public void aNewFacebookUserRegistersThenImportsProfilePictures() throws Exception {
		// The same server-hosted image serves as both the thumbnail and the full-size source of
		// the only photo.
		String pic = server.url() + "photos/nopic_large.jpg";
		// The birthday uses Facebook's MM/DD/YYYY form. It must come out as "March 15, 1990" on
		// screen and as 1990-03-15 in the request. "female" and "male" must become WOMAN and MAN.
		Activity screen = signInOnWelcome("{\"id\": \"fb-cleo\", \"email\": \"cleo@example.com\", \"birthday\": \"03/15/1990\","
				+ " \"gender\": \"female\", \"interested_in\": [\"male\"]}",
				"{\"me/albums\": {\"data\": [{\"id\": \"a1\", \"name\": \"Profile Pictures\"}]},"
				+ " \"a1/photos\": {\"data\": [{\"id\": \"p1\", \"picture\": \"" + pic + "\", \"source\": \"" + pic + "\","
				+ " \"created_time\": \"2020-01-02T10:00:00+0000\", \"updated_time\": \"2020-01-02T10:00:00+0000\"}]}}");
		assertEquals(FacebookRegistrationActivity.class, screen.getClass());
		assertTrue(shown(screen), shown(screen).contains("March 15, 1990"));

		screen = pickPlace(screen, "Bost");
		type(screen, R.id.inputDisplayName, "Cleo");
		screen = tap(screen, R.id.buttonRegister);
		assertEquals(FacebookUploadPhotosActivity.class, screen.getClass());
		((GridView) screen.findViewById(R.id.profilePhotosGrid)).getChildAt(0).findViewById(R.id.profileImage).performClick();
		screen = tap(screen, R.id.profilePhotosDone);

		assertEquals(Constants.DEFAULT_ACTIVITY_CLASS, screen.getClass());
		// Entry 1 of the server's recorded devices list is the registration request. Joining five
		// fields into one string makes a mismatch show them all at once.
		JSONObject sent = server.store().devices.get(1);
		assertEquals("fb-cleo WOMAN MAN 02108 1990-03-15", sent.getString("fuid") + " " + sent.getString("gender") + " "
				+ sent.getString("seeking") + " " + sent.getString("location_id") + " " + sent.getString("birth_date"));
		assertEquals("Cleo", Session.getInstance(app).getString("username"));
		// Only that pic_order is a non-empty run of digits is checked, not its value.
		assertTrue(Session.getInstance(app).getString("pic_order").matches("\\d+"));
	}

	@Test
	public void aKnownFacebookMemberWithoutPhotosLogsInAndIsAskedForPhotos() throws Exception {
		// No graph is given, so there are no albums and the photo step shows its "no photos"
		// message.
		Activity screen = signInOnWelcome("{\"id\": \"fb-ben\", \"email\": \"ben@example.com\"}", null);
		assertEquals(FacebookUploadPhotosActivity.class, screen.getClass());
		assertEquals("Ben", Session.getInstance(app).getString("username"));
		assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.FacebookPhotosNone)));

		assertEquals(Constants.DEFAULT_ACTIVITY_CLASS, press(AlertDialog.BUTTON_NEUTRAL).getClass());
	}

	@Test
	public void aRefusedFacebookRegistrationMarksTheFieldsThenOffersTheLogin() throws Exception {
		// The id is unknown but the e-mail is Ben's, and gender, seeking and location are left
		// unset before registering.
		Activity screen = signInOnWelcome("{\"id\": \"fb-other\", \"email\": \"ben@example.com\", \"birthday\": \"03/15/1990\"}", null);
		screen = tap(screen, R.id.buttonRegister);

		// Gender and seeking are marked with an empty error text, while location gets a written
		// message.
		assertEquals("", error(screen, R.id.labelGender));
		assertEquals("", error(screen, R.id.labelSeeking));
		assertEquals("Please choose your location.", error(screen, R.id.locationEdit));
		assertTrue(shown(screen), shown(screen).contains(" - This e-mail address is already registered."));

		screen = press(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(LoginActivity.class, screen.getClass());
		assertEquals("ben@example.com", ((TextView) screen.findViewById(R.id.inputEmail)).getText().toString());
		// Moving on to the e-mail login must also leave the Facebook session with no access token.
		assertTrue(com.facebook.Session.getActiveSession().getAccessToken() == null);
	}
}
