/*
 * Lists the user's friends, favorites or pending friend requests, chosen by a three-tab segmented
 * control that drives a single FriendsAndFavsAdapter. Any tab change goes through
 * friendsAndFavsFilterSortControlChanged, which records the checked id and calls updateSearch.
 * updateSearch colours the tabs, sets the search mode, empty-state text and row layout, then
 * starts the search. The adapter reports progress through AdapterListener events, which switch
 * between the result list and the error panel and show or hide the loading message. Accepting,
 * rejecting or removing a friend calls the remote API and then runs updateSearch again to reload
 * the current tab.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bribevan.android.R;
import com.bribevan.android.adapters.FriendsAndFavsAdapter;
import com.bribevan.android.layout.SegmentedRadioButtonGroup;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Utils;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;

import org.json.JSONObject;

public class FriendsAndFavsActivity extends MenuActivity {

	private Context mContext;
	private View resultContent;
	private View errorContent;
	private TextView errorContentText;
	private Button errorContentButton;
	private FriendsAndFavsAdapter friendsAndFavsAdapterList;
	private ListView friendsAndFavsResultsList;
	private SegmentedRadioButtonGroup friendsAndFavsFilterSortControl;

	/**
	 * Id of the checked tab button, read by updateSearch, so it has to be assigned before any
	 * search runs.
	 */
	private int friendsAndFavsFilterSortControlSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// All setup runs only when isPageBlocked(true, false) returns false; otherwise no layout
		// is set and every view field stays null.
		if(!isPageBlocked(true, false)) {
			mContext = this;
			setContentView(R.layout.friendsandfavs_results);
	
			resultContent = findViewById(R.id.resultContent);
			errorContent = findViewById(R.id.errorContent);
			
	        errorContentText = findViewById(R.id.errorContentText);
	        errorContentButton = findViewById(R.id.errorContentButton);
	        errorContentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoSearch();
				}
	        });
	
			friendsAndFavsAdapterList = new FriendsAndFavsAdapter(this, R.layout.searchresult_list);	
			friendsAndFavsAdapterList.setAdapterListener(new AdapterListener() {
				@Override
				public void onAdapterEvent(AdapterEvent event, Object... params) {
					// An ad is shown on every adapter event, before the event-specific handling.
					showAd(friendsAndFavsAdapterList.getAdUnitId());
					
					switch(event) {
						// A new request brings the list back and hides the error panel, so a tab
						// switch after an empty or failed load shows results again.
						case NEW_REQUEST:
							resultContent.setVisibility(View.VISIBLE);
							errorContent.setVisibility(View.GONE);
							
							showLoadingMessage();
							break;
						case LOAD_SUCCESS:
							hideLoadingMessage();
							break;
						// Empty, failed and timed-out loads are handled the same way: the list is
						// hidden and the error panel shows the text updateSearch set for the
						// current tab.
						case LOAD_EMPTY:
							resultContent.setVisibility(View.GONE);
							errorContent.setVisibility(View.VISIBLE);
	
							hideLoadingMessage();
							break;
						case LOAD_FAIL:
							resultContent.setVisibility(View.GONE);
							errorContent.setVisibility(View.VISIBLE);
	
							hideLoadingMessage();
							break;
						case LOAD_TIMEOUT:
							resultContent.setVisibility(View.GONE);
							errorContent.setVisibility(View.VISIBLE);
	
							hideLoadingMessage();
							break;
						default:
							break;
					}
				}			
			});
	        
	        friendsAndFavsResultsList = findViewById(R.id.friendsAndFavsResultsList);
	        friendsAndFavsResultsList.setAdapter(friendsAndFavsAdapterList);
	        friendsAndFavsResultsList.setOnItemClickListener(userClickListener);
	        friendsAndFavsResultsList.setEmptyView(findViewById(R.id.friendsAndFavsResultsError));
	        
	        friendsAndFavsFilterSortControl = findViewById(R.id.friendsAndFavsFilterSortControl);
	    	
	    	//determine if we should open with requests
			int show_requests = 0;
			// getExtras() returns null when the intent has no extras, so the NullPointerException
			// is caught and show_requests stays 0.
			try {
				show_requests = getIntent().getExtras().getInt("show_requests", 0);
			} catch (NullPointerException e) {
			}
			//if not specified, check session for any nonzero value
			if((show_requests == 0) && (getRequestCount() > 0)) {
				show_requests = 1;
			}
			
			int showTabId = R.id.friendsAndFavsFilterSortControlFriends;
			
			if (show_requests != 0) 
				showTabId = R.id.friendsAndFavsFilterSortControlRequests; 
	        
	        titleBar.setTitle(getString(R.string.menu_item_friendsandfavs));
	        // Tapping the title bar scrolls the list back to its first row.
	        titleBar.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		friendsAndFavsResultsList.setSelection(0);
	        	}
	        });
	        
	        // The tab is checked before the listener is attached, so no callback fires here; the
	        // direct call below then runs the first search exactly once.
	        friendsAndFavsFilterSortControl.check(showTabId);
	        friendsAndFavsFilterSortControl.setOnCheckedChangeListener(friendsAndFavsFilterSortControlChanged);
	        friendsAndFavsFilterSortControlChanged.onCheckedChanged(friendsAndFavsFilterSortControl, friendsAndFavsFilterSortControl.getCheckedRadioButtonId());
		}
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    	setSelectedMenuItem("friendsandfavs");
    }

	private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener(){
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			// Items are expected to be string-keyed maps that carry a "duid" entry, whose string
			// form is passed to showProfile.
			HashMap<String, Object> user = (HashMap<String, Object>)parent.getItemAtPosition(position); 
			
			showProfile(user.get("duid").toString());
		}
	};
	
	private RadioGroup.OnCheckedChangeListener friendsAndFavsFilterSortControlChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// The id must be stored before updateSearch runs, because updateSearch reads the field
			// and not the checkedId argument.
			friendsAndFavsFilterSortControlSelected = checkedId;

			updateSearch();
		}
	};
	
	/**
	 * Accept a friend request (UI wrapper)
	 * 
	 * @param friendRequestId
	 * @param position
	 */
	public void acceptFriendRequest(Integer friendRequestId, int position) {
		showLoadingMessage(R.string.ProcessingFriendRequest);
		
		// Sends approve=<request id> to the "network.requests" endpoint, using the session's API
		// auth.
		final GPNicheApiCall remoteApiCall = new GPNicheApiCall("network.requests", session.getApiAuth());
		remoteApiCall.setParam("approve", friendRequestId.toString());
		remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();

				if(success) {
					Toast.makeText(FriendsAndFavsActivity.this, getString(R.string.FriendRequestApproved), Toast.LENGTH_SHORT).show();
					// On success the current tab is reloaded, the session's num_friend_requests
					// drops by one (3 becomes 2), and updateRequestCount runs on the UI thread to
					// refresh the count in the menu.
					updateSearch();
					//Decrement the friend request count in session.
					session.setValue("num_friend_requests", getRequestCount()-1);
					//Update the request count in the menu
					runOnUiThread(updateRequestCount);
				} else {
					showAlertDialog(getString(R.string.Error), getString(R.string.UnableToApproveFriendRequest), false);
				}
			}
		});
		
		remoteApiCall.call();
	}
	
	/**
	 * Reject a friend request (UI wrapper)
	 * 
	 * @param friendRequestId
	 * @param position
	 */
	public void rejectFriendRequest(Integer friendRequestId, int position) {
		showLoadingMessage(R.string.ProcessingFriendRequest);
		
		// Same flow as acceptFriendRequest, except that the request id is sent as "decline".
		final GPNicheApiCall remoteApiCall = new GPNicheApiCall("network.requests", session.getApiAuth());
		remoteApiCall.setParam("decline", friendRequestId.toString());
		remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();
		    	
				if(success) {
					Toast.makeText(FriendsAndFavsActivity.this, getString(R.string.FriendRequestRejected), Toast.LENGTH_SHORT).show();
					updateSearch();
					//Decrement the friend request count in session.
					session.setValue("num_friend_requests", getRequestCount()-1);
					//Update the request count in the menu
					runOnUiThread(updateRequestCount);
				} else {
					showAlertDialog(getString(R.string.Error), getString(R.string.UnableToRejectFriendRequest), false);
				}
			}
		});
		
		remoteApiCall.call();
	}
	
	/**
	 * Remove a friend (UI wrapper)
	 * 
	 * @param duid
	 * @param username
	 * @param friendshipId
	 * @param position
	 */
	public void removeFriend(final Integer duid, final String username, final Integer friendshipId, final int position) {
		// Nothing is sent until the user confirms; {username} in the message is replaced with the
		// friend's name.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		AlertDialog alertDialog = alertDialogBuilder
				.setTitle(getString(R.string.RemoveFriendTitle))
				.setMessage(getString(R.string.RemoveFriendMessage).replace("{username}",username))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The dialog is closed before the loading message appears, so the two are
						// never shown together.
						dialog.cancel();
								
						showLoadingMessage(R.string.LoadingMessage);
						
						final GPNicheApiCall remoteApiCall = new GPNicheApiCall("network.remove_friend", session.getApiAuth());
						// The server receives the friendship id, not the friend's duid.
						remoteApiCall.setParam("remove", friendshipId.toString());
						remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
							@Override
							public void onResponse(boolean success, JSONObject jsonResponse) {
								hideLoadingMessage();
						    	
								if(success) {
									Toast.makeText(FriendsAndFavsActivity.this, 
											getString(R.string.FriendRemoved).replace("{username}",username), 
											Toast.LENGTH_SHORT).show();
									// On success both a toast and a confirm crouton under the
									// title bar report the removal, then the list reloads.
									Utils.showCroutonBelowTitleBar(FriendsAndFavsActivity.this, 
											getString(R.string.FriendRemoved).replace("{username}",username), 
											Style.CONFIRM);
									updateSearch();
								} else {
									Utils.showCroutonBelowTitleBar(FriendsAndFavsActivity.this, 
											getString(R.string.UnableToRemoveFriend).replace("{username}",username), 
											Style.ALERT);
								}
							}
						});
						
						remoteApiCall.call();
					}
				})
				.setNegativeButton(getString(R.string.Cancel),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				})
				.create();
	 
			alertDialog.show();	
	}
	
	public void updateSearch() {
		// Every child of the control is cast to RadioButton; the checked tab gets the header text
		// colour and the others turn white.
		for (int i = 0; i < friendsAndFavsFilterSortControl.getChildCount(); i++) {
			if(friendsAndFavsFilterSortControl.getChildAt(i).getId() == friendsAndFavsFilterSortControlSelected) {
				((RadioButton) friendsAndFavsFilterSortControl.getChildAt(i)).setTextColor(getResources().getColor(R.color.header_text_color));
			} else {
				((RadioButton) friendsAndFavsFilterSortControl.getChildAt(i)).setTextColor(Color.WHITE);
			}
		}
		
		// The default case covers the friends tab and any other id, so friends is the fallback
		// search.
		switch(friendsAndFavsFilterSortControlSelected) {
			case R.id.friendsAndFavsFilterSortControlFavorites:
				errorContentText.setText(getString(R.string.NoFavorites));
				friendsAndFavsAdapterList.setFavoritesSearch();
				friendsAndFavsAdapterList.setItemLayoutResource(R.layout.searchresult_list);
				break;
			case R.id.friendsAndFavsFilterSortControlRequests:
				errorContentText.setText(getString(R.string.NoFriendRequests));
				friendsAndFavsAdapterList.setFriendRequestSearch();
				friendsAndFavsAdapterList.setItemLayoutResource(R.layout.friendrequest_list);
				break;
			default:
				errorContentText.setText(getString(R.string.NoFriends));
				friendsAndFavsAdapterList.setFriendsSearch();
				friendsAndFavsAdapterList.setItemLayoutResource(R.layout.searchresult_list_friends);
				break;
		}
		
		// Starts the search; the adapter's NEW_REQUEST and LOAD_* events then drive the panels and
		// the loading message.
		friendsAndFavsAdapterList.executeSearch();
	}
}
