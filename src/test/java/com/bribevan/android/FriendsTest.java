/*
 * Drives the viewed-me, mutual-matches and friends-and-favourites screens against a seeded server.
 * Each test logs in as a seeded member, opens a screen through the side menu, and asserts on list
 * names, menu counters, error panels and the activity a tap opens. In seed(), Ben has one viewer
 * (Anna), one favourite (Anna), one friend (Carla), two open requests (Dora, Fay) and votes both
 * ways with Gia, while Eve has none of these. tapRow and tapInRow click a row, or a button inside
 * a row, and return the activity settle() yields, so each test goes on with the screen that is
 * current after the tap.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bribevan.android.activities.MatchGameActivity;
import com.bribevan.android.activities.ProfileActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Viewed me, mutual matches, and friends, favourites and friend requests. */
public class FriendsTest extends BrowseTestBase {
	@Override
	protected String seed() {
		// Ben and Eve carry an md5 and no duid, so they are the members who log in. The other
		// members' duids are what the profile assertions expect, for example Anna's 2001 and Gia's
		// 2006. Ben and Gia vote for each other, which makes Gia Ben's only mutual match.
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"photos\": 1},"
				+ " {\"username\": \"Eve\", \"md5\": \"eve-md5\", \"gender\": \"WOMAN\", \"photos\": 1},"
				+ " {\"duid\": 2001, \"username\": \"Anna\", \"gender\": \"WOMAN\", \"photos\": 1}, {\"duid\": 2002, \"username\": \"Carla\", \"gender\": \"WOMAN\", \"photos\": 1},"
				+ " {\"duid\": 2003, \"username\": \"Dora\", \"gender\": \"WOMAN\", \"photos\": 1}, {\"duid\": 2005, \"username\": \"Fay\", \"gender\": \"WOMAN\", \"photos\": 1},"
				+ " {\"duid\": 2006, \"username\": \"Gia\", \"gender\": \"WOMAN\", \"photos\": 1}],"
				+ " \"views\": [{\"viewer\": \"Anna\", \"viewed\": \"Ben\"}], \"favorites\": [{\"from\": \"Ben\", \"to\": \"Anna\"}], \"friends\": [[\"Ben\", \"Carla\"]],"
				+ " \"friend_requests\": [{\"from\": \"Dora\", \"to\": \"Ben\"}, {\"from\": \"Fay\", \"to\": \"Ben\"}],"
				+ " \"votes\": [{\"from\": \"Ben\", \"to\": \"Gia\"}, {\"from\": \"Gia\", \"to\": \"Ben\"}]}";
	}

	@Test
	public void viewedMeListsWhoViewedMeAndATapOpensTheProfile() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_viewedme);

		// Anna is the only viewer of Ben in the seed, so the list has exactly one row.
		assertEquals(Arrays.asList("Anna"), names(screen, R.id.searchResultsList));
		// The profile receives the duid as a String extra, so it is compared as "2001" and not as
		// a number.
		assertProfile("2001", tapRow(screen, R.id.searchResultsList, 0));
	}

	@Test
	public void mutualMatchesListTheMatchesAndATapOpensTheProfile() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_mutual_matches);

		assertEquals(Arrays.asList("Gia"), names(screen, R.id.searchResultsList));
		assertProfile("2006", tapRow(screen, R.id.searchResultsList, 0));
	}

	@Test
	public void withNoViewsOrMatchesTheErrorPanelOffersTheMatchGame() throws Exception {
		// Eve appears in no view, vote, favourite or friend record, so both of her lists come back
		// empty and the error panel shows instead.
		Activity screen = menu(startAs("eve-md5"), R.id.menu_item_viewedme);
		assertTrue(screen.findViewById(R.id.errorContent).isShown());
		assertEquals("Nobody has viewed your profile yet.", text(screen, R.id.errorContentText));
		screen = tap(screen, R.id.errorContentButton);
		assertEquals(MatchGameActivity.class, screen.getClass());

		// The menu is opened from the match game screen that the previous tap returned, not from
		// the viewed-me screen.
		screen = menu(screen, R.id.menu_item_mutual_matches);
		assertTrue(screen.findViewById(R.id.errorContent).isShown());
		assertEquals("You have no mutual matches yet.", text(screen, R.id.errorContentText));
		screen = tap(screen, R.id.errorContentButton);
		assertEquals(MatchGameActivity.class, screen.getClass());
		// The match game screen is finished and settled before the test ends, as MatchGameTest
		// does after each of its tests.
		screen.finish();
		settle();
	}

	@Test
	public void friendRequestsAreAcceptedOrRejected() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_friendsandfavs);
		// The counter "2" matches the two open requests in the seed. The list order, Fay before
		// Dora, is the reverse of the seed's order.
		assertEquals(Arrays.asList("Fay", "Dora"), names(screen, R.id.friendsAndFavsResultsList));
		assertEquals("2", text(screen, R.id.menu_item_friendsandfavs_count));

		// Accepting row 0 (Fay) removes her from the requests and drops the counter to "1".
		screen = tapInRow(screen, 0, R.id.acceptFriendRequestButton);
		assertEquals(Arrays.asList("Dora"), names(screen, R.id.friendsAndFavsResultsList));
		assertEquals("1", text(screen, R.id.menu_item_friendsandfavs_count));

		// Rejecting the last request leaves none, so the counter is hidden (GONE) instead of
		// showing "0".
		screen = tapInRow(screen, 0, R.id.rejectFriendRequestButton);
		assertEquals("You have no friend requests.", text(screen, R.id.errorContentText));
		assertTrue(screen.findViewById(R.id.errorContent).isShown());
		assertEquals(View.GONE, screen.findViewById(R.id.menu_item_friendsandfavs_count).getVisibility());

		screen = tap(screen, R.id.friendsAndFavsFilterSortControlFriends);
		// Fay is now a friend because her request was accepted, and she is listed after the seeded
		// friend Carla.
		assertEquals(Arrays.asList("Carla", "Fay"), names(screen, R.id.friendsAndFavsResultsList));
	}

	@Test
	public void answeringARequestAnsweredElsewhereShowsTheFailure() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_friendsandfavs);
		// Every open request is declined directly through the API, so the screen still lists rows
		// that the server no longer holds.
		JSONArray open = apiAs("ben-md5", "network.pending_requests").getJSONObject("result").getJSONArray("requests");
		for (int i = 0; i < open.length(); i++) {
			apiAs("ben-md5", "network.requests", "decline", open.getJSONObject(i).getString("friend_req_id"));
		}

		tapInRow(screen, 0, R.id.acceptFriendRequestButton);
		// Accepting a request the server already declined produces the
		// UnableToApproveFriendRequest alert. That alert is dismissed before row 1 is tried.
		assertEquals(app.getString(R.string.UnableToApproveFriendRequest), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		tapInRow(screen, 1, R.id.rejectFriendRequestButton);
		assertEquals(app.getString(R.string.UnableToRejectFriendRequest), shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void aFriendIsRemovedAfterConfirmingAndFavouritesHaveTheirTab() throws Exception {
		// The friends tab is opened straight away, so Carla is the only row.
		Activity screen = tap(menu(startAs("ben-md5"), R.id.menu_item_friendsandfavs), R.id.friendsAndFavsFilterSortControlFriends);
		assertEquals(Arrays.asList("Carla"), names(screen, R.id.friendsAndFavsResultsList));

		screen = tapInRow(screen, 0, R.id.removeButton);
		AlertDialog confirm = dialog();
		// The confirm text is built from the friend's username.
		assertEquals("Remove Carla from your friends?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		screen = settle();

		assertEquals("Carla was removed from your friends.", ShadowToast.getTextOfLatestToast());
		assertEquals("You have no friends yet.", text(screen, R.id.errorContentText));
		assertTrue(screen.findViewById(R.id.errorContent).isShown());
		// After Carla is removed, the favourites tab still holds Ben's seeded favourite, Anna.
		screen = tap(screen, R.id.friendsAndFavsFilterSortControlFavorites);
		assertEquals(Arrays.asList("Anna"), names(screen, R.id.friendsAndFavsResultsList));
	}

	@Test
	public void switchingTabsWhileAListLoadsShowsTheLastTabOnly() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_friendsandfavs);
		// Both clicks happen while this thread holds the lock on server.store(), so any code that
		// locks the store must wait until both tabs have been clicked. Only the favourites list
		// from the last click may then appear.
		synchronized (server.store()) {
			screen.findViewById(R.id.friendsAndFavsFilterSortControlFriends).performClick();
			screen.findViewById(R.id.friendsAndFavsFilterSortControlFavorites).performClick();
		}
		assertEquals(Arrays.asList("Anna"), names(settle(), R.id.friendsAndFavsResultsList));
		// No dialog may be left showing once the loads have finished.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private Activity tapRow(Activity screen, int list, int row) {
		ListView rows = (ListView) screen.findViewById(list);
		// Both the position and the id passed to the click are the row index.
		rows.performItemClick(rows.getChildAt(row), row, row);
		return settle();
	}

	private Activity tapInRow(Activity screen, int row, int button) {
		((ViewGroup) screen.findViewById(R.id.friendsAndFavsResultsList)).getChildAt(row).findViewById(button).performClick();
		return settle();
	}

	private static void assertProfile(String duid, Activity screen) {
		assertEquals(ProfileActivity.class, screen.getClass());
		assertEquals(duid, screen.getIntent().getStringExtra("duid"));
	}
}
