/*
 * Shows the dashboard list to logged-in users. It builds a DashboardAdapter, gives it a listener,
 * configures it and starts its search. Every adapter event shows an ad, and profile clicks open
 * that profile.
 */
package com.bribevan.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.DashboardAdapter;
import com.bribevan.android.util.AdapterListener;

public class DashboardActivity extends MenuActivity {
	private ListView dbContent;
	private DashboardAdapter dbContentAdapter;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Only login is required. When the user is logged out, the login page has already been
		// started and this activity finished, so the layout and adapter are skipped.
		if (isPageBlocked(true, false) == false) {
			setContentView(R.layout.dashboard);
			mContext = this; // allows adapter to access the activity context
			
			// Get list view and it's adapter
			dbContent = findViewById(R.id.dbContent);
			dbContentAdapter = new DashboardAdapter(mContext, 4, 25);
			dbContentAdapter.setAdapterListener(new AdapterListener() {
				@Override
				public void onAdapterEvent(final AdapterEvent evt, Object ...params) {
					// Runs for every adapter event, before the event type is checked.
					showAd(dbContentAdapter.getAdUnitId());
					
					switch(evt) {
						case PROFILE_CLICK:
							// A PROFILE_CLICK event carries the clicked duid as its first
							// parameter.
							final String clickedDuid = (String) params[0];								
							showProfile(clickedDuid);
							break;
					}
				}
			});
			dbContentAdapter.setFeaturedScroller(1, 5, 50);
			dbContentAdapter.setDashboardWhosOnline();
			dbContent.setAdapter(dbContentAdapter);
			
			//**************************************************************
			// Initiate search
			//**************************************************************
			dbContentAdapter.executeSearch();

			// Set the title
			titleBar.setLogo(R.drawable.logo_top);
			titleBar.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Tapping the title bar scrolls the list back to its first row.
					dbContent.setSelection(0);
				}
				
			});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on each return to the foreground, so the dashboard entry is highlighted again after
		// other screens.
		setSelectedMenuItem("dashboard");
	}
}
