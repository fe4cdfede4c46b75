/*
 * Shows member search results as either a grid or a list, with sort and view controls and a header
 * describing the search. Unless the page is blocked, onCreate wires the views and calls
 * startSearchWithParams. That method resolves each criterion from intent extras first, then the
 * session's saved search parameters, then defaults. It calls startSearch once a location is known,
 * or looks the location up in the background first. startSearch builds two SearchResultAdapter
 * instances with the same criteria, binds one to the grid and one to the list, and sets up the
 * filter controls. Every later filter change goes through updateSearch, and each return from
 * SearchFormActivity reruns the whole chain.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.adapters.SearchResultAdapter;
import com.bribevan.android.fragments.QuickChatDialogFragment;
import com.bribevan.android.fragments.SendWinkDialogFragment;
import com.bribevan.android.layout.SegmentedRadioButtonGroup;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GeoLocation;
import com.bribevan.android.util.GeoLocationObject;
import com.bribevan.android.util.TrackingManager;
import com.tekle.oss.android.animation.AnimationFactory;

import java.util.HashMap;

import org.json.JSONObject;

public class SearchResultActivity extends MenuActivity {
	
	/**
	 * Static, so it is shared by every instance in the process: the Settings button fades in only
	 * the first time any instance adds it.
	 */
	private static boolean previouslyLoaded = false;
	private TextView searchText;
	private SearchResultAdapter searchResultsAdapterGrid;
	private SearchResultAdapter searchResultsAdapterList;
	private GridView searchResultsGrid;
	private ListView searchResultsList;
	private SegmentedRadioButtonGroup searchFilterFriendsControl;
	/**
	 * Id of the checked friends-filter button, set in startSearch and by the listener, and read by
	 * updateSearch and showErrorPanel.
	 */
	private int searchFilterFriendsControlSelected;
	private SegmentedRadioButtonGroup searchFilterSortControl;
	private int searchFilterSortControlSelected;
	private CheckBox searchFilterListControl;
	private View searchDetails;
	private Button searchFormButton;
	private ViewAnimator viewAnimator;

	private Context mContext;
	private View resultContent;
	private View errorContent;
	private TextView errorContentText;
	private Button errorContentButton;
	
	/**
	 * Second source for each criterion, used after the intent extras and before the defaults.
	 */
	private JSONObject searchParams = null;
	/**
	 * Set to true only when the intent carries a parseable online_only extra; nothing here sets it
	 * back, so it stays true for this instance.
	 */
	private boolean isOnlineSearch = false;
	
	private GeoLocationObject location = null;
	private String gender = null;
	private String seeking = null;
	private Integer start_age = null;
	private Integer end_age = null;
	private Integer photos_only = null;
	private Integer online_only = null;
	
	/**
	 * Read from the session at each startSearch; when true, the username replaces every other
	 * criterion in both adapters.
	 */
	private boolean isUsernameSearch = false;
	private String usernameSearch = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the page is blocked, nothing below runs, so every view field stays null.
		if (!isPageBlocked(true, false)) {
			
			mContext = this;
			setContentView(R.layout.search_results);
			
			resultContent = findViewById(R.id.resultContent);
			errorContent = findViewById(R.id.errorContent);
			errorContentText = findViewById(R.id.errorContentText);
			// Default text; showErrorPanel may replace it when a load ends empty, fails or times
			// out.
			errorContentText.setText(getString(R.string.NoResultsFound));
			errorContentButton = findViewById(R.id.errorContentButton);
			errorContentButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Opened as the Settings button opens it, so the search runs again on return.
					startActivityForResult(new Intent(getApplicationContext(), SearchFormActivity.class), 1);
				}
			});
			
			// Tapping the title bar scrolls both views back to the top, since either one may be
			// showing; before startSearch has set them up there is nothing to scroll.
			titleBar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (searchResultsGrid != null) {
						searchResultsGrid.setSelection(0);
						searchResultsList.setSelection(0);
					}
				}
			});
			
			// Must run before the isOnlineSearch check below, because isOnlineSearch is only set
			// while the intent extras are read.
			startSearchWithParams();
			
			// The Settings button that opens the search form is added only for a normal search,
			// not for an online-now search.
			if (!isOnlineSearch) {
				searchFormButton = new Button(this);
				LinearLayout.LayoutParams mblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT);
				mblp.setMargins(0, 5, 0, 0);
				searchFormButton.setLayoutParams(mblp);
				searchFormButton.setBackgroundColor(Color.TRANSPARENT);
				searchFormButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_menu_settings, 0, 0, 0);
				searchFormButton.setCompoundDrawablePadding(5);
				SpannableString spanString = new SpannableString(getString(R.string.Settings));
			    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, spanString.length(), 0);
			    searchFormButton.setText(spanString);
				searchFormButton.setTextColor(getResources().getColor(R.color.label_color));
				searchFormButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
				searchFormButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), SearchFormActivity.class);
						startActivityForResult(i, 1);
					}
				});
				titleBar.addWithDivider(searchFormButton, 2);
				
				// The static flag makes the fade-in run once per process rather than once per
				// activity.
				if (!previouslyLoaded) {
					Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
					searchFormButton.startAnimation(myFadeInAnimation);
					previouslyLoaded = true;
				}
			}
		}
    }
	
	@Override
	public void onResume() {
		super.onResume();
		// Picks the menu item from isOnlineSearch, which onCreate has already resolved by the time
		// onResume runs.
		setSelectedMenuItem(isOnlineSearch ? "onlinenow" : "search");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for any request and result code, including a cancelled form, so both adapters are
		// rebuilt from whatever the session now holds.
		startSearchWithParams();
	}
	
	/**
	 * Each criterion is tried in turn from the intent extra, then searchParams, then a default.
	 * Any exception drops to the next source, including a missing extra, a number that will not
	 * parse, a JSON error or a null searchParams. For example, with no start_age extra and a saved
	 * start_age of "25", start_age becomes 25; with neither, it becomes Constants.API_MIN_AGE.
	 */
	private void startSearchWithParams() {
		
		searchParams = session.getSearchParams();
		
		try {
			// getStringExtra returns null for an absent extra, so toString throws
			// NullPointerException and control moves to the saved params.
			gender = getIntent().getStringExtra("gender").toString();
		} catch (Exception e) {
			try {
				gender = searchParams.getString("gender");
			} catch (Exception ee) {
				// Last source for gender, with no further catch, so an exception here leaves this
				// method.
				gender = session.getString("gender");
			}
		}
		try {
			seeking = getIntent().getStringExtra("seeking").toString();
		} catch (Exception e) {
			try {
				seeking = searchParams.getString("seeking");
			} catch (Exception ee) {
				seeking = session.getString("seeking");
			}
		}
		try {
			// Integer.parseInt(null) throws NumberFormatException, which sends a missing extra to
			// the fallback just like a non-numeric one.
			start_age = Integer.parseInt(getIntent().getStringExtra("start_age"));
		} catch (Exception e) {
			try {
				start_age = Integer.parseInt(searchParams.getString("start_age"));
			} catch (Exception ee) {
				start_age = Constants.API_MIN_AGE;
			}
		}
		try {
			end_age = Integer.parseInt(getIntent().getStringExtra("end_age"));
		} catch (Exception e) {
			try {
				end_age = Integer.parseInt(searchParams.getString("end_age"));
			} catch (Exception ee) {
				end_age = Constants.API_MAX_AGE;
			}
		}
		// Only the intent path marks this as an online search. A saved "online" value (note the
		// different key) filters the results but leaves the title, the details panel and the sort
		// buttons as in a normal search.
		try {
			online_only = Integer.parseInt(getIntent().getStringExtra("online_only"));
			isOnlineSearch = true;
		} catch (Exception e) {
			try {
				online_only = Integer.parseInt(searchParams.getString("online"));
			} catch (Exception ee) {
				online_only = 0;
			}
		}
		try {
			// photos_only has no session fallback; without the extra it is 1.
			photos_only = Integer.parseInt(getIntent().getStringExtra("photos_only"));
		} catch (Exception e) {
			photos_only = 1;
		}
		// startSearch is called inside the try, so an exception thrown by startSearch itself is
		// also handled by the fallback branches below.
		try {
			location = new GeoLocationObject(new JSONObject(getIntent().getStringExtra("location")));
			startSearch();
		} catch (Exception e) {
			try {
				location = new GeoLocationObject(new JSONObject(searchParams.getString("location")));
				startSearch();
			} catch (Exception ee) {
				
				// The user might not have a location saved, try to get it
				showLoadingMessage();
				// The task resolves the location off the UI thread and then calls startSearch,
				// which handles a null result.
				new GetLocationTask().execute();
			}
		}
	}
	
	/**
	 * Called from startSearchWithParams and GetLocationTask, and again after each return from the
	 * form. Each run creates new adapters, rebinds the views and resets the controls. A null
	 * location stops everything with a dialog that leads to profile editing.
	 */
	private void startSearch() {
		
		// Make sure they have a location saved
		if (location == null) {
			
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
			// setCancelable(false) leaves OK as the only way out, so the user always reaches the
			// profile editor.
			AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error))
				.setMessage(getString(R.string.ProfileLocationNotFound))
				.setCancelable(false)
				.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	dialog.cancel();
	                	// finish comes before EditProfileActivity starts, so going back from the
	                	// editor does not return to this empty screen.
	                	finish();
	                	Intent i = new Intent(getApplicationContext(), EditProfileActivity.class);
	                	startActivity(i);
	                }
				})
				.create();
			alertDialog.show();
		} 
		
		else {
			
			isUsernameSearch = session.isUsernameSearch();
			if (isUsernameSearch) {
				usernameSearch = session.getUsernameSearch();
				// The saved username is read and then deleted from the session.
				session.deleteUsernameSearch();
			}

			searchResultsAdapterGrid = new SearchResultAdapter(this, R.layout.searchresult_medium);
			// Only the grid adapter is marked as grid; it also receives the image size computed
			// below.
			searchResultsAdapterGrid.setGridView(true);
			if (isUsernameSearch) {
				searchResultsAdapterGrid.setUsernameSearch(usernameSearch);
			} else {
				searchResultsAdapterGrid.setQuickSearch(location.getLocationId(), location.getCountryCode(), gender, seeking, start_age, end_age, photos_only, online_only);
			}
			// Handles only load-state events; quick chat and wink clicks are handled only by the
			// list adapter's listener.
			searchResultsAdapterGrid.setAdapterListener(new AdapterListener() {
				@Override
				public void onAdapterEvent(AdapterEvent event, Object... params) {
					
					// Always keep the ads up to date.
					showAd(searchResultsAdapterGrid.getAdUnitId());
					switch (event) {
					case NEW_REQUEST:
						// A new request brings the results panel back in case an earlier empty or
						// failed load had replaced it with the error panel.
						resultContent.setVisibility(View.VISIBLE);
						errorContent.setVisibility(View.GONE);
						showLoadingMessage();
						break;
					case LOAD_SUCCESS:
						hideLoadingMessage(true);
						break;
					case LOAD_EMPTY:
						// The message is chosen before the panel is shown; LOAD_EMPTY, LOAD_FAIL
						// and LOAD_TIMEOUT are handled identically.
						showErrorPanel();
						resultContent.setVisibility(View.GONE);
						errorContent.setVisibility(View.VISIBLE);
						hideLoadingMessage(true);
						break;
					case LOAD_FAIL:
						showErrorPanel();
						resultContent.setVisibility(View.GONE);
						errorContent.setVisibility(View.VISIBLE);
						hideLoadingMessage(true);
						break;
					case LOAD_TIMEOUT:
						showErrorPanel();
						resultContent.setVisibility(View.GONE);
						errorContent.setVisibility(View.VISIBLE);
						hideLoadingMessage(true);
						break;
					}
				}
			});
		
			searchResultsAdapterList = new SearchResultAdapter(this, R.layout.searchresult_list_wywa);
			if (isUsernameSearch) {
				searchResultsAdapterList.setUsernameSearch(usernameSearch);
			} else {
				searchResultsAdapterList.setQuickSearch(location.getLocationId(), location.getCountryCode(), gender, seeking, start_age, end_age, photos_only, online_only);
			}
			searchResultsAdapterList.setAdapterListener(new AdapterListener() {
				@Override
				public void onAdapterEvent(AdapterEvent event, Object... params) {
					
					// Always keep the ads up to date.
					showAd(searchResultsAdapterList.getAdUnitId());
					switch (event) {
					case NEW_REQUEST:
						resultContent.setVisibility(View.VISIBLE);
						errorContent.setVisibility(View.GONE);
						showLoadingMessage();
						break;
					case LOAD_SUCCESS:
						hideLoadingMessage(true);
						break;
					case LOAD_EMPTY:
						showErrorPanel();
						resultContent.setVisibility(View.GONE);
						errorContent.setVisibility(View.VISIBLE);
						hideLoadingMessage(true);
						break;
					case LOAD_FAIL:
						showErrorPanel();
						resultContent.setVisibility(View.GONE);
						errorContent.setVisibility(View.VISIBLE);
						hideLoadingMessage(true);
						break;
					case LOAD_TIMEOUT:
						showErrorPanel();
						resultContent.setVisibility(View.GONE);
						errorContent.setVisibility(View.VISIBLE);
						hideLoadingMessage(true);
						break;
					case QUICK_CHAT_CLICK:
						// The adapter passes the member id, username and row position in this
						// order; other types here would throw ClassCastException.
						final Integer duid_quick_chat = (Integer)params[0];
						final String username_quick_chat = (String)params[1];
						final Integer positionQuickChat = (Integer)params[2];
						showQuickChatDialog(duid_quick_chat, username_quick_chat, new QuickChatDialogFragment.QuickChatListener() {
							@Override
							public void onSent(boolean success) {
								// The row position captured at click time tells the adapter which
								// row to mark once the dialog reports its result.
								searchResultsAdapterList.setChatted(positionQuickChat, success);
							}
						});
						break;
					case SEND_WINK_CLICK:
						final Integer duid_send_wink = (Integer)params[0];
						final String username_send_wink = (String)params[1];
						final Integer positionSendWink = (Integer)params[2];
						showSendWinkDialog(duid_send_wink, username_send_wink, new SendWinkDialogFragment.SendWinkListener() {
							@Override
							public void onSent(boolean success) {
								searchResultsAdapterList.setWinked(positionSendWink, success);
							}
						});
						break;
					}
				}
			});
			
			searchResultsGrid = findViewById(R.id.searchResultsGrid);
			searchResultsGrid.setAdapter(searchResultsAdapterGrid);
			searchResultsGrid.setOnItemClickListener(userClickListener);
			// Both views share one empty view, so it serves whichever view is showing.
			searchResultsGrid.setEmptyView(findViewById(R.id.searchResultsError));
			searchResultsGrid.setNumColumns(4);
			int iDisplayWidth = getResources().getDisplayMetrics().widthPixels;
			// Four equal columns from the screen width, rounded down. For example, 1080 px gives
			// 270 px each, and 1081 px also gives 270 px, leaving 1 px unused because NO_STRETCH
			// keeps the columns from widening.
			int iImageWidth = iDisplayWidth / 4;
			searchResultsGrid.setColumnWidth(iImageWidth);
			searchResultsGrid.setStretchMode(GridView.NO_STRETCH);
			searchResultsAdapterGrid.setGridImageSize(iImageWidth, iImageWidth);
			
			searchResultsList = findViewById(R.id.searchResultsList);
			searchResultsList.setAdapter(searchResultsAdapterList);
			searchResultsList.setOnItemClickListener(userClickListener);
			searchResultsList.setEmptyView(findViewById(R.id.searchResultsError));
			
			searchFilterFriendsControl = findViewById(R.id.searchFilterFriendsControl);
			searchFilterSortControl = findViewById(R.id.searchFilterSortControl);
			searchFilterListControl = findViewById(R.id.searchFilterListControl);
			searchDetails = findViewById(R.id.searchDetails);
			titleBar.setTitle(getString(R.string.menu_item_search));
			
			// An online-now search hides the details panel and the last-login sort, and uses its
			// own title.
			searchDetails.setVisibility(isOnlineSearch ? View.GONE : View.VISIBLE);
			// The friends filter is always hidden here, so its selection comes only from the
			// layout's initial check.
			searchFilterFriendsControl.setVisibility(View.GONE);
			if (isOnlineSearch) {
				titleBar.setTitle(getString(R.string.menu_item_onlinenow));
				searchFilterSortControl.findViewById(R.id.searchFilterSortControlLastLogin).setVisibility(View.GONE);
			}
			// The default sort depends on membership: distance for paying members, popularity
			// otherwise. The listener set by an earlier run is taken off first, so that this check
			// does not search on its own.
			searchFilterSortControl.setOnCheckedChangeListener(null);
			if (session.isPayingMember()) {
				searchFilterSortControl.check(R.id.searchFilterSortControlDistance);
			} else {
				searchFilterSortControl.check(R.id.searchFilterSortControlPopular);
			}

			// The listeners are attached only after the default sort has been checked, so that
			// check does not start a search.
			searchFilterFriendsControl.setOnCheckedChangeListener(searchFilterFriendsControlChanged);
			searchFilterSortControl.setOnCheckedChangeListener(searchFilterSortControlChanged);
			searchFilterListControl.setOnCheckedChangeListener(searchFilterListControlChanged);
			
			// Both selections are recorded before either path below, because updateSearch reads
			// these fields rather than the controls.
			searchFilterFriendsControlSelected = searchFilterFriendsControl.getCheckedRadioButtonId();
			searchFilterSortControlSelected = searchFilterSortControl.getCheckedRadioButtonId();
			
			viewAnimator = findViewById(R.id.viewFlipper);
			
			// setChecked fires searchFilterListControlChanged, which flips the animator to the
			// list view and searches with it, so the initial call below is not made as well.
			if (session.isListView() && !searchFilterListControl.isChecked()) {
				searchFilterListControl.setChecked(true);
				return;
			}
			
			// Make the initial call to the control changed listener to set things up
			searchFilterSortControlChanged.onCheckedChanged(searchFilterSortControl, searchFilterSortControl.getCheckedRadioButtonId());
		}
	}
	
	/**
	 * Each item is a map whose "duid" value is passed, as a string, to showProfile.
	 */
	private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			HashMap<String, Object> user = (HashMap<String, Object>)adapter.getItemAtPosition(position);
			showProfile(user.get("duid").toString());
		}
	};
	
	//Listen for changes to the radio group's friend selection & sort selection
	private RadioGroup.OnCheckedChangeListener searchFilterFriendsControlChanged = new RadioGroup.OnCheckedChangeListener()
    {
		public void onCheckedChanged(RadioGroup group, int checkedId)
        {
			// Stores the new selection first, because updateSearch reads this field for both the
			// button colours and the adapter setting.
			searchFilterFriendsControlSelected = checkedId;
			updateSearch();
        }
    };
    private RadioGroup.OnCheckedChangeListener searchFilterSortControlChanged = new RadioGroup.OnCheckedChangeListener()
    {
		public void onCheckedChanged(RadioGroup group, int checkedId)
        {
			searchFilterSortControlSelected = checkedId;
			updateSearch();
        }
    };
    
    //Listen for checked/uncheck of list view
    private CompoundButton.OnCheckedChangeListener searchFilterListControlChanged = new CompoundButton.OnCheckedChangeListener()
    {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
			// Saves the choice in the session, which startSearch reads through isListView to
			// restore the view on the next run.
			session.setListView(isChecked);
			// Flips to the other child on each toggle, so the shown view follows the checkbox
			// because each change causes exactly one flip.
			AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.RIGHT_LEFT, 0);
			updateSearch();
        }
    };
    
	//Update the radio/check button tints/colors & update the search
	private void updateSearch() {
		
		// Modify friend filter button color
		for (int i=0; i<searchFilterFriendsControl.getChildCount(); i++) {
			// The selected button gets the header text colour and every other button white.
			if (searchFilterFriendsControl.getChildAt(i).getId() == searchFilterFriendsControlSelected) {
				((RadioButton)searchFilterFriendsControl.getChildAt(i)).setTextColor(getResources().getColor(R.color.header_text_color));
			} else {
				((RadioButton)searchFilterFriendsControl.getChildAt(i)).setTextColor(Color.WHITE);
			}
		}
		// Any id other than the friends button, including the layout's default, means everyone.
		switch (searchFilterFriendsControlSelected) {
		case R.id.searchFilterFriendsControlFriends:
			searchResultsAdapterGrid.setFriendType(SearchResultAdapter.FriendOptions.FRIENDS_ONLY);
			searchResultsAdapterList.setFriendType(SearchResultAdapter.FriendOptions.FRIENDS_ONLY);
			break;
		default:
			searchResultsAdapterGrid.setFriendType(SearchResultAdapter.FriendOptions.EVERYONE);
			searchResultsAdapterList.setFriendType(SearchResultAdapter.FriendOptions.EVERYONE);
			break;
		}
		
		// Modify search sort button color
		for (int i=0; i<searchFilterSortControl.getChildCount(); i++) {
			if (searchFilterSortControl.getChildAt(i).getId() == searchFilterSortControlSelected) {
				((RadioButton)searchFilterSortControl.getChildAt(i)).setTextColor(getResources().getColor(R.color.header_text_color));
			} else {
				((RadioButton)searchFilterSortControl.getChildAt(i)).setTextColor(Color.WHITE);
			}
		}
		// The distance sort covers both its own button and any id not listed.
		switch (searchFilterSortControlSelected) {
		case R.id.searchFilterSortControlLastLogin:
			searchResultsAdapterGrid.setSortType(SearchResultAdapter.SortOptions.SORT_LAST_LOGIN);
			searchResultsAdapterList.setSortType(SearchResultAdapter.SortOptions.SORT_LAST_LOGIN);
			break;
		case R.id.searchFilterSortControlNumPhotos:
			searchResultsAdapterGrid.setSortType(SearchResultAdapter.SortOptions.SORT_NUM_PHOTOS);
			searchResultsAdapterList.setSortType(SearchResultAdapter.SortOptions.SORT_NUM_PHOTOS);
			break;
		case R.id.searchFilterSortControlPopular:
			searchResultsAdapterGrid.setSortType(SearchResultAdapter.SortOptions.SORT_POPULAR);
			searchResultsAdapterList.setSortType(SearchResultAdapter.SortOptions.SORT_POPULAR);
			break;
		default:
			searchResultsAdapterGrid.setSortType(SearchResultAdapter.SortOptions.SORT_DISTANCE);
			searchResultsAdapterList.setSortType(SearchResultAdapter.SortOptions.SORT_DISTANCE);
			break;
        }
		
		// The checkbox state decides which view is showing, so it also decides which adapter runs
		// the search.
		if (searchFilterListControl.isChecked()) {
			searchResultsAdapterList.executeSearch();
		} else {
			searchResultsAdapterGrid.executeSearch();
		}
		updateSearchText();
		// Tracked on every update, including the initial one; the member id defaults to an empty
		// string.
		TrackingManager.trackSearch(mContext, session.getString("duid", ""));
    }
	
	/**
	 * Rebuilds the header after each update, either from the username template or from the
	 * criteria template.
	 */
	private void updateSearchText() {
		
		// Update the text
		String newSearchString = null;
		if (isUsernameSearch) {
			newSearchString = getString(R.string.search_result_username).replace("{username}", usernameSearch);
		} else {
		
			// Format seeking
			StringBuilder genderSb = new StringBuilder();
			// The seeking value is a comma-separated list. For example, "MAN, WOMAN" becomes "Men,
			// Women", then "men, women" after lowercasing below. An unknown entry adds no label
			// but still adds its separator, so "MAN,X" gives "Men, ".
			String[] seekingValues = seeking.split(",");
			for (int i = 0; i < seekingValues.length; i++) {
				if (seekingValues[i].trim().equals("MAN")) {
					genderSb.append(getString(R.string.Men));
				} else if (seekingValues[i].trim().equals("WOMAN")) {
					genderSb.append(getString(R.string.Women));
				} else if (seekingValues[i].trim().equals("COUPLE")) {
					genderSb.append(getString(R.string.Couples));
				}
				if (i + 1 < seekingValues.length) {
					genderSb.append(", ");
				}
			}
			String searchGender = genderSb.toString();
			
			// The user's own gender, which the listed members seek.
			String userGender = "";
			if (gender.trim().equals("MAN")) {
				userGender = getString(R.string.Men);
			} else if (gender.trim().equals("WOMAN")) {
				userGender = getString(R.string.Women);
			} else if (gender.trim().equals("COUPLE")) {
				userGender = getString(R.string.Couples);
			}
			
			// Generate the string
			newSearchString = getString(R.string.search_result_title)
						.replace("{gender}", searchGender.toLowerCase())
						.replace("{seeking}", userGender.toLowerCase())
						.replace("{search_result_online}", online_only == 1 ? " " + getString(R.string.search_result_online) : "")
						.replace("{start_age}", String.valueOf(start_age))
						.replace("{end_age}", String.valueOf(end_age))
						.replace("{location}", location.getLocationString());
		}
        
        // The view is looked up again on every call, not kept from setup.
        searchText = findViewById(R.id.searchText);
        // The template is parsed as HTML, so its markup is shown as formatting.
        searchText.setText(Html.fromHtml(newSearchString));
	}
	
	private void showErrorPanel() {
		// With the friends filter selected the message is about friends online; otherwise it is
		// the general no-results text.
		if (searchFilterFriendsControlSelected == R.id.searchFilterFriendsControlFriends) {
			errorContentText.setText(getString(R.string.NoFriendsOnline));
		} else {
			errorContentText.setText(getString(R.string.NoResultsFound));
		}
	}
	
	/**
	 * Resolves the location from the session's location_id in the background and hands it to
	 * startSearch.
	 */
	private class GetLocationTask extends AsyncTask<Void, Void, GeoLocationObject> {
		
		@Override
	    protected GeoLocationObject doInBackground(Void... voids) {
			GeoLocation gl = new GeoLocation(mContext, session.getString("location_id"));
			// A failed query gives null, so startSearch shows the location-not-found dialog.
			return (gl.query()) ? gl.getFirstResult() : null;
		}
		
		@Override
	    protected void onPostExecute(GeoLocationObject geo) {
			// onPostExecute runs on the UI thread, so startSearch can touch views directly.
			location = geo;
			startSearch();
		}
	}
}
