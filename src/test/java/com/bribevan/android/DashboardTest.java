/*
 * Tests the dashboard by seeding the API replacement with Ben and six women, starting the app as
 * Ben, and reading the dashboard list's rows. The tiles helper turns each row into a short string,
 * so one assertion checks which tiles show a picture, which show the online dot and which are
 * empty. The other helpers tap a tile and check that the profile opened is the member's. The
 * paging tests reseed with more than a page of members, then move the list's selection near its
 * end and count the adapter's rows once the app settles.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.android.activities.DashboardActivity;
import com.bribevan.android.activities.ProfileActivity;

import org.junit.Test;

/** The dashboard: the popular strip, who's online, the friends-and-favourites and viewed-me tabs, paging. */
public class DashboardTest extends BrowseTestBase {
	@Override
	protected String seed() {
		// Five of the women are online, with last_login_ago 10 to 50; Dora is not. Carla is Ben's
		// friend, Dora his favourite, and Anna has viewed him, which feeds the two tabs.
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"photos\": 1},"
				+ " {\"duid\": 2001, \"username\": \"Anna\", \"gender\": \"WOMAN\", \"online\": true, \"last_login_ago\": 10, \"photos\": 1},"
				+ " {\"duid\": 2002, \"username\": \"Carla\", \"gender\": \"WOMAN\", \"online\": true, \"last_login_ago\": 20, \"photos\": 1},"
				+ " {\"duid\": 2003, \"username\": \"Dora\", \"gender\": \"WOMAN\", \"photos\": 1},"
				+ " {\"duid\": 2004, \"username\": \"Eve\", \"gender\": \"WOMAN\", \"online\": true, \"last_login_ago\": 30, \"photos\": 1},"
				+ " {\"duid\": 2005, \"username\": \"Fay\", \"gender\": \"WOMAN\", \"online\": true, \"last_login_ago\": 40, \"photos\": 1},"
				+ " {\"duid\": 2006, \"username\": \"Gia\", \"gender\": \"WOMAN\", \"online\": true, \"last_login_ago\": 50, \"photos\": 1}],"
				+ " \"friends\": [[\"Ben\", \"Carla\"]], \"favorites\": [{\"from\": \"Ben\", \"to\": \"Dora\"}],"
				+ " \"views\": [{\"viewer\": \"Anna\", \"viewed\": \"Ben\"}]}";
	}

	@Test
	public void showsThePopularStripAndWhoIsOnlineEachWithItsOnlineDot() throws Exception {
		Activity screen = startAs("ben-md5");

		assertEquals(DashboardActivity.class, screen.getClass());
		ListView rows = (ListView) screen.findViewById(R.id.dbContent);
		ViewGroup top = (ViewGroup) rows.getChildAt(0);
		ViewGroup strip = (ViewGroup) ((ViewGroup) top.getChildAt(1)).getChildAt(0);
		assertEquals("Popular Members", ((TextView) top.getChildAt(0)).getText().toString());
		// Six strip tiles, one of them without the dot; that matches the one offline member among
		// the six women.
		assertEquals("o.oooo", tiles(strip));
		// The five online women fill four tiles here and one in the next row, whose other three
		// tiles stay empty ("o___").
		assertEquals("oooo", tiles((ViewGroup) rows.getChildAt(2)));
		assertEquals("o___", tiles((ViewGroup) rows.getChildAt(3)));

		// The lone tile in row 3 is Gia (duid 2006, last_login_ago 50). That places the member who
		// logged in longest ago last.
		assertProfile("2006", tapTile(rows, 3, 0));
	}

	@Test
	public void theTabsShowFriendsAndFavouritesThenWhoViewedMe() throws Exception {
		Activity screen = tap(startAs("ben-md5"), R.id.buttonDashboardFriendsAndFavs);
		ListView rows = (ListView) screen.findViewById(R.id.dbContent);
		// Carla, who is online, and Dora, who is not, give "o.__". The adapter count of 3 is the
		// two rows above the tiles plus this single tile row.
		assertEquals("o.__", tiles((ViewGroup) rows.getChildAt(2)));
		assertEquals(3, rows.getAdapter().getCount());

		screen = tap(screen, R.id.buttonDashboardViewedMe);
		assertEquals("o___", tiles((ViewGroup) rows.getChildAt(2)));
		assertProfile("2001", tapTile(rows, 2, 0));
	}

	@Test
	public void scrollingNearTheEndLoadsTheNextPage() throws Exception {
		server.seed("{\"members\": [" + members(105, "\"gender\": \"WOMAN\", \"online\": true").substring(1) + "]}");
		Activity screen = startAs("ben-md5");
		ListView rows = (ListView) screen.findViewById(R.id.dbContent);
		// The first page holds 100 members at four per row: 2 + 25 = 27 adapter rows.
		assertEquals(2 + 100 / 4, rows.getAdapter().getCount());

		rows.setSelection(rows.getAdapter().getCount() - 8);
		settle();

		// 110 members make 27 full rows plus one row of two, so 2 + 27 + 1 = 30.
		assertEquals(2 + 110 / 4 + 1, rows.getAdapter().getCount());
	}

	@Test
	public void scrollingBackAndForthWhileAPageLoadsAsksForItOnce() throws Exception {
		server.seed("{\"members\": [" + members(200, "\"gender\": \"WOMAN\", \"online\": true").substring(1) + "]}");
		ListView rows = (ListView) startAs("ben-md5").findViewById(R.id.dbContent);
		// The three scrolls (near the end, back to the top, near the end again) run while the test
		// holds the store's monitor. rowsShown only idles the main looper, so each scroll happens
		// before settle lets the app finish its calls out.
		synchronized (server.store()) {
			for (int row : new int[] {rows.getAdapter().getCount() - 8, 0, rows.getAdapter().getCount() - 8}) {
				rows.setSelection(row);
				rowsShown(rows);
			}
		}
		settle();

		// 200 members at four per row give 50 tile rows plus the two above. The count comes out at
		// 52 only if the second page was appended once.
		assertEquals(2 + 200 / 4, rows.getAdapter().getCount());
	}

	/** Each tile of a row: "o" its picture shows with the online dot, "." without, "_" an empty tile. */
	private static String tiles(ViewGroup row) {
		StringBuilder tiles = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			FrameLayout tile = (FrameLayout) row.getChildAt(i);
			// A disabled tile is an empty one. Child 2 of a tile is the online dot.
			tiles.append(!tile.isEnabled() ? "_" : tile.getChildAt(2).getVisibility() == View.VISIBLE ? "o" : ".");
		}
		return tiles.toString();
	}

	private Activity tapTile(ListView rows, int row, int tile) {
		((ViewGroup) rows.getChildAt(row)).getChildAt(tile).performClick();
		return settle();
	}

	/**
	 * The duid is compared as the string extra the profile screen was started with.
	 */
	private static void assertProfile(String duid, Activity screen) {
		assertEquals(ProfileActivity.class, screen.getClass());
		assertEquals(duid, screen.getIntent().getStringExtra("duid"));
	}
}
