/*
 * Checks the side menu against a seed in which Ben has two unread messages from Anna, one viewer,
 * a mutual match with Carla and no friend requests. The first test opens and closes the menu, then
 * walks the items through menu() and checks which activity each starts, ending with logout. The
 * other tests read the counters, or deliver pushes through push and check the alert and the screen
 * its positive button opens.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.bribevan.android.activities.AccountSettingsActivity;
import com.bribevan.android.activities.DashboardActivity;
import com.bribevan.android.activities.EditProfileActivity;
import com.bribevan.android.activities.FeedbackActivity;
import com.bribevan.android.activities.FriendsAndFavsActivity;
import com.bribevan.android.activities.MatchGameActivity;
import com.bribevan.android.activities.MessagesActivity;
import com.bribevan.android.activities.MessagesThreadActivity;
import com.bribevan.android.activities.MutualMatchesActivity;
import com.bribevan.android.activities.SearchResultActivity;
import com.bribevan.android.activities.StatusUpdateActivity;
import com.bribevan.android.activities.ViewedMeActivity;
import com.bribevan.android.activities.WelcomeActivity;
import com.bribevan.android.layout.FanView;
import com.bribevan.android.util.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.Test;

import java.util.Arrays;

/** The side menu: its header, its items, the counters and the live alerts a push brings. */
public class MenuTest extends BrowseTestBase {
	@Override
	protected String seed() {
		// Ben's age 34 and location 60601 produce the header line "34 / Chicago, IL". Anna's two
		// messages produce the unread count of 2.
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"age\": 34, \"location_id\": \"60601\", \"photos\": 1},"
				+ " {\"duid\": 2001, \"username\": \"Anna\", \"gender\": \"WOMAN\"}, {\"duid\": 2002, \"username\": \"Carla\", \"gender\": \"WOMAN\"},"
				+ " {\"duid\": 2003, \"username\": \"Dora\", \"gender\": \"WOMAN\"}],"
				+ " \"messages\": [{\"from\": \"Anna\", \"to\": \"Ben\", \"text\": \"Hi\"}, {\"from\": \"Anna\", \"to\": \"Ben\", \"text\": \"Still there?\"}],"
				+ " \"views\": [{\"viewer\": \"Anna\", \"viewed\": \"Ben\"}],"
				+ " \"votes\": [{\"from\": \"Ben\", \"to\": \"Carla\"}, {\"from\": \"Carla\", \"to\": \"Ben\"}]}";
	}

	@Test
	public void theMenuShowsTheMemberAndEachItemOpensItsScreen() throws Exception {
		Activity screen = tap(startAs("ben-md5"), R.id.titlebar_menu_button);
		FanView fan = (FanView) screen.findViewById(R.id.fan_view);
		assertTrue(fan.isOpen());
		assertNotNull(((ImageView) screen.findViewById(R.id.myProfilePicture)).getDrawable());
		assertEquals("Ben", text(screen, R.id.myUsername));
		assertEquals("34 / Chicago, IL", text(screen, R.id.myLocationInfo));
		assertEquals("Wants to Meet", text(screen, R.id.menu_item_matchgame));
		// The back press closes the open fan instead of leaving the screen.
		screen.onBackPressed();
		assertFalse(fan.isOpen());

		screen = menu(screen, R.id.menu_item_onlinenow);
		assertEquals(SearchResultActivity.class, screen.getClass());
		// Online-now and search both open SearchResultActivity. Only online-now sets online_only,
		// to "1".
		assertEquals("1", screen.getIntent().getStringExtra("online_only"));
		screen = menu(screen, R.id.menu_item_search);
		assertEquals(SearchResultActivity.class, screen.getClass());
		assertNull(screen.getIntent().getStringExtra("online_only"));
		// Each menu item id is paired with the activity class it must start, and the pairs are
		// read two at a time. Each item is opened from the screen that the previous item started.
		Object[] items = { R.id.menu_item_statusfeed, StatusUpdateActivity.class, R.id.menu_item_matchgame, MatchGameActivity.class,
				R.id.menu_item_messages, MessagesActivity.class, R.id.menu_item_viewedme, ViewedMeActivity.class,
				R.id.menu_item_friendsandfavs, FriendsAndFavsActivity.class, R.id.menu_item_mutual_matches, MutualMatchesActivity.class,
				R.id.menu_item_settings, AccountSettingsActivity.class, R.id.menu_item_edit_profile, EditProfileActivity.class,
				R.id.menu_item_home, DashboardActivity.class, R.id.menu_item_feedback, FeedbackActivity.class };
		for (int i = 0; i < items.length; i += 2) {
			screen = menu(screen, (Integer) items[i]);
			assertEquals(items[i + 1], screen.getClass());
		}

		// The back press goes to the feedback screen. Logout is then picked from the menu of
		// whatever screen settle() returns.
		screen.onBackPressed();
		screen = menu(settle(), R.id.menu_item_logout);
		assertEquals(WelcomeActivity.class, screen.getClass());
		assertFalse(Session.getInstance(app).isLoggedIn());
	}

	@Test
	public void theCountersShowTheUnreadMessagesViewsAndMutualMatches() throws Exception {
		Activity screen = startAs("ben-md5");

		assertEquals("2", text(screen, R.id.menu_item_messages_count));
		assertEquals("1", text(screen, R.id.menu_item_viewedme_count));
		assertEquals("1", text(screen, R.id.menu_item_mutual_matches_count));
		// Ben has no friend requests, so this counter is hidden rather than showing "0".
		assertEquals(View.GONE, screen.findViewById(R.id.menu_item_friendsandfavs_count).getVisibility());
		// The title bar repeats the unread message count.
		assertEquals("2", text(screen, R.id.titlebar_new_messages));
	}

	@Test
	public void aPushedMessageShowsAnAlertWhoseViewOpensTheThread() throws Exception {
		Activity screen = startAs("ben-md5");
		// The new message is seeded before the push, so the reload the push triggers raises the
		// unread count from 2 to 3.
		server.seed("{\"messages\": [{\"from\": \"Carla\", \"to\": \"Ben\", \"text\": \"Hello Ben\"}]}");

		// Type "1" marks a message push. Its thread id and duid arrive as Strings, but the opened
		// thread must carry them as ints (12 and 2002).
		push("type", "1", "thread_id", "12", "duid", "2002", "username", "Carla");

		AlertDialog alert = dialog();
		assertEquals("New Message", shadowOf(alert).getTitle().toString());
		assertEquals("You have a new message from Carla.", shadowOf(alert).getMessage().toString());
		assertEquals("3", text(screen, R.id.menu_item_messages_count));
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		screen = settle();
		assertEquals(MessagesThreadActivity.class, screen.getClass());
		assertEquals(2002, screen.getIntent().getIntExtra("duid", 0));
		assertEquals(12, screen.getIntent().getIntExtra("thread_id", 0));
		assertEquals("Carla", screen.getIntent().getStringExtra("username"));
	}

	@Test
	public void aPushedFriendRequestShowsAnAlertWhoseViewOpensTheRequests() throws Exception {
		startAs("ben-md5");
		server.seed("{\"friend_requests\": [{\"from\": \"Dora\", \"to\": \"Ben\"}]}");

		// Type "2" marks a friend request push. The screen it opens must have the requests tab
		// checked and list Dora.
		push("type", "2", "username", "Dora");

		AlertDialog alert = dialog();
		assertEquals("Dora sent you a friend request.", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity screen = settle();
		assertEquals(FriendsAndFavsActivity.class, screen.getClass());
		assertEquals(R.id.friendsAndFavsFilterSortControlRequests, ((RadioGroup) screen.findViewById(R.id.friendsAndFavsFilterSortControl)).getCheckedRadioButtonId());
		assertEquals(Arrays.asList("Dora"), names(screen, R.id.friendsAndFavsResultsList));
	}

	/** Delivers a push message with these String extras, as the push service does. */
	private void push(String... extras) {
		// The extras must come as key/value pairs. An odd count makes extras[i + 1] run past the
		// end of the array on the last key.
		Bundle data = new Bundle();
		for (int i = 0; i < extras.length; i += 2) {
			data.putString(extras[i], extras[i + 1]);
		}
		GoogleCloudMessaging.deliverMessage(app, data);
		settle();
	}
}
