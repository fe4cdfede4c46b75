/*
 * Shows the user's profile as a list of tappable rows and saves each edit to the server as soon as
 * it is made. onCreate sends a "user.full_profile" request, and a successful response is pushed
 * into one FormOptions per field through updateFormSelectedValues. That method then calls
 * updateDisplayValues to write each row's text. Every FormOptions shares formListener, so a
 * confirmed dialog on any row refreshes all rows and sends the whole profile through saveChanges.
 * Failures on load or save are reported in modal dialogs.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.layout.SegmentedRadioButtonGroup;
import com.bribevan.android.util.FormOptions;
import com.bribevan.android.util.GPNicheApiCall;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Uses members it does not declare: session, titleBar, isPageBlocked, the loading-message helpers,
 * showAd, showProfile and setSelectedMenuItem.
 */
public class EditProfileActivity extends MenuActivity {
	
	/**
	 * Row labels. updateDisplayValues rewrites all of them after the profile loads and after every
	 * confirmed edit.
	 */
	private TextView ageEdit;
	private TextView seekingEdit;
	private TextView heightEdit;
	private TextView aboutMeEdit;
	private TextView locationEdit;
	private TextView eyeColorEdit;
	private TextView bodyTypeEdit;
	private TextView hairColorEdit;
	private TextView raceEdit;
	private TextView religionEdit;
	private TextView languageEdit;
	private TextView maritalStatusEdit;
	private TextView professionEdit;
	private TextView incomeEdit;
	private TextView profileImageAddText;
	

	/**
	 * Tappable rows. Each click handler opens the dialog of the matching FormOptions.
	 */
	private View ageContainer;
	private View seekingContainer;
	private View heightContainer;
	private View aboutMeContainer;
	private View locationContainer;
	private View eyeColorContainer;
	private View bodyTypeContainer;
	private View hairColorContainer;
	private View raceContainer;
	private View religionContainer;
	private View languageContainer;
	private View maritalStatusContainer;
	private View professionContainer;
	private View incomeContainer;
	
	/**
	 * One per profile field, each holding a selected key, which is sent to the server, and a
	 * selected value, which is shown. All of them report to the same formListener.
	 */
	private FormOptions ageFormOptions;
	private FormOptions seekingFormOptions;
	private FormOptions heightFormOptions;
	private FormOptions aboutMeFormOptions;
	private FormOptions locationFormOptions;
	private FormOptions eyeColorFormOptions;
	private FormOptions bodyTypeFormOptions;
	private FormOptions hairColorFormOptions;
	private FormOptions raceFormOptions;
	private FormOptions religionFormOptions;
	private FormOptions languageFormOptions;
	private FormOptions maritalStatusFormOptions;
	private FormOptions professionFormOptions;
	private FormOptions incomeFormOptions;
	
	/**
	 * Set to the activity in onCreate. The anonymous listeners use it because their own this is
	 * not the activity.
	 */
	private Context mContext;
	private Button editPhotosButton;
	private SegmentedRadioButtonGroup editProfilePage;

	private ImageView profileImage;
	
	/**
	 * Taken from the launching Intent's "pop" extra. updateDisplayValues reads it once and then
	 * clears it.
	 */
	private String pop;
	
	
	/**
	 * The single listener shared by every FormOptions, so the same refresh-and-save path runs
	 * whichever field changed.
	 */
	private FormOptions.FormOptionsListener formListener = new FormOptions.FormOptionsListener() {
		
		// Refreshes the display before saving. saveChanges reads the same FormOptions, so the
		// server receives what the rows now show.
		@Override
		public void selectionsUpdated() {
			//Update the display value
			updateDisplayValues();
			
			//Save changes to the server
			saveChanges();
		}
		
		// Shows the FormOptions error message in a non-cancelable dialog with only an OK button.
		// Nothing is saved or redisplayed on this path.
		@Override
		public void selectionsError(String message) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);

			// set dialog message
			alertDialogBuilder
				.setTitle(mContext.getString(R.string.Error))
				.setMessage(message)
				.setCancelable(false)
				.setNeutralButton(mContext.getString(R.string.OK),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});

			// create alert dialog
			AlertDialog alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();		

		}
		
		
		
		// A cancelled dialog leaves both the rows and the server untouched.
		@Override
		public void selectionsCancelled() {
			//Do nothing
			
		}
	};

	
	
	@Override 
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Everything below runs only when isPageBlocked returns false. Otherwise no layout is set
		// and every field stays null, which is why onResume checks locationFormOptions before
		// using it.
		if (!isPageBlocked(true,false)) {
			setContentView(R.layout.edit_profile);
			mContext = this;
	
			//Load the user's current profile information
			loadProfile();
			
			
			profileImageAddText = findViewById(R.id.profileImageAddText);
			// Hidden by default. It is shown only when the main picture turns out to be a
			// placeholder.
			profileImageAddText.setVisibility(View.INVISIBLE);
			
			
			editPhotosButton = findViewById(R.id.editPhotosButton);
			editPhotosButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//go to edit photos page
					Intent i = new Intent(getApplicationContext(), EditPhotosActivity.class);
					startActivity(i);
					// Finishing closes this screen, so the photos page is opened in place of it.
					finish();
				}
			});
			
			profileImage = findViewById(R.id.profileImage);
			// If reading or loading the picture URL throws, the exception is dropped and the image
			// keeps whatever the layout gave it.
			try {
				String photoUrl = session.getString("main_pic");
				// A URL containing "default" or "nopic", such as one ending in "nopic.jpg", counts
				// as having no photo. The add-a-photo drawable and its caption are shown instead
				// of loading the URL.
				if (photoUrl.contains("default") || photoUrl.contains("nopic")) {
					profileImage.setImageResource(R.drawable.add_a_photo);
					profileImageAddText.setVisibility(View.VISIBLE);
					
				} else {
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(photoUrl, profileImage);
				}

			} catch (Exception e) {}
			
			profileImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//go to edit photos page
					Intent i = new Intent(getApplicationContext(), EditPhotosActivity.class);
					startActivity(i);
					finish();
				}
			});
			
			
			Resources res = this.getResources();
			
		
			//Initialize Form Options
			ageFormOptions = new FormOptions(null);
			ageFormOptions.setChangeListener(formListener);
			
			String[] seekingOptions = res.getStringArray(R.array.seekingOptions);
			
			// Drops every seeking option whose text starts with "COUPLE". Because the test is
			// indexOf != 0, an entry such as "COUPLE_X" is removed, while "X_COUPLE" or "MALE" is
			// kept.
			List<String> tmpSeekingOptions = new ArrayList<String>();
			for (int i=0; i<seekingOptions.length; i++) {
				if (seekingOptions[i].indexOf("COUPLE") != 0) {
					tmpSeekingOptions.add(seekingOptions[i]);
				}
				
			}
			
			// Copies the filtered list back into an array because the FormOptions constructor
			// takes a String[].
			String[] newSeekingOptions = new String[tmpSeekingOptions.size()];
			for (int i=0; i<tmpSeekingOptions.size(); i++) {
				newSeekingOptions[i] = tmpSeekingOptions.get(i);
			}
			
			
			
			// Seeking, race and languages are the only fields built with the extra true argument.
			seekingFormOptions = new FormOptions(newSeekingOptions, true);
			seekingFormOptions.setChangeListener(formListener);
				
			heightFormOptions = new FormOptions(res.getStringArray(R.array.heightOptions));
			heightFormOptions.setChangeListener(formListener);
			
			aboutMeFormOptions = new FormOptions(null);
			aboutMeFormOptions.setChangeListener(formListener);
			
			
			locationFormOptions = new FormOptions(null);
			locationFormOptions.setChangeListener(formListener);
			
			eyeColorFormOptions = new FormOptions(res.getStringArray(R.array.eyeColorOptions));
			eyeColorFormOptions.setChangeListener(formListener);
			
			bodyTypeFormOptions = new FormOptions(res.getStringArray(R.array.bodyTypeOptions));
			bodyTypeFormOptions.setChangeListener(formListener);
			
			hairColorFormOptions = new FormOptions(res.getStringArray(R.array.hairColorOptions));
			hairColorFormOptions.setChangeListener(formListener);
			
			raceFormOptions = new FormOptions(res.getStringArray(R.array.raceOptions), true);
			raceFormOptions.setChangeListener(formListener);
			
			religionFormOptions = new FormOptions(res.getStringArray(R.array.religionOptions));
			religionFormOptions.setChangeListener(formListener);
			
			languageFormOptions = new FormOptions(res.getStringArray(R.array.languageOptions), true);
			languageFormOptions.setChangeListener(formListener);
			
			maritalStatusFormOptions = new FormOptions(res.getStringArray(R.array.maritalStatusOptions));
			maritalStatusFormOptions.setChangeListener(formListener);
			
			professionFormOptions = new FormOptions(res.getStringArray(R.array.professionOptions));
			professionFormOptions.setChangeListener(formListener);
			
			incomeFormOptions = new FormOptions(res.getStringArray(R.array.incomeOptions));
			incomeFormOptions.setChangeListener(formListener);
			

			
			
			//Get handles to edit views
			ageEdit = findViewById(R.id.ageEdit);
			seekingEdit = findViewById(R.id.seekingEdit);
			heightEdit = findViewById(R.id.heightEdit);
			aboutMeEdit = findViewById(R.id.aboutMeEdit);
			locationEdit = findViewById(R.id.locationEdit);
			eyeColorEdit = findViewById(R.id.eyeColorEdit);
			bodyTypeEdit = findViewById(R.id.bodyTypeEdit);
			hairColorEdit = findViewById(R.id.hairColorEdit);
			raceEdit = findViewById(R.id.raceEdit);
			religionEdit = findViewById(R.id.religionEdit);
			languageEdit = findViewById(R.id.languageEdit);
			maritalStatusEdit = findViewById(R.id.maritalStatusEdit);
			professionEdit = findViewById(R.id.professionEdit);
			incomeEdit = findViewById(R.id.incomeEdit);
	
			
			//Initialize Click Listeners (dialog types: 1 = option list, 2 = text, 3 = location autocomplete)
			ageContainer = findViewById(R.id.ageContainer);
			ageContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ageFormOptions.buildDateDialog(mContext, mContext.getString(R.string.BirthDate), Constants.API_MIN_AGE, Constants.API_MAX_AGE);
					
				}
			});
			
			
			seekingContainer = findViewById(R.id.seekingContainer);
			seekingContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					seekingFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.Seeking));
					
				}
			});
			heightContainer = findViewById(R.id.heightContainer);
			heightContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					heightFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.Height));
					
				}
			});
			
			
			aboutMeContainer = findViewById(R.id.aboutMeContainer);
			aboutMeContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					aboutMeFormOptions.buildDialog(mContext, 2, mContext.getString(R.string.AboutMe));					
				}
			});
			
			
			locationContainer = findViewById(R.id.locationContainer);
			locationContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					locationFormOptions.buildDialog(mContext, 3, mContext.getString(R.string.Location));					
				}
			});
			
			
			eyeColorContainer = findViewById(R.id.eyeColorContainer);
			eyeColorContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					eyeColorFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.EyeColor));					
				}
			});
			
			bodyTypeContainer = findViewById(R.id.bodyTypeContainer);
			bodyTypeContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					bodyTypeFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.BodyType));					
				}
			});
			
			hairColorContainer = findViewById(R.id.hairColorContainer);
			hairColorContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hairColorFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.HairColor));					
				}
			});
			
			raceContainer = findViewById(R.id.raceContainer);
			raceContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					raceFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.Ethnicity));					
				}
			});
			
			religionContainer = findViewById(R.id.religionContainer);
			religionContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					religionFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.Religion));					
				}
			});
			
			languageContainer = findViewById(R.id.languageContainer);
			languageContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					languageFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.Languages));					
				}
			});
			
			maritalStatusContainer = findViewById(R.id.maritalStatusContainer);
			maritalStatusContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					maritalStatusFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.MaritalStatus));					
				}
			});
			
			professionContainer = findViewById(R.id.professionContainer);
			professionContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					professionFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.Profession));					
				}
			});
			
			incomeContainer = findViewById(R.id.incomeContainer);
			incomeContainer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					incomeFormOptions.buildDialog(mContext, 1, mContext.getString(R.string.Income));					
				}
			});
			
			editProfilePage = findViewById(R.id.editProfilePage);
			// Any change of the segmented group clicks the photos button. Choosing a segment
			// therefore leaves for the photos page and finishes this screen.
			editProfilePage.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					editPhotosButton.performClick();
					
				}
			});
			
			// Read after all rows exist, because updateDisplayValues may use it to click the
			// location row.
			pop = getIntent().getStringExtra("pop");
	

			titleBar.setTitle(getString(R.string.EditProfile));

			// A transparent, white-text Preview button is built in code and added to the title
			// bar. Tapping it opens showProfile for the session's "duid".
			Button previewButton = new Button(this);
			LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
			previewButton.setLayoutParams(buttonParams);
			previewButton.setBackgroundColor(Color.TRANSPARENT);

			previewButton.setText(getString(R.string.Preview));
			previewButton.setTextColor(Color.WHITE);
			
			previewButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showProfile(session.getString("duid"));					
				}
			});
			
			titleBar.addWithDivider(previewButton, 2);

		

		}		

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		setSelectedMenuItem("editprofile");
	    // The null check covers the blocked-page case, where onCreate never creates the
	    // FormOptions.
	    if (locationFormOptions!=null) {locationFormOptions.locationAutocompleteAdapterOnResume();}
	}
	
	/**
	 * The age row combines the username and the age value, for example "<username>, 34". Height
	 * has a null guard so the row never reads "Height null". Race and languages fall back to the
	 * Unspecified string when their value is empty. Every other row shows the value as it is.
	 */
	private void updateDisplayValues() {
		//Update the display values
		ageEdit.setText(session.getString("username") + ", " + ageFormOptions.getSelectedValue());
		seekingEdit.setText(getString(R.string.Seeking) + " " + seekingFormOptions.getSelectedValue());
		heightEdit.setText(getString(R.string.Height) + " " + (heightFormOptions.getSelectedValue() == null ? "" : heightFormOptions.getSelectedValue()));
		aboutMeEdit.setText(aboutMeFormOptions.getSelectedValue());
		locationEdit.setText(locationFormOptions.getSelectedValue());
		eyeColorEdit.setText(eyeColorFormOptions.getSelectedValue());
		bodyTypeEdit.setText(bodyTypeFormOptions.getSelectedValue());
		hairColorEdit.setText(hairColorFormOptions.getSelectedValue());
		raceEdit.setText(raceFormOptions.getSelectedValue().length() == 0 ? getString(R.string.Unspecified) : raceFormOptions.getSelectedValue());
		religionEdit.setText(religionFormOptions.getSelectedValue());
		languageEdit.setText(languageFormOptions.getSelectedValue().length() == 0 ? getString(R.string.Unspecified) : languageFormOptions.getSelectedValue());
		maritalStatusEdit.setText(maritalStatusFormOptions.getSelectedValue());
		professionEdit.setText(professionFormOptions.getSelectedValue());
		incomeEdit.setText(incomeFormOptions.getSelectedValue());
		
		// Lower-casing makes the check case-insensitive, so "Location" and "LOCATION" both open
		// the location dialog. pop is then cleared so later refreshes, which run after every save,
		// do not reopen it.
		if (pop != null) {
			pop = pop.toLowerCase();
			
			if (pop.equals("location")) {
				locationContainer.performClick();
			}
			
			pop = null;
		}
		
	}
	
	/**
	 * Coded fields use setSelected with the server's stored key. Age, about-me and location use
	 * setSelectedExact because their key and display text come from separate places.
	 */
	private void updateFormSelectedValues(JSONObject data) {
		//Initialize Form Option Values
		
		ageFormOptions.setSelectedExact(data.optString("birth_date"), data.optString("age"));
		seekingFormOptions.setSelected(data.optString("seeking_gender"));
		heightFormOptions.setSelected(data.optString("height"));
		// A JSON null or the literal string "null" becomes an empty string, so the text dialog
		// never shows the word null.
		aboutMeFormOptions.setSelectedExact("TEXT", (!data.isNull("about_me") && !data.optString("about_me", "").equals("null")) ? data.optString("about_me") : "");
		
		// Builds the location key as country code and location id joined by a colon, for example
		// "US" and "12345" give "US:12345". When location_string is missing, the row shows
		// "Unknown".
		locationFormOptions.setSelectedExact(data.optString("country_code") + ":" + data.optString("location_id"), data.optString("location_string", "Unknown"));
		
		eyeColorFormOptions.setSelected(data.optString("eye_color"));
		bodyTypeFormOptions.setSelected(data.optString("body_type"));
		hairColorFormOptions.setSelected(data.optString("hair_color"));
		raceFormOptions.setSelected(data.optString("race"));
		religionFormOptions.setSelected(data.optString("religion"));
		languageFormOptions.setSelected(data.optString("languages"));
		maritalStatusFormOptions.setSelected(data.optString("marital_status"));
		professionFormOptions.setSelected(data.optString("profession"));
		incomeFormOptions.setSelected(data.optString("income"));

		
		//Update the display values
		updateDisplayValues();		
	}
	
	/**
	 * Sends "user.full_profile" with the session's auth and handles the answer in the callback
	 * below. The loading message is hidden whatever the outcome.
	 */
	private void loadProfile() {
		showLoadingMessage();
		
		final GPNicheApiCall remoteApi = new GPNicheApiCall("user.full_profile", session.getApiAuth());
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();
				if (jsonResponse != null) {
					// The ad flag is passed on whenever a body came back, even when the call
					// failed.
					showAd(jsonResponse.optString("show_ad", null));
				}
				// On success the "result" object seeds every form and, through
				// updateFormSelectedValues, fills the rows. On failure loadError is shown instead.
				if (success) {
					JSONObject data = jsonResponse.optJSONObject("result");
					updateFormSelectedValues(data);
				} else {
					//Load was not successful
					loadError();
				}
				
			}
		});
		
		remoteApi.call();
		
	}
	
	
	
	
	/**
	 * Non-cancelable, and its only button finishes the activity, because the screen has nothing to
	 * edit without the loaded profile.
	 */
	private void loadError() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message
		alertDialogBuilder
			.setTitle(this.getString(R.string.Error))
			.setMessage(this.getString(R.string.error_loading_profile))
			.setCancelable(false)
			.setNeutralButton(this.getString(R.string.GoBack),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					dialog.cancel();
					finish();
				}
			});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();			
	}
	
	/**
	 * The rows keep the edited values even though the server rejected them. Any later confirmed
	 * edit sends the full profile again.
	 */
	private void saveError() {
		AlertDialog alertDialog = new AlertDialog.Builder(mContext)
		.setTitle(R.string.Error)
		.setMessage(R.string.UnableToSaveProfile)
		.setCancelable(false)
		.setNeutralButton(this.getString(R.string.OK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		})
		.create();

		alertDialog.show();			

	}
	
	/**
	 * Every save sends all fields, not only the one that changed, taking keys from the list-based
	 * FormOptions.
	 */
	private void saveChanges() {
		showLoadingMessage(R.string.SavingProfile);
		
		final GPNicheApiCall remoteApi = new GPNicheApiCall("user.edit_profile", session.getApiAuth());
		remoteApi.setAuth(session.getApiAuth());
		
		remoteApi.setParam("seeking", seekingFormOptions.getSelectedKey());
		
		remoteApi.setParam("height", heightFormOptions.getSelectedKey());
		
		remoteApi.setParam("birth_date", ageFormOptions.getSelectedKey());
		
		// Location parameters are added only when getSelectedGeoObject returns an object.
		// Otherwise the request carries no location fields at all.
		if (locationFormOptions.getSelectedGeoObject() != null) {
			String country_code = locationFormOptions.getSelectedGeoObject().getCountryCode();
			remoteApi.setParam("country_code", country_code);
			
			// For "US" or "CA" the location id is sent as zip_code. For any other country, such as
			// "FR", the city name is sent as city_name instead.
			if (country_code.equals("US") || country_code.equals("CA")) {
				remoteApi.setParam("zip_code", locationFormOptions.getSelectedGeoObject().getLocationId());
			} else {
				remoteApi.setParam("city_name", locationFormOptions.getSelectedGeoObject().getCityName());
			}
			
		}
		
		// About-me sends the selected value, which is the typed text, because its key is the fixed
		// "TEXT" set when the profile loaded.
		remoteApi.setParam("about_me", aboutMeFormOptions.getSelectedValue());
		remoteApi.setParam("eye_color", eyeColorFormOptions.getSelectedKey());
		remoteApi.setParam("body_type", bodyTypeFormOptions.getSelectedKey());
		remoteApi.setParam("hair_color", hairColorFormOptions.getSelectedKey());
		remoteApi.setParam("race", raceFormOptions.getSelectedKey());
		remoteApi.setParam("religion", religionFormOptions.getSelectedKey());
		remoteApi.setParam("languages", languageFormOptions.getSelectedKey());
		remoteApi.setParam("marital_status", maritalStatusFormOptions.getSelectedKey());
		remoteApi.setParam("profession", professionFormOptions.getSelectedKey());
		remoteApi.setParam("income", incomeFormOptions.getSelectedKey());
		
		// When the seeking key differs from the session copy, the session is updated and
		// "show_flirt" is removed. This happens before the server answers, so it holds even if the
		// save later fails.
		if (!seekingFormOptions.getSelectedKey().equals(session.getString("seeking"))) {
			session.setValue("seeking", seekingFormOptions.getSelectedKey());
			session.removeKey("show_flirt");
		}

		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();
				// A successful save is silent, since the rows were already refreshed before the
				// request went out.
				if (!success) {
					//Save was not successful
					saveError();
				}
				
			}
		});
		
		remoteApi.call();
		
	}

}
