/*
 * Exercises the match game, which shows one member at a time to rate. In the seed, Ben is offered
 * Anna and then Carla, and Anna has already voted yes on Ben. Hal has no photos, and Ivan seeks
 * COUPLE, which no seeded member's gender is, so these two cover the upload prompt and the empty
 * game. Each test opens the game through the side menu and follows the screen returned after each
 * tap. leaveTheGame finishes whatever screen is on top after every test.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bribevan.android.activities.DashboardActivity;
import com.bribevan.android.activities.EditPhotosActivity;
import com.bribevan.android.activities.MessagesThreadActivity;
import com.bribevan.android.activities.PaymentActivity;
import com.bribevan.android.activities.ProfileActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The match game: a member to rate, yes and no, the mutual-match popup, info, locked photos. */
public class MatchGameTest extends BrowseTestBase {
	@Override
	protected String seed() {
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"photos\": 1},"
				+ " {\"username\": \"Hal\", \"md5\": \"hal-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\"},"
				+ " {\"username\": \"Ivan\", \"md5\": \"ivan-md5\", \"gender\": \"MAN\", \"seeking\": \"COUPLE\"},"
				+ " {\"duid\": 2001, \"username\": \"Anna\", \"gender\": \"WOMAN\", \"age\": 29, \"location_id\": \"10001\", \"photos\": 3},"
				+ " {\"duid\": 2002, \"username\": \"Carla\", \"gender\": \"WOMAN\", \"age\": 31, \"location_id\": \"60601\", \"photos\": 2}],"
				+ " \"votes\": [{\"from\": \"Anna\", \"to\": \"Ben\", \"rating\": \"YES\"}]}";
	}

	/** Leaves the game, which stops its threads. */
	@After
	public void leaveTheGame() {
		Activity top = settle();
		// The check covers a test that leaves no activity on top, in which case settle() returns
		// null here.
		if (top != null) {
			top.finish();
			settle();
		}
	}

	@Test
	public void yesToAMemberWhoSaidYesShowsTheMutualMatchPopup() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_matchgame);
		// The title joins the username and age. Location 10001 is shown as "New York, NY", and
		// "1/3" means the first of Anna's three photos.
		assertEquals("Anna, 29", text(screen, R.id.titlebar_title));
		assertEquals("New York, NY", text(screen, R.id.topLocation));
		assertEquals("1/3", text(screen, R.id.topNumPhotos));

		screen = tap(screen, R.id.voteYesButton);

		// Anna already said yes to Ben, so Ben's yes makes a mutual match. The popup shows while
		// the game has already moved on to Carla.
		assertTrue(screen.findViewById(R.id.mutualMatchWindow).isShown());
		assertEquals("Carla, 31", text(screen, R.id.titlebar_title));
		screen = tap(screen, R.id.mutualMatchSendMessageButton);
		assertEquals(MessagesThreadActivity.class, screen.getClass());
		assertEquals(2001, screen.getIntent().getIntExtra("duid", 0));
		assertEquals("Anna", screen.getIntent().getStringExtra("username"));
		// The seed has no messages between Ben and Anna, so the thread intent carries thread_id 0
		// and an int duid.
		assertEquals(0, screen.getIntent().getIntExtra("thread_id", -1));
	}

	@Test
	public void noShowsTheNextMemberWhoseInfoOpensTheProfile() throws Exception {
		Activity screen = tap(menu(startAs("ben-md5"), R.id.menu_item_matchgame), R.id.voteNoButton);

		assertEquals("Carla, 31", text(screen, R.id.titlebar_title));
		assertEquals("1/2", text(screen, R.id.topNumPhotos));
		// After a no, the mutual match window is not present at all, so findViewById returns null.
		assertNull(screen.findViewById(R.id.mutualMatchWindow));
		screen = tap(screen, R.id.voteInfoButton);
		assertEquals(ProfileActivity.class, screen.getClass());
		assertEquals("2002", screen.getIntent().getStringExtra("duid"));
	}

	@Test
	public void photosPastTheFreeCountAreLockedBehindAnUpgrade() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_matchgame);
		ViewPager pager = (ViewPager) screen.findViewById(R.id.profilePhotoPager);
		assertEquals(0, lockedPages(pager).size());

		// Moving to index 2 shows the third of Anna's three photos. That page is the one locked
		// behind the upgrade overlay.
		pager.setCurrentItem(2);
		settle();

		assertEquals("3/3", text(screen, R.id.topNumPhotos));
		assertEquals(1, lockedPages(pager).size());
		lockedPages(pager).get(0).findViewById(R.id.paymentButton).performClick();
		screen = settle();
		assertEquals(PaymentActivity.class, screen.getClass());
		assertEquals("2001", screen.getIntent().getStringExtra("sduid"));
	}

	@Test
	public void yesWithoutAPhotoOfOnesOwnAsksForOne() throws Exception {
		// Hal has no photo of his own, so a yes prompts an upload and the game stays on Anna.
		Activity screen = tap(menu(startAs("hal-md5"), R.id.menu_item_matchgame), R.id.voteYesButton);

		assertTrue(screen.findViewById(R.id.uploadPhotoWindow).isShown());
		assertNotNull(withText(screen.findViewById(R.id.uploadPhotoWindow), "Add a photo so the members you like can see you too!"));
		assertEquals("Anna, 29", text(screen, R.id.titlebar_title));
		screen = tap(screen, R.id.uploadPhotoNowButton);
		assertEquals(EditPhotosActivity.class, screen.getClass());
		assertTrue(screen.getIntent().getBooleanExtra("upload", false));
	}

	@Test
	public void nobodyToRateShowsTheErrorPanelWhoseButtonOpensTheDashboard() throws Exception {
		Activity screen = menu(startAs("ivan-md5"), R.id.menu_item_matchgame);

		// Ivan has nobody to rate, so the game shows its error panel. The panel's search button
		// leads to the dashboard.
		assertTrue(screen.findViewById(R.id.matchGameErrorPanel).isShown());
		assertEquals(DashboardActivity.class, tap(screen, R.id.matchGameSearchMembers).getClass());
	}

	@Test
	public void aPushedMutualMatchRevealsTheMessagesButton() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_matchgame);
		// The second child of the title bar's right layout is taken to be the messages button, and
		// it starts hidden.
		View messages = ((ViewGroup) screen.findViewById(R.id.titlebar_right_layout)).getChildAt(1);
		assertEquals(View.GONE, messages.getVisibility());

		// A type "1" push with mutual_match "1" must bring up a dialog and reveal the messages
		// button on the open game.
		Bundle push = new Bundle();
		push.putString("type", "1");
		push.putString("thread_id", "0");
		push.putString("duid", "2001");
		push.putString("username", "Anna");
		push.putString("mutual_match", "1");
		GoogleCloudMessaging.deliverMessage(app, push);
		settle();

		assertNotNull(dialog());
		assertEquals(View.VISIBLE, messages.getVisibility());
	}

	/** The pages of the pager that show the upgrade overlay over the photo. */
	private static List<View> lockedPages(ViewPager pager) {
		// Only the pager's current children are scanned, meaning the pages it has created so far.
		// The count therefore depends on which pages the pager keeps around the current item.
		List<View> locked = new ArrayList<View>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).findViewById(R.id.profileImageOverlay).getVisibility() == View.VISIBLE) {
				locked.add(pager.getChildAt(i));
			}
		}
		return locked;
	}
}
