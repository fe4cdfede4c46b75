package com.bribevan.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import apphost.AppHost;

import com.bribevan.android.AppTestBase;
import com.bribevan.android.R;
import com.bribevan.android.layout.PhotoViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A member's profile (ProfileActivity) opened as its callers open it, and its actions. */
public class ProfileActivityTest extends AppTestBase {
	@Override
	protected String seed() {
		// Anna carries every profile field the display test reads. Dora has blocked Ben, and her
		// profile is the one whose load fails. Anna's type 4 post with photo 1 is what the feed
		// test taps.
		return "{\"members\": [{\"username\": \"Ben\", \"duid\": 2001, \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"age\": 34, \"photos\": 1},"
				+ " {\"username\": \"Anna\", \"duid\": 2002, \"md5\": \"anna-md5\", \"gender\": \"WOMAN\", \"seeking\": \"MAN,WOMAN\", \"age\": 29, \"online\": true,"
				+ " \"about_me\": \"Runner.\", \"height\": \"65\", \"race\": \"ASIAN,WHITE\", \"photos\": 3},"
				+ " {\"username\": \"Dora\", \"duid\": 2003, \"age\": 41}],"
				+ " \"blocks\": [{\"from\": \"Dora\", \"to\": \"Ben\"}],"
				+ " \"status_posts\": [{\"member\": \"Anna\", \"type\": 4, \"photos\": [1]}]}";
	}

	/** Ben opens a member's profile as a tap in any list does (MenuActivity.showProfile). */
	private Activity profile(String duid) throws Exception {
		((MenuActivity) startAs("ben-md5")).showProfile(duid);
		// Returns the profile screen now on top.
		return settle();
	}

	private static PhotoViewPager pager(Activity screen) {
		return (PhotoViewPager) screen.findViewById(R.id.profilePhotoPager);
	}

	private Activity pick(Activity screen, int row) {
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks a dialog row with the row index used as both position and id, building its view
		// from the list's adapter.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		return settle();
	}

	@Test
	public void aSeededMembersProfileShowsHerNameFieldsAndPhotos() throws Exception {
		Activity screen = profile("2002");

		String shown = AppHost.describe(screen);
		// The height of 65 inches shows as 5' 5" (5 × 12 + 5). "MAN,WOMAN" becomes "Men, Women",
		// and the block ends at the ad.
		assertTrue(shown, shown.contains("Anna, 29\n  Last login: Online now\n  Female\n  New York, NY\n  Chat\n  Wink\n"
				+ "  About Me\n  Runner.\n  Seeking\n  Men, Women\n  Height\n  5' 5\"\n  Ethnicity\n  Asian, White\n  Ad"));
		// One pager page for each of Anna's 3 photos, with the page indicator shown.
		assertEquals(3, pager(screen).getAdapter().getCount());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.viewPagerIndicator).getVisibility());
	}

	@Test
	public void aFreeMembersThirdPhotoIsLockedAndLeadsToPayment() throws Exception {
		AppHost.storedLogin(app, server, "ben-md5");
		// Uses a stored login only, and routes the link through UriRouterActivity as the system
		// would.
		Activity screen = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("bribevan://profile?duid=2002"))
				.setClassName(app, UriRouterActivity.class.getName()));
		// Moves to the third photo (index 2) so the pager holds that page.
		pager(screen).setCurrentItem(2);
		settle();

		List<View> locked = new ArrayList<View>();
		for (int i = 0; i < pager(screen).getChildCount(); i++) {
			View overlay = pager(screen).getChildAt(i).findViewById(R.id.profileImageOverlay);
			if (overlay.getVisibility() == View.VISIBLE) {
				locked.add(overlay);
			}
		}
		// Of the pages the pager holds, exactly one shows the lock overlay, and its payment button
		// leads on.
		assertEquals(1, locked.size());
		locked.get(0).findViewById(R.id.paymentButton).performClick();
		Activity payment = settle();
		assertEquals(PaymentActivity.class, payment.getClass());
		// The payment screen receives the profile's duid as "sduid".
		assertEquals("2002", payment.getIntent().getStringExtra("sduid"));
	}

	@Test
	public void blockAndReportFromTheProfileReachTheServerAndTheBlockList() throws Exception {
		Activity screen = profile("2002");
		screen = tap(screen, R.id.profileActionButton);
		// Row 0 of the action list blocks the member.
		pick(screen, 0);
		assertTrue(AppHost.describe(screen).endsWith("dialog:\n  This user has been blocked.\n  OK"));

		tap(screen, R.id.profileActionButton);
		// Row 1 reports her, and the confirmation's positive button sends the report.
		pick(screen, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		JSONObject report = server.store().reports.get(0);
		assertEquals("2002", report.getString("scammer_duid"));
		assertEquals("profile", report.getString("reported_from"));

		Activity settings = tap(open(AccountSettingsActivity.class), R.id.accountSettingsManageBlockedUsers);
		assertTrue(AppHost.describe(settings).contains("Blocked Users\n  Anna\n  Unblock"));

		// The block list opens her profile, which knows she is blocked (user_blocked) and unblocks her
		screen = tap(tap(settings, R.id.profileUsername), R.id.profileActionButton);
		// Now that she is blocked, row 0 offers to unblock instead.
		assertTrue(AppHost.describe(screen).contains("Profile Actions\n  Unblock this user"));
		pick(screen, 0);
		assertTrue(AppHost.describe(screen).endsWith("dialog:\n  This user has been unblocked.\n  OK"));
	}

	@Test
	public void aWinkWhoseReplyComesAfterTheScreenTurnsIsSentOnceAndItsDialogCloses() throws Exception {
		FragmentActivity screen = (FragmentActivity) profile("2002");
		// The latch keeps the serial executor busy, so the wink's request is queued behind it
		// until countDown. Its reply therefore comes after recreate().
		CountDownLatch slowNetwork = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				slowNetwork.await();
			} catch (InterruptedException e) {
			}
		});
		screen.findViewById(R.id.sendWink).performClick();
		// Ensures the "sendwink" dialog fragment is added before the activity is recreated.
		screen.getSupportFragmentManager().executePendingTransactions();

		screen.recreate();
		slowNetwork.countDown();
		FragmentActivity turned = (FragmentActivity) settle();

		// Anna has exactly one new message, so the wink was sent once despite the recreation.
		assertEquals(1, apiAs("anna-md5", "messaging.get_num_messages").getJSONObject("result").getInt("new_messages"));
		// The recreated screen no longer holds the wink dialog.
		assertNull(turned.getSupportFragmentManager().findFragmentByTag("sendwink"));
	}

	@Test
	public void theOwnProfileHidesTheActions() throws Exception {
		Activity screen = profile("2001");

		assertTrue(AppHost.describe(screen).contains("Ben, 34"));
		// On the member's own profile the whole button row is gone, not just disabled.
		assertEquals(View.GONE, screen.findViewById(R.id.profileButtons).getVisibility());
	}

	@Test
	public void aFeedPhotoOpensTheProfileAtThatPhoto() throws Exception {
		startAs("ben-md5");
		// Photo 1 of Anna's feed post opens her profile, with the pager on item 1.
		Activity feed = tap(open(StatusUpdateActivity.class), R.id.statusUpdatePhoto1);

		assertEquals(ProfileActivity.class, feed.getClass());
		assertEquals(1, pager(feed).getCurrentItem());
	}

	@Test
	public void aFailedLoadShowsTheErrorAlertAndGoesBack() throws Exception {
		// Loading Dora's profile fails, so an error alert opens over the screen.
		Activity screen = profile("2003");
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(AppHost.describe(screen).endsWith("dialog:\n  Error\n  Unable to load your profile. Please try again later.\n  Go Back"));

		alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// The alert's only button returns to the dashboard.
		assertEquals(DashboardActivity.class, settle().getClass());
	}
}
