/*
 * Checks the status feed against three seeded posts: Carla's text status, Anna's post with two
 * photos and Dora's type 3 post, with Carla as Ben's only friend. The tests switch the
 * everyone/friends control, post a status and use the filter screen to drop plain statuses. After
 * each settle they read back row names and texts. One test holds the server store's monitor so
 * that both control taps land while the feed is still loading.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bribevan.android.activities.ProfileActivity;
import com.bribevan.android.activities.SearchResultActivity;
import com.bribevan.android.activities.StatusFilterActivity;

import org.junit.Test;

import java.util.Arrays;

/** The status feed: reading it (everyone, friends), filtering it (StatusFilterActivity), posting. */
public class StatusFeedTest extends BrowseTestBase {
	@Override
	protected String seed() {
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"photos\": 1},"
				+ " {\"duid\": 2001, \"username\": \"Anna\", \"gender\": \"WOMAN\", \"photos\": 2}, {\"duid\": 2002, \"username\": \"Carla\", \"gender\": \"WOMAN\"},"
				+ " {\"duid\": 2003, \"username\": \"Dora\", \"gender\": \"WOMAN\"}],"
				+ " \"friends\": [[\"Ben\", \"Carla\"]],"
				+ " \"status_posts\": [{\"member\": \"Carla\", \"status\": \"Off to the beach!\", \"ago\": 60},"
				+ " {\"member\": \"Anna\", \"type\": 4, \"photos\": [0, 1], \"ago\": 120}, {\"member\": \"Dora\", \"type\": 3, \"ago\": 180}]}";
	}

	@Test
	public void theFeedShowsEveryoneOrFriendsOnly() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_statusfeed);
		ViewGroup rows = (ViewGroup) screen.findViewById(R.id.statusUpdateList);
		assertEquals(Arrays.asList("Carla", "Anna"), names(screen, R.id.statusUpdateList));
		assertEquals("Off to the beach!", text(rows.getChildAt(0), R.id.statusUpdateText));
		// Anna's post lists two photos, so the second photo slot shows and the third stays hidden.
		assertTrue(rows.getChildAt(1).findViewById(R.id.statusUpdatePhoto2).isShown());
		assertFalse(rows.getChildAt(1).findViewById(R.id.statusUpdatePhoto3).isShown());

		screen = tap(screen, R.id.searchFilterFriendsControlFriends);
		// Friends mode keeps only Carla, Ben's one friend.
		assertEquals(Arrays.asList("Carla"), names(screen, R.id.statusUpdateList));

		screen = tap(screen, R.id.searchFilterFriendsControlEveryone);
		// The list found before the switches is reused. Row 1 is Anna's, and her photo must open
		// her profile (duid 2001) at the medium size.
		rows.getChildAt(1).findViewById(R.id.statusUpdatePhoto2).performClick();
		screen = settle();
		assertEquals(ProfileActivity.class, screen.getClass());
		assertEquals("2001", screen.getIntent().getStringExtra("duid"));
		assertTrue(screen.getIntent().getStringExtra("show_pic").endsWith("_medium.jpg"));
	}

	@Test
	public void switchingFriendsAndBackWhileTheFeedLoadsShowsEveryoneOnce() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_statusfeed);
		synchronized (server.store()) {
			screen.findViewById(R.id.searchFilterFriendsControlFriends).performClick();
			// Zero rows while the monitor is held shows that the list is empty while the friends
			// load is pending.
			assertEquals(0, rowsShown(screen.findViewById(R.id.statusUpdateList)));
			screen.findViewById(R.id.searchFilterFriendsControlEveryone).performClick();
		}
		// The everyone listing must appear once, in its usual order.
		assertEquals(Arrays.asList("Carla", "Anna"), names(settle(), R.id.statusUpdateList));
	}

	@Test
	public void aPostedStatusComesFirstInTheFeed() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_statusfeed);
		EditText status = (EditText) screen.findViewById(R.id.newStatusText);
		status.requestFocus();
		status.setText("Hello from Ben");
		assertTrue(screen.findViewById(R.id.newStatusOptions).isShown());
		// "Hello from Ben" is 14 characters, so 126 left means a 140-character limit.
		assertEquals("126 characters left", text(screen, R.id.newStatusCharCount));

		screen = tap(screen, R.id.newStatusSend);

		assertEquals("Your status has been posted.", shadowOf(dialog()).getMessage().toString());
		// A successful post clears the input.
		assertEquals("", status.getText().toString());
		assertEquals(Arrays.asList("Ben", "Carla"), names(screen, R.id.statusUpdateList));
		assertEquals("Hello from Ben", text(((ViewGroup) screen.findViewById(R.id.statusUpdateList)).getChildAt(0), R.id.statusUpdateText));
	}

	@Test
	public void theFilterLeavesOutWhatIsUncheckedAndAnEmptyFeedShowsTheErrorPanel() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_statusfeed);
		((ViewGroup) screen.findViewById(R.id.titlebar_right_layout)).getChildAt(1).performClick();
		// The filter screen is opened by the second child of the title bar's right-hand layout.
		screen = settle();
		assertEquals(StatusFilterActivity.class, screen.getClass());
		assertTrue(((CheckBox) screen.findViewById(R.id.statusFilterStatus)).isChecked());

		// Unchecking plain statuses leaves Anna's photo post and Dora's profile update.
		screen = tap(tap(screen, R.id.statusFilterStatus), R.id.statusFilterSubmit);
		assertEquals(Arrays.asList("Anna", "Dora"), names(screen, R.id.statusUpdateList));
		assertEquals("updated her profile", text(((ViewGroup) screen.findViewById(R.id.statusUpdateList)).getChildAt(1), R.id.statusUpdateText));

		screen = tap(screen, R.id.searchFilterFriendsControlFriends);
		// Carla's only post is a plain status, so friends mode under this filter has nothing to
		// show and the error panel appears.
		assertTrue(screen.findViewById(R.id.errorContent).isShown());
		assertEquals("There are no status updates.", text(screen, R.id.errorContentText));
		// The error button leads to the search results screen.
		assertEquals(SearchResultActivity.class, tap(screen, R.id.errorContentButton).getClass());
	}
}
