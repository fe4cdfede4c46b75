package com.bribevan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import apphost.AppHost;

import com.bribevan.android.Constants;
import com.bribevan.android.R;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** The start's branches (server down with a stored login, device registration once a day) and the deep links. */
public class StartAndDeepLinkTest extends JobTestBase {
	@Override
	protected String seed() {
		// Ben carries the md5 the stored logins use; Anna's duid 2001 is the one the links pass.
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\"},"
				+ " {\"username\": \"Anna\", \"duid\": 2001, \"gender\": \"WOMAN\"}]}";
	}

	@Test
	public void serverDownWithAStoredLoginRetriesTwiceThenShowsTheNoConnectionAlert() throws Exception {
		AppHost.storedLogin(app, server, "ben-md5");
		final AtomicInteger logins = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back below when building api.url.
		HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		down.createContext("/", exchange -> {
			// Only bodies posting a=user.login are counted; every request, login or not, gets a
			// 503 with no body.
			if (new String(exchange.getRequestBody().readAllBytes(), "UTF-8").contains("a=user.login")) {
				logins.incrementAndGet();
			}
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
		});
		down.start();
		System.setProperty("api.url", "http://127.0.0.1:" + down.getAddress().getPort() + "/");
		try {
			startAs(null);
			Activity screen = settleUntil(top -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

			assertEquals(SplashscreenActivity.class, screen.getClass());
			// The stored login made above went to the seeded server, so this counts only the app's
			// own tries: the first plus two retries.
			assertEquals(3, logins.get());
			assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.NoConnectionError)));
		} finally {
			down.stop(0);
		}
	}

	@Test
	public void theDeviceIsRegisteredOnceADay() throws Exception {
		startAs(null);
		startAs(null);
		assertEquals(1, registrations());

		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong("sent_registration", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
		startAs(null);
		assertEquals(2, registrations());
	}

	@Test
	public void eachRouteLandsOnItsScreenWithTheQueryAsExtras() throws Exception {
		AppHost.storedLogin(app, server, "ben-md5");
		for (String route : UriRouterActivity.AVAILABLE_ROUTES.keySet()) {
			// The route is upper-cased, so this also expects the match to ignore case.
			Activity screen = follow("bribevan://" + route.toUpperCase() + "?duid=2001&ref=mail");

			assertEquals(route, UriRouterActivity.AVAILABLE_ROUTES.get(route), screen.getClass());
			assertEquals(route, "2001", screen.getIntent().getStringExtra("duid"));
			assertEquals(route, "mail", screen.getIntent().getStringExtra("ref"));
			screen.finish();
		}
		// A route not in the table lands on the default screen.
		assertEquals(Constants.DEFAULT_ACTIVITY_CLASS, follow("bribevan://nowhere").getClass());
	}

	@Test
	public void aRouteParameterDoesNotReplaceTheLinksRoute() throws Exception {
		AppHost.storedLogin(app, server, "ben-md5");
		assertEquals(MessagesActivity.class, follow("bribevan://messages?route=profile&duid=2001").getClass());
	}

	/**
	 * optString gives an empty string for a record without "a", so such records are not counted.
	 */
	private int registrations() {
		int count = 0;
		for (JSONObject record : server.store().devices) {
			count += record.optString("a").equals("user.add_new_device") ? 1 : 0;
		}
		return count;
	}
}
