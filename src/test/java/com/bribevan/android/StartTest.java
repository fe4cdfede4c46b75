/*
 * Starting with no stored login must register the device and land on WelcomeActivity. Starting
 * with Ben's stored login must fill the menu header and send no registration. Both outcomes are
 * read from the fake server's device records.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.provider.Settings;
import android.widget.TextView;

import com.bribevan.android.activities.WelcomeActivity;
import com.bribevan.android.util.GCMHelper;

import org.json.JSONObject;
import org.junit.Test;

/** The start: SplashscreenActivity's GCM registration, device registration and silent login. */
public class StartTest extends AppTestBase {
	@Override
	protected String seed() {
		return "{\"members\": [{\"username\": \"Ben\", \"email\": \"ben@example.com\", \"password\": \"secret1\","
				+ " \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"age\": 34, \"location_id\": \"60601\"}]}";
	}

	@Test
	public void freshInstallRegistersTheDeviceAndGoesToWelcome() throws Exception {
		Activity screen = startAs(null);

		assertEquals(WelcomeActivity.class, screen.getClass());
		JSONObject device = deviceRegistration();
		// The GCM id must exist and be the device_id that was sent.
		assertFalse(GCMHelper.getId(app).isEmpty());
		assertEquals(GCMHelper.getId(app), device.getString("device_id"));
		// udid must be the platform's ANDROID_ID.
		assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID), device.getString("udid"));
	}

	@Test
	public void storedLoginLandsOnTheDefaultScreenWithTheMenuHeaderFilled() throws Exception {
		Activity screen = startAs("ben-md5");

		assertEquals(Constants.DEFAULT_ACTIVITY_CLASS, screen.getClass());
		assertEquals("Ben", ((TextView) screen.findViewById(R.id.myUsername)).getText().toString());
		// The header shows age 34 from the seed, with location 60601 shown as Chicago, IL.
		assertEquals("34 / Chicago, IL", ((TextView) screen.findViewById(R.id.myLocationInfo)).getText().toString());
		assertNull(deviceRegistration());
	}

	private JSONObject deviceRegistration() {
		// Returns the first user.add_new_device record, or null if there is none. optString yields
		// an empty string for a record without an "a" key, so such records are simply skipped.
		for (JSONObject record : server.store().devices) {
			if (record.optString("a").equals("user.add_new_device")) {
				return record;
			}
		}
		return null;
	}
}
