/*
 * Shows one member at a time from the "wanttomeet.get_user" API and lets the user rate them YES,
 * MAYBE or NO, after which the next member is fetched. onCreate wires the views, hides the rating
 * and profile buttons and calls fetchRandomUser. A successful fetch stores the member in
 * profileData; loadWantsToMeet then loads the photo into whichever of the two image views is
 * hidden, and displayWantsToMeet fills the text and slides the buttons in. submitResponse rates
 * the member held in profileData and then fetches the next one whatever the result, so profileData
 * is the state shared by the buttons and both API calls.
 */
package com.bribevan.android.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.util.GPNicheApiCall;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tekle.oss.android.animation.AnimationFactory;

import org.json.JSONObject;

public class WantsToMeetActivityOld extends MenuActivity {

	/**
	 * Holds the "result" object of the latest successful fetch; the profile button and
	 * submitResponse both read it.
	 */
	JSONObject profileData;

	private TextView profileLocation;
	private TextView profileInformation;
	private ImageView profileImage;
	private ImageView profileImage2;
	private View wantsToMeetButtons;
	private Button wantsToMeetMaybeButton;
	private Button wantsToMeetYesButton;
	private Button wantsToMeetNoButton;
	private Button profileButton;
	private View resultContent;
	private View errorContent;
	private TextView errorContentText;
	private Button errorContentButton;
	/**
	 * Set on each loadWantsToMeet: the two image views swap roles so the incoming photo can
	 * animate in while the outgoing one animates out.
	 */
	private ImageView oldImageView;
	private ImageView newImageView;

	/**
	 * Codes passed to submitResponse, which maps them to the API rating strings YES, MAYBE and NO.
	 */
	private static final int WANTSTOMEET_YES = 1;
	private static final int WANTSTOMEET_MAYBE = 0;
	private static final int WANTSTOMEET_NO = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When isPageBlocked returns true, onCreate stops before any layout, listener or fetch is
		// set up.
		if(isPageBlocked(true, false)) {
			return;
		}
		
		setContentView(R.layout.wantstomeet);
		
		profileLocation = findViewById(R.id.profileLocation);
		profileInformation = findViewById(R.id.profileInformation);
		
		profileImage = findViewById(R.id.wantsToMeetImage);
		profileImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		profileImage2 = findViewById(R.id.wantsToMeetImage2);
		profileImage2.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		wantsToMeetButtons = findViewById(R.id.wantsToMeetButtons);
		
		wantsToMeetYesButton = findViewById(R.id.wantsToMeetYesButton);
		wantsToMeetYesButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	submitResponse(WANTSTOMEET_YES);
	        }
	    });
		
		wantsToMeetMaybeButton = findViewById(R.id.wantsToMeetMaybeButton);
		wantsToMeetMaybeButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	submitResponse(WANTSTOMEET_MAYBE);
	        }
	    });
		
		wantsToMeetNoButton = findViewById(R.id.wantsToMeetNoButton);
		wantsToMeetNoButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	submitResponse(WANTSTOMEET_NO);
	        }
	    });
		
		profileButton = findViewById(R.id.profileButton);
		profileButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	// Acts only when the current member carries a "duid"; otherwise the tap does
	        	// nothing.
	        	if(profileData.has("duid")) {
					showProfile(profileData.optString("duid"));
	        	}
	        }
	    });
		// Hidden until displayWantsToMeet reveals it, so neither it nor the rating buttons can be
		// pressed before a member has loaded.
		profileButton.setVisibility(View.INVISIBLE);
		
		wantsToMeetButtons.setVisibility(View.INVISIBLE);
		
		titleBar.setTitle(getString(R.string.menu_item_whoscute));
		
		resultContent = findViewById(R.id.resultContent);
		errorContent = findViewById(R.id.errorContent);
		
		errorContentText = findViewById(R.id.errorContentText);
		// The error text is fixed here; displayError only switches panel visibility.
		errorContentText.setText(getString(R.string.NoWantsToMeet));
		
		errorContentButton = findViewById(R.id.errorContentButton);
		errorContentButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	gotoSearch();
	        }
	    });
		
		fetchRandomUser();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks the menu entry on every resume, not just on creation.
		setSelectedMenuItem("whoscute");
	}
	
	/**
	 * Shows the loading message, then sends the current member's duid and pic_num with the rating;
	 * for example the No button passes -1, which becomes rating "NO".
	 */
	private void submitResponse(int response) {
		showLoadingMessage();
		
		GPNicheApiCall remoteApi = new GPNicheApiCall("wanttomeet.rate_user", session.getApiAuth());
		remoteApi.setParam("rated", profileData.optString("duid"));
		remoteApi.setParam("pic_num", profileData.optString("pic_num"));
		
		switch(response) {
			case WANTSTOMEET_YES:
				remoteApi.setParam("rating", "YES");
				break;
			case WANTSTOMEET_MAYBE:
				remoteApi.setParam("rating", "MAYBE");
				break;
			case WANTSTOMEET_NO:
				remoteApi.setParam("rating", "NO");
				break;
		}
		
		// The handler ignores success, so a failed rating still moves on to the next member.
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			public void onResponse(boolean success, JSONObject response) {
				fetchRandomUser();
			}
		});
		
		remoteApi.call();
	}
	
	private void fetchRandomUser() {
		
		// submitResponse has already shown the loading message; this check keeps it from being
		// shown a second time.
		if(!isLoadingMessageShowing()) {
			showLoadingMessage();
		}
		
		profileLocation.setVisibility(View.INVISIBLE);
		profileInformation.setVisibility(View.INVISIBLE);
		
		// The rating buttons are animated out only if they are showing, while the profile button
		// is always animated and hidden.
		if(wantsToMeetButtons.getVisibility() == View.VISIBLE) {
			wantsToMeetButtons.setAnimation(AnimationFactory.outToRightAnimation(200, null));
			wantsToMeetButtons.setVisibility(View.INVISIBLE);
		}
		
		profileButton.setAnimation(AnimationFactory.outToRightAnimation(200, null));
		profileButton.setVisibility(View.INVISIBLE);
		
		GPNicheApiCall remoteApi = new GPNicheApiCall("wanttomeet.get_user", session.getApiAuth());
		
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			
			public void onResponse(boolean success, JSONObject response) {

				// The ad flag is read from any non-null response, including a failed one.
				if(response != null) {
					showAd(response.optString("show_ad", null));
				}
				
				if(success) {
					// The fetched member replaces profileData before the photo loads.
					profileData = response.optJSONObject("result");
					loadWantsToMeet();
				} else {
					displayError();
				}
			}
		});
		
		remoteApi.call();
	}
	
	private void displayError() {
		hideLoadingMessage();
		resultContent.setVisibility(View.GONE);
		errorContent.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Called from every image listener outcome; swaps from the error panel to the result panel and
	 * reveals the text and buttons.
	 */
	private void displayWantsToMeet() {
		hideLoadingMessage();
		resultContent.setVisibility(View.VISIBLE);
		errorContent.setVisibility(View.GONE);
		
		profileLocation.setText(profileData.optString("location", ""));
		profileLocation.setVisibility(View.VISIBLE);
		
		StringBuilder profileInfo = new StringBuilder();
		
		profileInfo.append(getString(R.string.profile_wants_to_meet) + " ");
		
		// Example: "MAN,COUPLE" gives the prefix, the MAN string, ", ", then the COUPLE string; an
		// unknown token adds nothing but still gets its separator, and an empty value yields only
		// the prefix.
		String[] seeking = profileData.optString("seeking").split(",");

		for(int i = 0; i < seeking.length; i++) {
			if(seeking[i].equals("MAN")) {
				profileInfo.append(getString(R.string.profile_seeking_MAN));
			} else if(seeking[i].equals("WOMAN")) {
				profileInfo.append(getString(R.string.profile_seeking_WOMAN));
			} else if(seeking[i].equals("COUPLE")) {
				profileInfo.append(getString(R.string.profile_seeking_COUPLE));
			}
			if(i + 1 < seeking.length) {
				profileInfo.append(", ");
			}
		}
		
		profileInformation.setText(profileInfo.toString());
		profileInformation.setVisibility(View.VISIBLE);
		
		wantsToMeetButtons.setAnimation(AnimationFactory.inFromRightAnimation(500, null));
		wantsToMeetButtons.setVisibility(View.VISIBLE);
		
		profileButton.setAnimation(AnimationFactory.inFromRightAnimation(500, null));
		profileButton.setVisibility(View.VISIBLE);
	}
	
	private void loadWantsToMeet() {
		
		// The visible view holds the previous photo and becomes the old one; the hidden view
		// receives the new photo.
		if(profileImage2.getVisibility() == View.VISIBLE) {
			oldImageView = profileImage2;
			newImageView = profileImage;
		} else {
			oldImageView = profileImage;
			newImageView = profileImage2;
		}
		
		String photoUrl = profileData.optString("pic");
		if(photoUrl.contains("default")) {
		}
		
		// Each callback except onLoadingStarted ends in displayWantsToMeet, so the member is shown
		// whether or not a photo arrives.
		ImageLoader.getInstance().displayImage(photoUrl, newImageView, new ImageLoadingListener() {

			@Override
			public void onLoadingStarted(String imageUri, View view) {}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				oldImageView.setVisibility(View.INVISIBLE);
				displayWantsToMeet();
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				// Views are swapped only when a bitmap actually arrives. On failure or cancel the
				// earlier photo is hidden and the member is shown without one, with the buttons.
				if(loadedImage != null) {
					
					// The new view is made visible before both animations are set so the slide-in
					// and slide-out run together.
					newImageView.setVisibility(View.VISIBLE);
					
					oldImageView.setAnimation(AnimationFactory.outToLeftAnimation(200, null));
					newImageView.setAnimation(AnimationFactory.inFromRightAnimation(200, null));
					
					oldImageView.setVisibility(View.INVISIBLE);
					
					displayWantsToMeet();
				}
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				oldImageView.setVisibility(View.INVISIBLE);
				displayWantsToMeet();
			}
		});
	}
}
