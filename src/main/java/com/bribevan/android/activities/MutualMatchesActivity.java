/*
 * Shows the signed-in user's mutual matches in a list driven by a SearchResultAdapter, and swaps
 * to an error panel with a button into the match game when a load comes back empty, fails or times
 * out. onCreate wires the views, the adapter listener and the list, and starts the search only
 * after all of these are set up. Tapping a row opens that user's profile by its "duid" value, and
 * tapping the title bar scrolls the list back to the top.
 */
package com.bribevan.android.activities;

import android.content.Intent;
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

public class MutualMatchesActivity extends MenuActivity
{
	private SearchResultAdapter searchResultsAdapter;
	private ListView searchResultsList;
	private View resultContent;
	private View errorContent;
	private TextView errorContentText;
	private TextView errorContentButtonText;
	private Button errorContentButton;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

		// Do not display until login state has been checked
		if(isPageBlocked(true, false)) {
			// Returning here leaves every view field and the adapter unset, so nothing outside
			// onCreate may assume they exist.
			return;
		}
    	
    	setContentView(R.layout.search_results_list_only);
    	
    	// Setup error content fields
    	resultContent = findViewById(R.id.resultContent);
    	errorContent = findViewById(R.id.errorContent);
    	
    	errorContentText = findViewById(R.id.errorContentText);
    	errorContentText.setText(getString(R.string.NoMututalMatches));
    	
    	errorContentButtonText = findViewById(R.id.errorContentButtonText);
    	errorContentButtonText.setText(getString(R.string.PlayGame));
    	
    	errorContentButton = findViewById(R.id.errorContentButton);
    	errorContentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
		        Intent intent = new Intent(getApplicationContext(), MatchGameActivity.class);
		        startActivity(intent);
			}
		});	
    	
    	// Initialize the adapter wrapper for the custom ListAdapter
		searchResultsAdapter = new SearchResultAdapter(this, R.layout.searchresult_list);

		// Called before executeSearch at the end of onCreate, so the adapter's mode is already set
		// when the search runs.
		searchResultsAdapter.setMutualMatches();
		
		// Setup a listener to show advertising and switch between result and error content
		searchResultsAdapter.setAdapterListener(new AdapterListener() {
			public void onAdapterEvent(AdapterEvent event, Object... params) {
				// An ad is requested on every adapter event, including NEW_REQUEST and
				// LOAD_SUCCESS, not only on errors.
				showAd(searchResultsAdapter.getAdUnitId());
				
				switch(event) {
					case NEW_REQUEST:
				    	resultContent.setVisibility(View.VISIBLE);
						errorContent.setVisibility(View.GONE);
						break;
					case LOAD_SUCCESS:
						// Success keeps the visibility that NEW_REQUEST set: results shown, error
						// panel hidden.
						break;
					// Empty, failed and timed-out loads all show the same error panel, with the
					// no-mutual-matches text and the play-game button.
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
		
		// Configure ListView for the new ListAdapter
		searchResultsList = findViewById(R.id.searchResultsList);
		searchResultsList.setAdapter(searchResultsAdapter);
		// userClickListener is a field initializer, so it is already assigned by the time onCreate
		// runs.
		searchResultsList.setOnItemClickListener(userClickListener);
		searchResultsList.setEmptyView(findViewById(R.id.searchResultsError));
		
		// Set title bar info and click action
		titleBar.setTitle(getString(R.string.menu_item_mutual_matches));
		titleBar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View clickView) {
				searchResultsList.setSelection(0);
			}
		});
		
		// Execute the search and populate the ListAdapter
		searchResultsAdapter.executeSearch();
	}
	
	@Override
	public void onResume() {		
		super.onResume();
		
		// Remember the current menu item
		setSelectedMenuItem("mutualmatches");
	}

	private AdapterView.OnItemClickListener userClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Each adapter item must be a HashMap with a non-null "duid" entry; if that key is
			// missing, toString throws a NullPointerException.
			HashMap<String, Object> user = (HashMap<String, Object>) parent.getItemAtPosition(position);
			showProfile(user.get("duid").toString());
		}
	};
}
