/*
 * Drives the search results screen, the search form, the location picker and the quick-chat and
 * wink buttons through Robolectric against a seeded fake server, checking names, counts and header
 * text. Most tests start logged in as Ben, open a screen from the menu, act on it and read back
 * the activity that settle returns. Two tests hold the server store's monitor so that a second
 * click lands before the first load has filled the view. The private helpers reach views that a
 * resource id alone cannot: the title bar's Settings button, the latest dialog's root, a nested
 * autocomplete field and its suggestion popup.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.Spinner;

import com.bribevan.android.activities.ProfileActivity;
import com.bribevan.android.activities.SearchFormActivity;
import com.bribevan.android.activities.SearchResultActivity;
import com.bribevan.android.util.Session;

import apphost.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Search and online now (SearchResultActivity), the search form, quick chat and wink. */
public class SearchTest extends BrowseTestBase {
	/**
	 * A location record in the shape kept in the session's search params. The tests that save it
	 * pass it through JSONObject.quote, so "location" holds a JSON string rather than a nested
	 * object.
	 */
	private static final String LOS_ANGELES = "{\"location_id\": \"90012\", \"country_code\": \"US\", \"country_name\": \"United States\","
			+ " \"state_code\": \"CA\", \"state_name\": \"California\", \"city_name\": \"Los Angeles\", \"latitude\": 34.0614,"
			+ " \"longitude\": -118.2385, \"location_string\": \"Los Angeles, CA\"}";

	// Each sort gives its own order: popular Dora, Carla, Anna; distance from Chicago Dora, Anna,
	// Carla; last login Carla, Anna, Dora; photos Anna, Dora, Carla. Fay is discreet.
	@Override
	protected String seed() {
		// Ben is the logged-in searcher, a man seeking women. Every expected list is therefore
		// drawn from the four women, less Fay.
		return "{\"members\": [{\"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"age\": 34, \"location_id\": \"60601\", \"photos\": 1},"
				+ " {\"duid\": 2001, \"username\": \"Anna\", \"gender\": \"WOMAN\", \"age\": 29, \"location_id\": \"19107\", \"online\": true, \"last_login_ago\": 60, \"photos\": 3},"
				+ " {\"duid\": 2002, \"username\": \"Carla\", \"gender\": \"WOMAN\", \"age\": 31, \"location_id\": \"90012\", \"online\": true, \"last_login_ago\": 5, \"photos\": 1},"
				+ " {\"duid\": 2003, \"username\": \"Dora\", \"gender\": \"WOMAN\", \"age\": 41, \"location_id\": \"60601\", \"photos\": 2},"
				+ " {\"duid\": 2005, \"username\": \"Fay\", \"gender\": \"WOMAN\", \"age\": 27, \"location_id\": \"60601\", \"online\": true, \"discreet\": true, \"photos\": 1}],"
				+ " \"views\": [{\"viewer\": \"Anna\", \"viewed\": \"Dora\"}, {\"viewer\": \"Carla\", \"viewed\": \"Dora\"}, {\"viewer\": \"Dora\", \"viewed\": \"Carla\"}]}";
	}

	@Test
	public void theGridShowsTheMatchesAndEachSortReordersThem() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_search);

		assertEquals("Showing women seeking men, ages 18 to 99, near Chicago, IL", text(screen, R.id.searchText));
		// This is the order before any sort control is tapped.
		assertEquals(Arrays.asList("Dora", "Carla", "Anna"), names(screen, R.id.searchResultsGrid));
		assertEquals(Arrays.asList("Dora", "Anna", "Carla"), names(tap(screen, R.id.searchFilterSortControlDistance), R.id.searchResultsGrid));
		assertEquals(Arrays.asList("Carla", "Anna", "Dora"), names(tap(screen, R.id.searchFilterSortControlLastLogin), R.id.searchResultsGrid));
		assertEquals(Arrays.asList("Anna", "Dora", "Carla"), names(tap(screen, R.id.searchFilterSortControlNumPhotos), R.id.searchResultsGrid));

		AbsListView grid = (AbsListView) screen.findViewById(R.id.searchResultsGrid);
		// After the photos sort the grid reads Anna, Dora, Carla, so position 1 is Dora. Her
		// profile must open with duid 2003.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		screen = settle();
		assertEquals(ProfileActivity.class, screen.getClass());
		assertEquals("2003", screen.getIntent().getStringExtra("duid"));
	}

	@Test
	public void sortingTwiceWhileTheGridLoadsShowsTheLastSortOnly() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_search);
		// While this block holds the store's monitor, the zero-row assertion shows the last-login
		// load has not filled the grid yet. The photos tap therefore lands mid-load.
		synchronized (server.store()) {
			screen.findViewById(R.id.searchFilterSortControlLastLogin).performClick();
			assertEquals(0, rowsShown(screen.findViewById(R.id.searchResultsGrid)));
			screen.findViewById(R.id.searchFilterSortControlNumPhotos).performClick();
		}
		// Only the photos order may appear, so the last-login results must not replace it once
		// they come back.
		assertEquals(Arrays.asList("Anna", "Dora", "Carla"), names(settle(), R.id.searchResultsGrid));
	}

	@Test
	public void onlineNowSearchesTheMembersOnline() throws Exception {
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_onlinenow);

		assertEquals("Online Now", text(screen, R.id.titlebar_title));
		// Online now hides the search description, the last-login sort and the Settings button.
		assertFalse(screen.findViewById(R.id.searchDetails).isShown());
		assertFalse(screen.findViewById(R.id.searchFilterSortControlLastLogin).isShown());
		assertNull(withText(screen.findViewById(R.id.titlebar), "Settings"));
		// Fay is online but discreet, and Dora has no online flag, so only Carla and Anna qualify.
		assertEquals(Arrays.asList("Carla", "Anna"), names(screen, R.id.searchResultsGrid));
	}

	@Test
	public void listRowsSendAQuickChatAndAWink() throws Exception {
		Activity screen = tap(menu(startAs("ben-md5"), R.id.menu_item_search), R.id.searchFilterListControl);
		ViewGroup list = (ViewGroup) screen.findViewById(R.id.searchResultsList);
		// names reports two rows while the adapter holds four entries, and the test pins both
		// numbers.
		assertEquals(Arrays.asList("Dora", "Carla"), names(screen, R.id.searchResultsList));
		assertEquals(4, ((AbsListView) list).getAdapter().getCount());

		// Row 1 is Carla. Her quick-chat dialog must open with her name and the default message
		// preselected.
		tap(screen, list.getChildAt(1).findViewById(R.id.quickChat));
		assertEquals("Carla", text(dialogView(), R.id.quickChatTitleUsername));
		assertEquals("Hi there! How are you?", ((Spinner) dialogView().findViewById(R.id.quickChatMessageSpinner)).getSelectedItem().toString());
		dialogView().findViewById(R.id.quickChatSendButton).performClick();
		settle();
		// After the send settles, the button reads Chatted and is disabled.
		assertEquals("Chatted", text(list.getChildAt(1), R.id.quickChat));
		assertFalse(list.getChildAt(1).findViewById(R.id.quickChat).isEnabled());

		// Row 0 is Dora, and her wink completes without a dialog.
		tap(screen, list.getChildAt(0).findViewById(R.id.sendWink));
		assertEquals("Winked", text(list.getChildAt(0), R.id.sendWink));
		assertFalse(list.getChildAt(0).findViewById(R.id.sendWink).isEnabled());
	}

	@Test
	public void aSavedListViewSearchesOnce() throws Exception {
		Activity screen = tap(menu(startAs("ben-md5"), R.id.menu_item_search), R.id.searchFilterListControl);

		// Going home and back must restore list mode rather than the grid.
		screen = menu(menu(screen, R.id.menu_item_home), R.id.menu_item_search);

		assertTrue(screen.findViewById(R.id.searchResultsList).isShown());
		// The count is the same four entries as on the first visit; results added by a second
		// search would raise it.
		assertEquals(4, ((AbsListView) screen.findViewById(R.id.searchResultsList)).getAdapter().getCount());
	}

	@Test
	public void theFormKeepsItsOtherFieldsWhenALocationIsPickedAndTheSearchUsesThem() throws Exception {
		// Spinner positions start at Constants.API_MIN_AGE, so subtracting it gives the position
		// holding 30. With the 18 seen in the default header, that is position 12.
		Activity form = openForm(menu(startAs("ben-md5"), R.id.menu_item_search));
		((Spinner) form.findViewById(R.id.searchFormStartAge)).setSelection(30 - Constants.API_MIN_AGE);

		tap(form, R.id.locationContainer);
		// The location dialog's field is found by type, by walking the dialog window's whole view
		// tree.
		AutoCompleteTextView place = findAutoComplete((ViewGroup) dialog().getWindow().getDecorView());
		place.requestFocus();
		place.setText("Los");
		// Settling lets the typed prefix load suggestions before the popup is read.
		settle();
		ListPopupWindow suggestions = popup(place);
		assertEquals("Los Angeles, CA", suggestions.getListView().getAdapter().getItem(0).toString());
		suggestions.performItemClick(0);
		AlertDialog dialog = dialog();
		// The picked suggestion is confirmed with the dialog's positive button.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals("Los Angeles, CA", text(form, R.id.locationEdit));
		// The start age chosen before the location dialog must survive it.
		assertEquals("30", ((Spinner) form.findViewById(R.id.searchFormStartAge)).getSelectedItem());
		Activity screen = tap(form, R.id.searchFormSubmit);
		assertEquals("Showing women seeking men, ages 30 to 99, near Los Angeles, CA", text(screen, R.id.searchText));
		// Ages 30 to 99 drop Anna at 29, leaving Dora at 41 and Carla at 31.
		assertEquals(Arrays.asList("Dora", "Carla"), names(screen, R.id.searchResultsGrid));
	}

	@Test
	public void aSearchWithAPickedLocationSavedIsMadeAroundIt() throws Exception {
		Activity screen = startAs("ben-md5");
		// The search params are written straight into the session without the form. Only gender,
		// seeking and location are given, so the header shows the default ages 18 to 99.
		Session.getInstance(app).setSearchParams(new JSONObject("{\"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"location\": " + JSONObject.quote(LOS_ANGELES) + "}"));

		screen = tap(menu(screen, R.id.menu_item_search), R.id.searchFilterSortControlDistance);

		assertEquals("Showing women seeking men, ages 18 to 99, near Los Angeles, CA", text(screen, R.id.searchText));
		// Sorted by distance from Los Angeles: Carla is in 90012 itself, then Dora in 60601, then
		// Anna in 19107.
		assertEquals(Arrays.asList("Carla", "Dora", "Anna"), names(screen, R.id.searchResultsGrid));
	}

	@Test
	public void comingBackFromTheFormSearchesOnceAroundTheSavedLocation() throws Exception {
		Activity screen = startAs("ben-md5");
		Session.getInstance(app).setSearchParams(new JSONObject("{\"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"location\": " + JSONObject.quote(LOS_ANGELES) + "}"));
		screen = tap(menu(screen, R.id.menu_item_search), R.id.searchFilterSortControlDistance);

		// Submitting the form returns to the popularity order and keeps Los Angeles.
		screen = tap(openForm(screen), R.id.searchFormSubmit);

		assertEquals("Showing women seeking men, ages 18 to 99, near Los Angeles, CA", text(screen, R.id.searchText));
		assertEquals(Arrays.asList("Dora", "Carla", "Anna"), names(screen, R.id.searchResultsGrid));
		// There are three entries for three matches; a second set of results added to the first
		// would make six.
		assertEquals(3, ((AbsListView) screen.findViewById(R.id.searchResultsGrid)).getAdapter().getCount());
	}

	@Test
	public void aTitleBarTapWhileTheLocationIsLookedUpLeavesTheSearchToRun() throws Exception {
		// Logs in without going through a start screen, so the search activity can be built
		// directly.
		AppHost.storedLogin(app, server, "ben-md5");
		ActivityController<SearchResultActivity> search;
		synchronized (server.store()) {
			// setup, pause and resume run while the monitor is held, so the title bar tap lands
			// while the location lookup is outstanding.
			search = Robolectric.buildActivity(SearchResultActivity.class).setup().pause().resume();
			search.get().findViewById(R.id.titlebar).performClick();
		}
		settle();
		// Once the monitor is released, the search must still finish, in the default order.
		assertEquals(Arrays.asList("Dora", "Carla", "Anna"), names(search.get(), R.id.searchResultsGrid));
	}

	@Test
	public void theLocationDialogOpensWhenTheMembersPlaceIsNotFound() throws Exception {
		Activity screen = startAs("ben-md5");
		// This location_id matches no place in the seed.
		Session.getInstance(app).setValue("location_id", "00000");
		Activity form = openForm(menu(screen, R.id.menu_item_search));

		tap(form, R.id.locationContainer);

		// Tapping the location row must still open the picker dialog.
		assertTrue(dialog().isShowing());
	}

	@Test
	public void aUsernameSearchShowsTheMembersOfThatName() throws Exception {
		Activity form = openForm(menu(startAs("ben-md5"), R.id.menu_item_search));
		((EditText) form.findViewById(R.id.usernameSearchText)).setText("carl");

		// The partial name "carl" must find Carla alone.
		Activity screen = tap(form, R.id.usernameSearchFormSubmit);

		assertEquals("Members matching \"carl\"", text(screen, R.id.searchText));
		assertEquals(Arrays.asList("Carla"), names(screen, R.id.searchResultsGrid));
	}

	@Test
	public void noMatchShowsTheErrorPanelWhoseButtonOpensTheFormForAnotherSearch() throws Exception {
		Activity form = openForm(menu(startAs("ben-md5"), R.id.menu_item_search));
		((EditText) form.findViewById(R.id.usernameSearchText)).setText("nobody");
		Activity screen = tap(form, R.id.usernameSearchFormSubmit);

		// With no match, the result panel gives way to the error panel.
		assertTrue(screen.findViewById(R.id.errorContent).isShown());
		assertFalse(screen.findViewById(R.id.resultContent).isShown());
		assertEquals("No results found.", text(screen, R.id.errorContentText));
		// The error button leads to the form, and a new search from there reaches the results
		// screen again.
		form = tap(screen, R.id.errorContentButton);
		assertEquals(SearchFormActivity.class, form.getClass());
		((EditText) form.findViewById(R.id.usernameSearchText)).setText("carl");
		screen = tap(form, R.id.usernameSearchFormSubmit);
		assertEquals(SearchResultActivity.class, screen.getClass());
		assertEquals(Arrays.asList("Carla"), names(screen, R.id.searchResultsGrid));
	}

	@Test
	public void scrollingNearTheEndLoadsTheNextPage() throws Exception {
		// Seeds 105 more women. substring(1) drops the first character of what members returns
		// before the list is wrapped in the array.
		server.seed("{\"members\": [" + members(105, "\"gender\": \"WOMAN\", \"photos\": 1").substring(1) + "]}");
		Activity screen = menu(startAs("ben-md5"), R.id.menu_item_search);
		AbsListView grid = (AbsListView) screen.findViewById(R.id.searchResultsGrid);
		// The first page stops at 100 entries.
		assertEquals(100, grid.getAdapter().getCount());

		// Selecting position 92, eight from the end, is what must trigger the next page.
		grid.setSelection(100 - 8);
		settle();

		// 108 equals the 105 added women plus Anna, Carla and Dora, with Fay left out.
		assertEquals(108, grid.getAdapter().getCount());
	}

	private Activity openForm(Activity results) {
		// The form opens from the title bar button whose text is Settings.
		withText(results.findViewById(R.id.titlebar), "Settings").performClick();
		return settle();
	}

	private Activity tap(Activity screen, View control) {
		// Overload for a view already in hand, such as a button inside a list row or a dialog.
		control.performClick();
		return settle();
	}

	private static View dialogView() {
		// Looks up the latest dialog on each call, so a dialog shown later is the one read.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static AutoCompleteTextView findAutoComplete(ViewGroup group) {
		// Searches depth-first in child order. The first AutoCompleteTextView found wins, and null
		// comes back when there is none.
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			AutoCompleteTextView found = child instanceof AutoCompleteTextView ? (AutoCompleteTextView) child
					: child instanceof ViewGroup ? findAutoComplete((ViewGroup) child) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The suggestion list the field drops down. */
	private static ListPopupWindow popup(AutoCompleteTextView field) throws Exception {
		// Reads the private mPopup field by reflection, so it depends on that field existing under
		// this name in the Android classes Robolectric runs.
		Field popup = AutoCompleteTextView.class.getDeclaredField("mPopup");
		popup.setAccessible(true);
		return (ListPopupWindow) popup.get(field);
	}
}
