/*
 * Lets the user toggle which of three feed item kinds (photos, status, profile) the status feed
 * includes. It reads the filter object from the session and ticks each box whose stored flag is 1.
 * A missing or unreadable key counts as 1. On submit, processForm writes 1 or 0 per box into that
 * same object, saves it back, and the feed is reopened. Nothing is built when isPageBlocked(true,
 * false) returns true.
 */
package com.bribevan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.bribevan.android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StatusFilterActivity extends MenuActivity {
	/**
	 * Shared between onCreate and processForm: read from the session, updated in place, then
	 * stored back.
	 */
	private JSONObject statusParams = null;

	private CheckBox statusFilterPhotos;
	private CheckBox statusFilterStatus;
	private CheckBox statusFilterProfile;
	private Button statusFilterSubmit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!isPageBlocked(true, false)) {
			setContentView(R.layout.status_filter);

			statusParams = session.getStatusUpdateParams();

			int statusFilterPhotosSetting = 1;
			// Any exception keeps the default of 1, so the box is ticked. A stored value other
			// than 1 leaves the box in its layout state.
			try {
				statusFilterPhotosSetting = statusParams.getInt("photos");
			} catch (Exception ex) {
			}
			statusFilterPhotos = findViewById(R.id.statusFilterPhotos);
			if (statusFilterPhotosSetting == 1) {
				statusFilterPhotos.setChecked(true);
			}

			int statusFilterStatusSetting = 1;
			try {
				statusFilterStatusSetting = statusParams.getInt("status");
			} catch (Exception ex) {
			}
			statusFilterStatus = findViewById(R.id.statusFilterStatus);
			if (statusFilterStatusSetting == 1) {
				statusFilterStatus.setChecked(true);
			}

			int statusFilterProfileSetting = 1;
			try {
				statusFilterProfileSetting = statusParams.getInt("profile");
			} catch (Exception ex) {
			}
			statusFilterProfile = findViewById(R.id.statusFilterProfile);
			if (statusFilterProfileSetting == 1) {
				statusFilterProfile.setChecked(true);
			}

			statusFilterSubmit = findViewById(R.id.statusFilterSubmit);
			statusFilterSubmit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					// The params must be saved before the feed is started so it reads the new
					// flags.
					processForm();

					finish();
					Intent i = new Intent(getApplicationContext(), StatusUpdateActivity.class);
					startActivity(i);
				}
			});

			titleBar.setTitle(getString(R.string.menu_item_statusfeed));
			// The feed finished itself when it opened the filter, so going back opens it again.
			titleBar.setBackButtonClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					finish();
					startActivity(new Intent(getApplicationContext(), StatusUpdateActivity.class));
				}
			});
			titleBar.hideMenuButton();
			titleBar.showBackButton();

			showAd();
		}
	}

	/**
	 * Each box maps to 1 when checked and 0 otherwise, so all three keys are always written before
	 * saving.
	 */
	private void processForm() {
		try {
			if (statusFilterPhotos.isChecked()) {
				statusParams.put("photos", 1);
			} else {
				statusParams.put("photos", 0);
			}
		} catch (JSONException ex) {
		}

		try {
			if (statusFilterStatus.isChecked()) {
				statusParams.put("status", 1);
			} else {
				statusParams.put("status", 0);
			}
		} catch (JSONException ex) {}
		try {
			if (statusFilterProfile.isChecked()) {
				statusParams.put("profile", 1);
			} else {
				statusParams.put("profile", 0);
			}
		} catch (JSONException ex) {
		}

		// The updated object is written back to the session for the status feed to read.
		session.setStatusUpdateParams(statusParams);
	}
}
