/*
 * Builds a dashboard screen with a horizontal "popular" strip and three tabbed grids (online now,
 * friends and favs, viewed me), switched by a segmented radio group. Each tab's adapter is created
 * and starts its search only the first time that tab is checked, and its listener swaps between
 * the grid, a status text and the shared loading message. One touch listener shared by the three
 * grids slides the top section up or down while the visible grid sits at its first item. The
 * fields startYPos, newHeight and visibleGrid carry state between tab changes and touch events,
 * and visibleGrid must be set before switchTabs runs, since switchTabs scrolls it.
 */
package com.bribevan.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.SearchResultAdapter;
import com.bribevan.android.layout.ExpandableGridView;
import com.bribevan.android.layout.HorizontalListView;
import com.bribevan.android.layout.SegmentedRadioButtonGroup;
import com.bribevan.android.util.AdapterListener;
import com.tekle.oss.android.animation.AnimationFactory;

import java.util.HashMap;

@SuppressWarnings("deprecation")
public class DashboardActivityOld extends MenuActivity {

	/**
	 * Y of the last ACTION_DOWN on a grid, reset to 0 on ACTION_UP; each ACTION_MOVE measures its
	 * drag distance from this point.
	 */
	private float startYPos = 0;
	/**
	 * Height of dashboardMain, captured on the first ACTION_DOWN and 0 until then; it is later
	 * given to dashboardBottom so the bottom area keeps that height while the top section slides
	 * out.
	 */
	private int newHeight = 0;
	private Context mContext;
	private LinearLayout dashboardMain;
	private LinearLayout dashboardTop;
	private LinearLayout dashboardBottom;
	private RelativeLayout menulayout_content;
	private HorizontalListView popularGallery;
	private SearchResultAdapter popularGalleryAdapter;
	private SegmentedRadioButtonGroup mainGalleryControl;
	private View onlinenowGalleryLayout;
	private ExpandableGridView onlinenowGallery;
	private SearchResultAdapter onlinenowGalleryAdapter;
	private TextView onlinenowGalleryError;
	private View friendsandfavsGalleryLayout;
	private ExpandableGridView friendsandfavsGallery;
	private SearchResultAdapter friendsandfavsGalleryAdapter;
	private TextView friendsandfavsGalleryError;
	private View viewedmeGalleryLayout;
	private ExpandableGridView viewedmeGallery;
	private SearchResultAdapter viewedmeGalleryAdapter;
	private TextView viewedmeGalleryError;
	/**
	 * Tab layout now shown; null until the first switchTabs call, which is why that first call
	 * skips the animations.
	 */
	private View currentLayout;
	/**
	 * Grid of the checked tab, read by the touch listener and by switchTabs.
	 */
	private ExpandableGridView visibleGrid;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When isPageBlocked returns true, no layout, views or adapters are set up here.
		if (!isPageBlocked(true, false)) {
			setContentView(R.layout.dashboard_old);

			mContext = this;
			// A null adapter marks a tab whose gallery has not been loaded yet;
			// mainGalleryControlChange tests this to build each gallery only once.
			popularGalleryAdapter = null;
			onlinenowGalleryAdapter = null;
			friendsandfavsGalleryAdapter = null;
			viewedmeGalleryAdapter = null;

			dashboardMain = findViewById(R.id.dashboardMain);
			dashboardTop = findViewById(R.id.dashboardTop);
			dashboardBottom = findViewById(R.id.dashboardBottom);
			menulayout_content = findViewById(R.id.menulayout_content);

			// consume clicks on the content layout
			menulayout_content.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// do nothing
				}
			});

			// Runs only after all four container views above are found, because the touch listener
			// used by the grids reads them.
			initDashboard();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		new Handler().postDelayed(new Runnable() {
			public void run() {
			}
		}, 500);
	}

	// UI Functions

	private void initDashboard() {
		initPopularGallery();
		initMainGallery();
	}

	/**
	 * The popular strip's listener only drives the shared loading message: NEW_REQUEST shows it
	 * and every finishing event (success, empty, fail, timeout) hides it.
	 */
	private void initPopularGallery() {
		popularGalleryAdapter = new SearchResultAdapter(mContext,
				R.layout.searchresult_small);
		popularGalleryAdapter.setDashboardPopular();
		popularGalleryAdapter.setAdapterListener(new AdapterListener() {
			public void onAdapterEvent(AdapterEvent event, Object... params) {
				switch (event) {
				case NEW_REQUEST:
					showLoadingMessage();
					break;
				case LOAD_SUCCESS:
					hideLoadingMessage();
					break;
				case LOAD_EMPTY:
					hideLoadingMessage();
					break;
				case LOAD_FAIL:
					hideLoadingMessage();
					break;
				case LOAD_TIMEOUT:
					hideLoadingMessage();
					break;
				default:
					break;
				}
			}
		});
		// The search is started before the adapter is attached to the list.
		popularGalleryAdapter.executeSearch();

		popularGallery = findViewById(R.id.popularGallery);
		popularGallery.setAdapter(popularGalleryAdapter);
		popularGallery.setOnItemClickListener(userClickListener);
	}

	/**
	 * Shared by the popular strip and all three grids; each item is a map, and its "duid" value
	 * opens that user's profile. A missing "duid" entry makes toString throw a
	 * NullPointerException.
	 */
	private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			HashMap<String, Object> user = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			showProfile(user.get("duid").toString());
		}
	};

	/**
	 * Wires the tab control and the three grids, hides every tab, then shows the initially checked
	 * one.
	 */
	private void initMainGallery() {
		mainGalleryControl = findViewById(R.id.mainGalleryControl);
		mainGalleryControl.setRoundedCorners(false);
		mainGalleryControl.setOnCheckedChangeListener(mainGalleryControlChange);

		onlinenowGalleryLayout = findViewById(R.id.onlinenowGalleryLayout);

		onlinenowGallery = findViewById(R.id.onlinenowGallery);
		onlinenowGallery.setOnItemClickListener(userClickListener);
		onlinenowGallery.setOnTouchListener(myTouchListener);
		
		onlinenowGalleryError = findViewById(R.id.onlinenowGalleryError);
		
		friendsandfavsGalleryLayout = findViewById(R.id.friendsandfavsGalleryLayout);
		friendsandfavsGallery = findViewById(R.id.friendsandfavsGallery);
		friendsandfavsGallery.setOnItemClickListener(userClickListener);
		friendsandfavsGallery.setOnTouchListener(myTouchListener);
		friendsandfavsGalleryError = findViewById(R.id.friendsandfavsGalleryError);

		viewedmeGalleryLayout = findViewById(R.id.viewedmeGalleryLayout);
		viewedmeGallery = findViewById(R.id.viewedmeGallery);
		viewedmeGallery.setOnItemClickListener(userClickListener);
		viewedmeGallery.setOnTouchListener(myTouchListener);
		viewedmeGalleryError = findViewById(R.id.viewedmeGalleryError);

		// all tabs start hidden; the checked one is shown below
		onlinenowGalleryLayout.setVisibility(View.INVISIBLE);
		friendsandfavsGalleryLayout.setVisibility(View.INVISIBLE);
		viewedmeGalleryLayout.setVisibility(View.INVISIBLE);

		// Calls the listener directly with the currently checked id so the starting tab is loaded
		// and shown without a user click; with no button checked the id is -1, which falls to the
		// default case and leaves every tab hidden.
		mainGalleryControlChange.onCheckedChanged(mainGalleryControl,
				mainGalleryControl.getCheckedRadioButtonId());
	}

	/**
	 * Resets all three tab icons to inactive and then marks only the checked one active, so
	 * exactly one icon shows as active after each change.
	 */
	private RadioGroup.OnCheckedChangeListener mainGalleryControlChange = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reset icons for whos online, friends and faves, and viewed me
			Button buttonDashboardWhosOnline = group
					.findViewById(R.id.buttonDashboardWhosOnline);
			Button buttonDashboardFriendsAndFavs = group
					.findViewById(R.id.buttonDashboardFriendsAndFavs);
			Button buttonDashboardViewedMe = group
					.findViewById(R.id.buttonDashboardViewedMe);

			buttonDashboardWhosOnline.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icons_tabs_online_inactive, 0, 0, 0);
			buttonDashboardFriendsAndFavs
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.icons_tabs_friends_and_favs_inactive, 0,
							0, 0);
			buttonDashboardViewedMe.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.icons_tabs_viewedme_inactive, 0, 0, 0);

			switch (checkedId) {
			case R.id.buttonDashboardWhosOnline:
				buttonDashboardWhosOnline
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icons_tabs_online_active, 0, 0, 0);
				if (onlinenowGalleryAdapter == null) {
					initOnlineNowGallery();
				}

				// visibleGrid is assigned before switchTabs because switchTabs calls setSelection
				// on it.
				visibleGrid = onlinenowGallery;
				switchTabs(onlinenowGalleryLayout);
				break;
			case R.id.buttonDashboardFriendsAndFavs:
				buttonDashboardFriendsAndFavs
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icons_tabs_friends_and_favs_active,
								0, 0, 0);
				if (friendsandfavsGalleryAdapter == null) {
					initFriendsAndFavsGallery();
				}

				visibleGrid = friendsandfavsGallery;
				switchTabs(friendsandfavsGalleryLayout);
				break;
			case R.id.buttonDashboardViewedMe:
				buttonDashboardViewedMe
						.setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.icons_tabs_viewedme_active, 0, 0, 0);
				if (viewedmeGalleryAdapter == null) {
					initViewedMeGallery();
				}

				visibleGrid = viewedmeGallery;
				switchTabs(viewedmeGalleryLayout);
				break;
			default:
				break;
			}
		}
	};

	// Gestures listener
	View.OnTouchListener myTouchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// save the start y position
				startYPos = event.getY();

				// Captured only once, on the first touch, before any margin change has moved the
				// layout.
				if (newHeight == 0) {
					newHeight = dashboardMain.getHeight();
				}
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// set the start to 0
				startYPos = 0;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// check the direction of the motion
				int distance = Math.round(startYPos - event.getY());

				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) dashboardTop.getLayoutParams();
				int topMargin = lp.topMargin;

				// distance will be negative when swiping down
				if (visibleGrid.getFirstVisiblePosition() == 0) {
					// Gives the bottom section the full height of dashboardMain so it fills the
					// space the top section leaves.
					if (dashboardBottom.getHeight() != newHeight) {
						if (newHeight > 0) {
							LinearLayout.LayoutParams lpb = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT, newHeight);
							dashboardBottom.setLayoutParams(lpb);
						}
					}

					// Moving up shrinks the top margin, at most down to minus the top section's
					// height. With margin 0, height 120 and distance 40, the new margin is -40; a
					// distance of 200 would be clamped to -120.
					if (distance > 0 && topMargin > dashboardTop.getHeight()
							* -1) {
						// moving up
						int newTopMargin = topMargin + (distance * -1);
						if (newTopMargin < dashboardTop.getHeight() * -1) {
							newTopMargin = (dashboardTop.getHeight() * -1);
						}
						lp.setMargins(0, newTopMargin, 0, 0);
						dashboardTop.setLayoutParams(lp);
						// Keeps the grid pinned to its first item while the top section is moving.
						visibleGrid.setSelection(0);
					} else if (distance < 0 && topMargin < 0) {
						// moving down
						int newTopMargin = topMargin + (distance * -1);
						if (newTopMargin > 0) {
							newTopMargin = 0;
						}
						lp.setMargins(0, newTopMargin, 0, 0);
						dashboardTop.setLayoutParams(lp);
						visibleGrid.setSelection(0);
					}
				}
			}
			// Returning false lets the grid still handle the same touch for its own scrolling and
			// item clicks.
			return false;
		}
	};

	/**
	 * NEW_REQUEST hides the grid and shows the status text with the loading message. Only
	 * LOAD_SUCCESS shows the grid again. The empty, fail and timeout events leave the grid hidden
	 * and change the still-visible status text to the no-results message.
	 */
	private void initOnlineNowGallery() {
		onlinenowGalleryAdapter = new SearchResultAdapter(mContext,
				R.layout.searchresult_medium);
		onlinenowGalleryAdapter.setDashboardWhosOnline();
		onlinenowGalleryAdapter.setAdapterListener(new AdapterListener() {
			public void onAdapterEvent(AdapterEvent event, Object... params) {
				switch (event) {
				case NEW_REQUEST:
					onlinenowGallery.setVisibility(View.INVISIBLE);
					
					onlinenowGalleryError.setText(getString(R.string.LoadingMessage));
					onlinenowGalleryError.setVisibility(View.VISIBLE);

					showLoadingMessage();
					break;
				case LOAD_SUCCESS:
					onlinenowGalleryError.setVisibility(View.INVISIBLE);

					onlinenowGallery.setVisibility(View.VISIBLE);

					hideLoadingMessage();
					break;
				case LOAD_EMPTY:
					onlinenowGalleryError.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				case LOAD_FAIL:
					onlinenowGalleryError.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				case LOAD_TIMEOUT:
					onlinenowGalleryError.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				default:
					break;
				}
			}
		});
		// The search is started before the adapter is attached to the grid, the same order used
		// for the popular strip.
		onlinenowGalleryAdapter.executeSearch();
		onlinenowGallery.setAdapter(onlinenowGalleryAdapter);
	}

	/**
	 * Follows the same event handling as initOnlineNowGallery, applied to the friends and favs
	 * grid and its status text.
	 */
	private void initFriendsAndFavsGallery() {
		friendsandfavsGalleryAdapter = new SearchResultAdapter(mContext,
				R.layout.searchresult_medium);
		friendsandfavsGalleryAdapter.setDashboardFriendsAndFavs();
		friendsandfavsGalleryAdapter.setAdapterListener(new AdapterListener() {
			public void onAdapterEvent(AdapterEvent event, Object... params) {
				switch (event) {
				case NEW_REQUEST:
					friendsandfavsGallery.setVisibility(View.INVISIBLE);

					friendsandfavsGalleryError
							.setText(getString(R.string.LoadingMessage));
					friendsandfavsGalleryError.setVisibility(View.VISIBLE);

					showLoadingMessage();
					break;
				case LOAD_SUCCESS:
					friendsandfavsGalleryError.setVisibility(View.INVISIBLE);

					friendsandfavsGallery.setVisibility(View.VISIBLE);

					hideLoadingMessage();
					break;
				case LOAD_EMPTY:
					friendsandfavsGalleryError
							.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				case LOAD_FAIL:
					friendsandfavsGalleryError
							.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				case LOAD_TIMEOUT:
					friendsandfavsGalleryError
							.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				default:
					break;
				}
			}
		});
		friendsandfavsGalleryAdapter.executeSearch();
		friendsandfavsGallery.setAdapter(friendsandfavsGalleryAdapter);
	}

	/**
	 * Follows the same event handling as initOnlineNowGallery, applied to the viewed-me grid and
	 * its status text.
	 */
	private void initViewedMeGallery() {
		viewedmeGalleryAdapter = new SearchResultAdapter(mContext,
				R.layout.searchresult_medium);
		viewedmeGalleryAdapter.setDashboardViewedMe();
		viewedmeGalleryAdapter.setAdapterListener(new AdapterListener() {
			public void onAdapterEvent(AdapterEvent event, Object... params) {
				switch (event) {
				case NEW_REQUEST:
					viewedmeGallery.setVisibility(View.INVISIBLE);

					viewedmeGalleryError
							.setText(getString(R.string.LoadingMessage));
					viewedmeGalleryError.setVisibility(View.VISIBLE);

					showLoadingMessage();
					break;
				case LOAD_SUCCESS:
					viewedmeGalleryError.setVisibility(View.INVISIBLE);

					viewedmeGallery.setVisibility(View.VISIBLE);

					hideLoadingMessage();
					break;
				case LOAD_EMPTY:
					viewedmeGalleryError
							.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				case LOAD_FAIL:
					viewedmeGalleryError
							.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				case LOAD_TIMEOUT:
					viewedmeGalleryError
							.setText(getString(R.string.NoResultsFound));

					hideLoadingMessage();
					break;
				default:
					break;
				}
			}
		});
		viewedmeGalleryAdapter.executeSearch();
		viewedmeGallery.setAdapter(viewedmeGalleryAdapter);
	}

	private void switchTabs(View toLayout) {
		// With no earlier tab, the new layout is simply made visible without any animation.
		if (currentLayout != null) {
			Animation outAnimation = AnimationFactory.outToTopAnimation(500,
					null);
			Animation inAnimation = AnimationFactory.inFromTopAnimation(500,
					null);
			// The incoming tab starts 525 ms in, after the old tab's 500 ms slide-out plus a 25 ms
			// gap.
			inAnimation.setStartOffset(25 + 500); // starts after the out animation ends

			currentLayout.setAnimation(outAnimation);
			toLayout.setAnimation(inAnimation);

			// The old layout is hidden right after its out-animation is attached, so the animation
			// plays on a view that then stays invisible.
			currentLayout.setVisibility(View.INVISIBLE);
		}
		toLayout.setVisibility(View.VISIBLE);
		currentLayout = toLayout;
		
		// Each tab switch scrolls the new grid back to its first item, which is the position the
		// touch listener needs before it will move the top section.
		visibleGrid.setSelection(0);
	}
}
