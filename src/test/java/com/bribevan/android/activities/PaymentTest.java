/*
 * Checks the payment screen reached three ways: from a profile's quick-chat upgrade, opened
 * directly as the first screen of the app, and for a member who already pays. The first two must
 * list the same three products in PRODUCTS once the buy button is tapped. The first also shows the
 * member being contacted, and the second shows featured members. Picking a product must leave no
 * receipt on the server and the member unpaid. A paying member gets a toast and no screen.
 */
package com.bribevan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import apphost.AppHost;

import com.bribevan.android.R;
import com.bribevan.android.util.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The payment page: the member or the featured members, the products from the server and the store, a buy. */
public class PaymentTest extends JobTestBase {
	@Override
	protected String seed() {
		// Anna (duid 2001, featured, 29, 3 photos) supplies the member summary and the featured
		// list. Ben is the one logged in.
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\"},"
				+ " {\"username\": \"Anna\", \"duid\": 2001, \"gender\": \"WOMAN\", \"age\": 29, \"photos\": 3, \"featured\": true},"
				+ " {\"username\": \"Cara\", \"gender\": \"WOMAN\", \"photos\": 1}, {\"username\": \"Dina\", \"gender\": \"WOMAN\", \"photos\": 1}]}";
	}

	/**
	 * The product rows exactly as the screen description lists them, in the order shown, each row
	 * after the first indented by two spaces.
	 */
	private static final String PRODUCTS = "Twelve months membership - $119.99\n  One month membership - $19.99\n  Three months membership - $44.99";

	@Test
	public void quickChatUpgradeShowsTheMemberAndTheProductsAndABuyEndsUnpaid() throws Exception {
		startAs("ben-md5");
		FragmentActivity profile = open(ProfileActivity.class, "duid", "2001");
		tap(profile, R.id.quickChat);
		((DialogFragment) profile.getSupportFragmentManager().findFragmentByTag("quickchat")).getDialog()
				.findViewById(R.id.quickChatUpgradeButton).performClick();
		Activity screen = settle();
		assertEquals(PaymentActivity.class, screen.getClass());
		// The summary reads age and sex as "29/F", then place and photo count, taken from Anna's
		// seed entry.
		assertTrue(shown(screen), shown(screen).contains("Anna\n  29/F, New York, NY\n  3 Photos"));

		screen = tap(screen, R.id.paymentButton);
		assertTrue(shown(screen), shown(screen).contains(PRODUCTS));
		// Row 1 is "One month membership", the second product listed.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		screen = settle();

		assertEquals(PaymentActivity.class, screen.getClass());
		// After the pick no receipt has reached the server and the membership is still unpaid.
		assertTrue(server.store().receipts.isEmpty());
		assertFalse(Session.getInstance(app).isPayingMember());
	}

	@Test
	public void openedFirstInTheProcessItShowsFeaturedMembersAndTheProductsOnceTheStoreIsBound() throws Exception {
		// Only a stored login is set up, so the payment screen is the first screen the app opens.
		AppHost.storedLogin(app, server, "ben-md5");
		Activity screen = open(PaymentActivity.class);
		assertTrue(shown(screen), shown(screen).contains(app.getString(R.string.payment_heading1)));
		// Featured members fill the default results list, and Anna, the featured one, is among
		// them.
		assertTrue(((ViewGroup) screen.findViewById(R.id.paymentDefaultResults)).getChildCount() > 0);
		assertTrue(shown(screen), shown(screen).contains("Anna"));

		screen = tap(screen, R.id.paymentButton);
		assertTrue(shown(screen), shown(screen).contains(PRODUCTS));
	}

	@Test
	public void anAlreadyPayingMemberIsToldSoAndSentBack() throws Exception {
		AppHost.storedLogin(app, server, "ben-md5");
		// Only the test's own call makes a paying member: the server makes every account FREE.
		Session.getInstance(app).setValue("membership", "GOLD");

		// A null result means the payment screen closes at once and leaves no screen. The toast
		// gives the reason.
		assertEquals(null, open(PaymentActivity.class));
		assertEquals(app.getString(R.string.AlreadyPaid), ShadowToast.getTextOfLatestToast());
	}
}
