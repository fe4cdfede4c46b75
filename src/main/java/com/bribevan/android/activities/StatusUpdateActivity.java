/*
 * Shows a feed of status updates and lets the user post a new status of at most 140 characters.
 * onCreate wires the views. Adapter events switch between the result list and an error panel and
 * show or hide the loading message. updateSearch applies the photos, status and profile flags from
 * the session's stored params plus the friends-or-everyone choice, then asks the adapter to
 * search. The segmented control's listener runs it, onCreate calls that listener once so the first
 * search happens, and a successful post through the "sfeed.add_status" API call runs it again.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.StatusUpdateAdapter;
import com.bribevan.android.layout.SegmentedRadioButtonGroup;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;

import java.util.HashMap;

import org.json.JSONObject;

public class StatusUpdateActivity extends MenuActivity {
	private StatusUpdateAdapter statusUpdateAdapter;
	private ListView statusUpdateList;
	private Context mContext;
	private Button menufilter_button;
				
	private SegmentedRadioButtonGroup searchFilterFriendsControl;
	/**
	 * Holds the view id of the checked segment. The control's listener writes it before each call
	 * to updateSearch, which reads it both to colour the segments and to pick the friends-only
	 * mode.
	 */
	private int searchFilterFriendsControlSelected;
	
	/**
	 * Stays null until onCreate copies it from the session. updateSearch tolerates a null value,
	 * because the lookup exception is caught and each flag then defaults to on.
	 */
	private JSONObject statusParams = null;
	
	private View resultContent;
	private View errorContent;
	private TextView errorContentText;
	private Button errorContentButton;
	
	private EditText newStatusText;
	private LinearLayout newStatusOptions;
	private CheckBox newStatusFriendsOnly;
	private TextView newStatusCharCount;
	private Button newStatusSend;
	
	InputMethodManager imm;
	
	/**
	 * Assumes each list item is a map holding a "duid" entry. Its string form is passed to
	 * showProfile to open that user's profile.
	 */
	private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
	    @SuppressWarnings("unchecked")
		@Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	HashMap<String,Object> user = (HashMap<String, Object>)parent.getItemAtPosition(position);
			showProfile(user.get("duid").toString());
	    }
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the page is blocked, onCreate returns before any layout or field setup, so every
		// view field stays null.
		if (this.isPageBlocked(true, false)) {
			return;
		}
		
		setContentView(R.layout.statusupdate_results);
		
		mContext = this;
		
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		statusParams = session.getStatusUpdateParams();
				
        resultContent = findViewById(R.id.resultContent);
        errorContent = findViewById(R.id.errorContent);
        errorContentText = findViewById(R.id.errorContentText);
		errorContentText.setText(this.getString(R.string.NoStatusUpdates));
		errorContentButton = findViewById(R.id.errorContentButton);
		errorContentButton.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	gotoSearch();
		    }
		});
		
		statusUpdateAdapter = new StatusUpdateAdapter(
				this, 
				R.layout.statusupdate_list
		);
		statusUpdateAdapter.setAdapterListener(new AdapterListener() {
			@Override
			public void onAdapterEvent(AdapterListener.AdapterEvent event, Object... params) {
				
				// Runs for every adapter event before the switch, including NEW_REQUEST and every
				// outcome.
				showAd(statusUpdateAdapter.getAdUnitId());
				
				switch (event) {
					case NEW_REQUEST:
						resultContent.setVisibility(View.VISIBLE);
				        errorContent.setVisibility(View.GONE);
				        
						showLoadingMessage();
						break;
					case LOAD_SUCCESS:
						hideLoadingMessage();
						break;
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
				}
			}
		});

		statusUpdateList = findViewById(R.id.statusUpdateList);
		statusUpdateList.setAdapter(statusUpdateAdapter);
		statusUpdateList.setOnItemClickListener(userClickListener);
		// The ListView shows this view instead of rows whenever the adapter reports no items.
		statusUpdateList.setEmptyView(findViewById(R.id.statusUpdateError));
		
		searchFilterFriendsControl = findViewById(R.id.searchFilterFriendsControl);
		searchFilterFriendsControl.setOnCheckedChangeListener(searchFilterFriendsControlChanged); 
		
		newStatusText = findViewById(R.id.newStatusText);
		newStatusText.setOnFocusChangeListener(new View.OnFocusChangeListener() {		    
		    @Override
		    public void onFocusChange(View v, boolean hasFocus) {
		        // Gaining focus reveals the posting options (friends-only box, counter, send
		        // button) and the soft keyboard, and losing focus hides both.
		        if (hasFocus) {
		        	newStatusOptions.setVisibility(View.VISIBLE);
		        	imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		        } else {
		        	newStatusOptions.setVisibility(View.GONE);
		        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		        }
		    }
		});
		// The filter caps input at 140 characters, so the count shown below stays between 0 and
		// 140.
		newStatusText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(140)});
		newStatusText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Replaces the "{#}" placeholder with the remaining count, for example 140 - 25 =
				// 115 after 25 characters. Send is enabled only for non-empty text. Clearing the
				// field after a post fires this again with length 0, which resets the count to 140
				// and disables Send.
				newStatusCharCount.setText(getString(R.string.StatusCharsLeft).replace("{#}", String.valueOf(140 - s.length())));
				if (s.length() == 0) {
					newStatusSend.setEnabled(false);
				} else {
					newStatusSend.setEnabled(true);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		newStatusText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        boolean handled = false;
		        // The keyboard's Send action goes through performClick, so it uses the same length
		        // check and API call as tapping the button. Returning true consumes the action,
		        // and any other action is left to default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	newStatusSend.performClick();
		            handled = true;
		        }
		        return handled;
		    }
		});
		
		newStatusOptions = findViewById(R.id.newStatusOptions);
		newStatusOptions.setVisibility(View.GONE);
		
		newStatusFriendsOnly = findViewById(R.id.newStatusFriendsOnly);
		newStatusCharCount = findViewById(R.id.newStatusCharCount);
		newStatusCharCount.setText(getString(R.string.StatusCharsLeft).replace("{#}", String.valueOf(140)));
		
		newStatusSend = findViewById(R.id.newStatusSend);
		// Starts disabled because the field starts empty, and the text watcher turns it on once
		// text exists.
		newStatusSend.setEnabled(false);
		newStatusSend.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				if (newStatusText.getText().length() >= 1) {
					if (!session.isPayingMember()) {
						
					}
					
					// The loading message shown here is hidden first thing in the response
					// handler, whether or not the call succeeded.
					showLoadingMessage(R.string.SendingMessage);
					
					GPNicheApiCall remoteApiCall = new GPNicheApiCall("sfeed.add_status", session.getApiAuth());
					remoteApiCall.setParam("status", newStatusText.getText().toString());
					// friends_only is sent as "Y" when the checkbox is ticked and "N" otherwise.
					remoteApiCall.setParam("friends_only", (newStatusFriendsOnly.isChecked() ? "Y" : "N"));
					
					remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
						@Override
						public void onResponse(boolean success, JSONObject jsonResponse) {
							hideLoadingMessage();

							boolean statusSent = false;
							// On success the title stays null, so the dialog shows only the
							// confirmation message. On failure it shows an error title and
							// message.
							String alertTitle = null;
							String alertMessage = null;
							if (success) {
								statusSent = true;
								alertTitle = null;
								alertMessage = getString(R.string.StatusUpdateAdded);
							} else {
								statusSent = false;
								alertTitle = getString(R.string.Error);
								alertMessage = getString(R.string.UnableToAddStatusUpdate);
							}
							
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
							AlertDialog createdDialog = alertDialogBuilder.setTitle(alertTitle)
								.setMessage(alertMessage)
								.setCancelable(false)
								.setNeutralButton(
										StatusUpdateActivity.this.getString(R.string.OK),
										new DialogInterface.OnClickListener(){
											public void onClick(DialogInterface dialog,int id) {
												dialog.cancel();
								            }
							           }
					             ).create();
					
							createdDialog.show();
							
							// Only after a successful post: clearing focus fires the focus
							// listener, which hides the options and the keyboard. Focus moves to
							// the list, and updateSearch reloads the feed with the current filters
							// so the new status can appear.
							if (statusSent) {
								newStatusText.setText(null);
								newStatusText.clearFocus();
								statusUpdateList.requestFocus();
								
								updateSearch();
							}
						}
					});
					remoteApiCall.call();
				}
		    }
		});

		titleBar.setTitle(getString(R.string.menu_item_statusfeed));
		titleBar.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				// Tapping the title bar scrolls the list back to its first row.
				statusUpdateList.setSelection(0);
		    }
		});

		menufilter_button = new Button(this);
		LinearLayout.LayoutParams mblp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
		menufilter_button.setLayoutParams(mblp);
		menufilter_button.setBackgroundColor(Color.TRANSPARENT);
		menufilter_button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icons_menu_settings, 0, 0, 0);

		menufilter_button.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// This screen finishes before the filter screen starts, so it leaves the back
		    	// stack. Any later instance reads the stored params from the session again in
		    	// onCreate.
		    	finish();
		    	
				Intent i = new Intent(getApplicationContext(), StatusFilterActivity.class);
				startActivity(i);
		    }
		});
		titleBar.addWithDivider(menufilter_button, 2);
		
		// Setting a RadioGroup listener does not fire it, so this call passes the currently
		// checked id by hand. That records the selection and runs the first search. Without it the
		// feed stays empty until the user changes the segment.
		searchFilterFriendsControlChanged.onCheckedChanged(searchFilterFriendsControl, searchFilterFriendsControl.getCheckedRadioButtonId());
	}

	public void onResume() {
		super.onResume();
		this.setSelectedMenuItem("statusfeed");
	}
	
	private void updateSearch() {
		int searchFlag;
		
		try {
			// A missing key, a non-numeric value or a null params object each fall to the catch
			// and give 1. A stored 0 or any value other than 1 turns the flag off. The same
			// pattern repeats for "status" and "profile".
			searchFlag = statusParams.getInt("photos");
		} catch (Exception e) {
			searchFlag = 1;
		}
		statusUpdateAdapter.setPhotosFlag((searchFlag == 1));

		try {
			searchFlag = statusParams.getInt("status");
		} catch (Exception e) {
			searchFlag = 1;
		}
		statusUpdateAdapter.setStatusFlag((searchFlag == 1));
		
		try {
			searchFlag = statusParams.getInt("profile");
		} catch (Exception e) {
			searchFlag = 1;
		}
		statusUpdateAdapter.setProfileFlag((searchFlag == 1));
		
		
		// Colours the checked segment with the header text colour and every other segment white.
		// The cast assumes every child of the control is a RadioButton.
		for (int i = 0; i < searchFilterFriendsControl.getChildCount(); i++) {
			if (searchFilterFriendsControl.getChildAt(i).getId() == searchFilterFriendsControlSelected) {
				((android.widget.RadioButton) searchFilterFriendsControl.getChildAt(i)).setTextColor(this.getResources().getColor(R.color.header_text_color));
			} else {
				((android.widget.RadioButton) searchFilterFriendsControl.getChildAt(i)).setTextColor(Color.WHITE);
			}
        }
		
		// Only the Friends segment enables friends-only mode. Any other id, including -1 when
		// nothing is checked, searches everyone.
		switch (searchFilterFriendsControlSelected) {
			case R.id.searchFilterFriendsControlFriends:
				statusUpdateAdapter.setFriendsOnly(true);
				statusUpdateAdapter.executeSearch();
			break;
				
			default:
				statusUpdateAdapter.setFriendsOnly(false);
				statusUpdateAdapter.executeSearch();
			break;
		}
	}
	
	/**
	 * Initialised with the instance fields, so it is already non-null when onCreate registers it
	 * and calls it directly.
	 */
	private RadioGroup.OnCheckedChangeListener searchFilterFriendsControlChanged = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			searchFilterFriendsControlSelected = checkedId;
			updateSearch();
		}
    };

}
