/*
 * Lists the users who have viewed the current user, through a search adapter put into viewed-me
 * mode. onCreate reads a photos_only intent extra, hands it to the adapter, and maps adapter
 * events onto either the result list or an empty panel. That panel's button opens the match game.
 * A single search starts at the end of onCreate, and tapping the title bar scrolls back to the
 * top.
 */
package com.bribevan.android.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.SearchResultAdapter;
import com.bribevan.android.util.AdapterListener;

import java.util.HashMap;

public class ViewedMeActivity extends MenuActivity {
	private SearchResultAdapter searchResultsAdapter;
	private ListView searchResultsList;

	private View resultContent;
	private View errorContent;
	private TextView errorContentText;
	private Button errorContentButton;
	private TextView errorContentButtonText;
	
	/**
	 * Stays null until onCreate parses the intent extra.
	 */
	private Integer photos_only = null;
	
	private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
	    @SuppressWarnings("unchecked")
		@Override
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    	// Assumes each list item is a map with a "duid" entry, which is used to open that
	    	// user's profile.
	    	HashMap<String,Object> user = (HashMap<String, Object>)parent.getItemAtPosition(position);
			showProfile(user.get("duid").toString());
	    }
	};
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A blocked page returns before the layout is set, leaving every view field null.
        if (this.isPageBlocked(true, false)) {
        	return;
        }
        
        setContentView(R.layout.search_results_list_only);
        
        try {
        	// For example, an extra of "0" gives 0. A missing extra makes parseInt throw on null,
        	// and text such as "abc" fails to parse, and both of these give the default 1.
        	photos_only = Integer.parseInt(this.getIntent().getStringExtra("photos_only"));
        } catch (Exception e) {
        	photos_only = 1;
        }
        
        resultContent = findViewById(R.id.resultContent);
        errorContent = findViewById(R.id.errorContent);
        errorContentText = findViewById(R.id.errorContentText);
        errorContentText.setText(this.getString(R.string.YouHaveNoViewsYet));
        errorContentButton = findViewById(R.id.errorContentButton);
        errorContentButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                gotoMatchGame();
            }
        });
        errorContentButtonText = findViewById(R.id.errorContentButtonText);
        errorContentButtonText.setText(R.string.PlayGame);
        
        searchResultsAdapter = new SearchResultAdapter(
        		this,
        		R.layout.searchresult_list
        );
        
        searchResultsAdapter.setViewedMe(photos_only);
        searchResultsAdapter.setAdapterListener(new AdapterListener() {
			@Override
			public void onAdapterEvent(AdapterListener.AdapterEvent event, Object... params) {
				
				// Runs on every adapter event, before the event is handled.
				showAd(searchResultsAdapter.getAdUnitId());
				
				// No loading message is used here. LOAD_SUCCESS has no case, so the visibility set
				// by NEW_REQUEST stays in place. Empty, failed and timed-out loads all show the
				// same panel with the no-views text.
				switch (event) {
					case NEW_REQUEST:
						resultContent.setVisibility(View.VISIBLE);
			        	errorContent.setVisibility(View.GONE);
						break;
					case LOAD_EMPTY:
			        	resultContent.setVisibility(View.GONE);
			        	errorContent.setVisibility(View.VISIBLE);
			        	break;
			        case LOAD_FAIL:
			        	resultContent.setVisibility(View.GONE);
			        	errorContent.setVisibility(View.VISIBLE);
			        	break;
			        case LOAD_TIMEOUT:
			        	resultContent.setVisibility(View.GONE);
			        	errorContent.setVisibility(View.VISIBLE);
			        	break;
				}
			}
        });
        
		searchResultsList = findViewById(R.id.searchResultsList);
		searchResultsList.setAdapter(searchResultsAdapter);
		searchResultsList.setOnItemClickListener(userClickListener);
		searchResultsList.setEmptyView(findViewById(R.id.searchResultsError));

		titleBar.setTitle(getString(R.string.menu_item_viewedme));
		titleBar.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
				searchResultsList.setSelection(0);
		    }
		});

		// The search runs only here. onResume only marks the menu item, so returning to this
		// screen does not reload the list.
		searchResultsAdapter.executeSearch();
    }
	
	public void onResume() {
        super.onResume();

        this.setSelectedMenuItem("viewedme");
    }    
}
