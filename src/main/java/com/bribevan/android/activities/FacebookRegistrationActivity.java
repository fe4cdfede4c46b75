/*
 * Completes sign-up for a user who arrives with Facebook profile data and a prior server check
 * result, both passed as JSON strings in the intent extras. onCreate prefills a form from them:
 * the display name, the gender radio buttons, the seeking checkboxes, and two FormOptions pickers
 * for location (key "COUNTRY:ID") and birth date (key yyyy-MM-dd). validateGender and
 * validateSeeking turn the widgets into the shared gender and seeking strings, and
 * validateRegistration sends those strings, the picker keys and the Facebook ids in a
 * user.register call. A successful registration logs in with the returned md5 and opens the next
 * screen; a failure marks the fields the server names and lists its messages in a dialog. If
 * either extra can't be parsed, the Facebook session is cleared and the activity closes once the
 * error dialog is dismissed.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.facebook.Session;
import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.util.AuthHelper;
import com.bribevan.android.util.FormOptions;
import com.bribevan.android.util.GCMHelper;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRegistrationActivity extends BaseActivity {
	/**
	 * Server check result from the "check_result" extra; its username, country_code, location_id
	 * and location_string prefill the form. It stays null if parsing fails, which sends onCreate
	 * into its error branch.
	 */
	private JSONObject checkResult = null;
	/**
	 * Facebook profile from the "fb_info" extra. It supplies birthday, gender, interested_in, and
	 * the email and id sent on registration. If the first parse throws, this is never assigned and
	 * stays null too.
	 */
	private JSONObject fbInfo = null;
	private FormOptions birthDateFormOptions;
	private FormOptions locationFormOptions;
	private TextView labelGender;
	private TextView labelSeeking;
	private RadioGroup inputGender;
	private RadioButton inputGenderMale;
	private RadioButton inputGenderFemale;
	private CheckBox inputSeekingMen;
	private CheckBox inputSeekingWomen;
	private EditText inputDisplayName;
	private EditText locationEdit;
	private EditText inputBirthDate;
	private Button buttonRegister;
	/**
	 * "MAN", "WOMAN" or empty, set only by validateGender.
	 */
	private String gender = "";
	/**
	 * Comma-joined "MAN"/"WOMAN" list, or empty, set only by validateSeeking.
	 */
	private String seeking = "";
	/**
	 * Set when the server reports an email error, so that dismissing the error dialog goes to
	 * LoginActivity instead of leaving the user on the form.
	 */
	private boolean emailError = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.facebook_register);

		try {
			checkResult = new JSONObject(getIntent().getStringExtra("check_result"));
			fbInfo = new JSONObject(getIntent().getStringExtra("fb_info"));
		} catch (JSONException e) {
		}
		if (checkResult != null && fbInfo != null) {
			// Parse birthday
			String birthDateString = fbInfo.optString("birthday");
			// If the parse below fails, the raw Facebook string becomes the birth-date key and
			// userAge stays 0.
			String birthDateMysql = birthDateString;
			int userAge = 0;
			if (birthDateString != null) {
				try {
					// Facebook gives the birthday as MM/dd/yyyy. For example, "03/15/1990" becomes
					// the key "1990-03-15" and, in an English locale, the label "March 15, 1990".
					Date birthDate = (new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH)).parse(birthDateString);
					userAge = Utils.calculateAge(birthDate);
					birthDateMysql = (new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())).format(birthDate);
					birthDateString = (new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())).format(birthDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Initialize input objects
			labelGender = findViewById(R.id.labelGender);
			labelSeeking = findViewById(R.id.labelSeeking);
			inputGender = findViewById(R.id.inputGender);
			inputGenderMale = findViewById(R.id.inputGenderMale);
			inputGenderFemale = findViewById(R.id.inputGenderFemale);
			inputSeekingMen = findViewById(R.id.inputSeekingMen);
			inputSeekingWomen = findViewById(R.id.inputSeekingWomen);
			inputDisplayName = findViewById(R.id.inputDisplayName);
			// Location stuff
			locationFormOptions = new FormOptions(null);
			locationFormOptions.setChangeListener(new com.bribevan.android.util.FormOptions.FormOptionsListener() {

				@Override
				public void selectionsUpdated() {
					// After a pick, the text is cleared and the chosen location is shown as a
					// black hint. The initial text set on locationEdit gives way to this hint
					// form.
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					locationEdit.setError(null);
					locationEdit.setText(null);
					locationEdit.setHintTextColor(Color.BLACK);
					locationEdit.setHint(locationFormOptions.getSelectedGeoObject().getLocationString());
				}

				@Override
				public void selectionsCancelled() {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					locationEdit.setError(null);
					locationEdit.setText(null);
					// On cancel, the grey default hint returns. The previously selected key is not
					// touched here.
					locationEdit.setHintTextColor(Color.GRAY);
					locationEdit.setHint(R.string.ZipCodeHint);
				}

				@Override
				public void selectionsError(String message) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FacebookRegistrationActivity.this);
					AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error))
							.setMessage(message)
							.setCancelable(false)
							.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).create();
					alertDialog.show();
				}
			});
			// Seeds the location picker with a key of the form "COUNTRY:LOCATION_ID". The country
			// falls back to the device locale's country, and the id falls back to an empty string,
			// giving e.g. "US:". validateRegistration splits this key on the colon.
			locationFormOptions.setSelectedExact(checkResult.optString("country_code", Locale.getDefault().getCountry()) + ":" + checkResult.optString("location_id", ""), checkResult.optString("location_string", "Unknown"));
			locationEdit = findViewById(R.id.locationEdit);
			// With TYPE_NULL the field gets no typed input, so the only way to change it is
			// through the picker dialog opened below.
			locationEdit.setInputType(InputType.TYPE_NULL);
			locationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// Focusing the field, for example by moving focus from the previous field,
						// opens the picker at once instead of waiting for a second tap.
						locationEdit.performClick();
					}
				}
			});
			locationEdit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					locationFormOptions.buildDialog(FacebookRegistrationActivity.this, 3, getString(R.string.Location));
				}
			});
			locationEdit.setText(locationFormOptions.getSelectedValue());
			// Birth date stuff
			birthDateFormOptions = new FormOptions(null);
			birthDateFormOptions.setChangeListener(new com.bribevan.android.util.FormOptions.FormOptionsListener() {

				@Override
				public void selectionsUpdated() {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					inputBirthDate.setError(null);
					inputBirthDate.setText(null);
					inputBirthDate.setHintTextColor(Color.BLACK);
					String dobString = birthDateFormOptions.getSelectedValue();
					try {
						// The selected key is expected as yyyy-MM-dd. It is reformatted and
						// followed by the selected value in parentheses. If parsing fails, the
						// hint shows the selected value alone.
						Date dob = (new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)).parse(birthDateFormOptions.getSelectedKey());
						dobString = (new SimpleDateFormat("MMMM dd, yyyy", Locale.getDefault())).format(dob) + " (" + birthDateFormOptions.getSelectedValue() + ")";
					} catch (ParseException e) {
					}
					inputBirthDate.setHint(dobString);
				}

				@Override
				public void selectionsCancelled() {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					inputBirthDate.setError(null);
					inputBirthDate.setText(null);
					inputBirthDate.setHintTextColor(Color.GRAY);
					inputBirthDate.setHint(R.string.BirthdateHint);
				}

				@Override
				public void selectionsError(String message) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FacebookRegistrationActivity.this);
					AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error))
							.setMessage(message)
							.setCancelable(false)
							.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}).create();
					alertDialog.show();
				}
			});
			// The initial value is the long date plus the age in parentheses, e.g. "March 15, 1990
			// (N)" where N is the result of Utils.calculateAge.
			birthDateFormOptions.setSelectedExact(birthDateMysql, birthDateString + " (" + userAge + ")");
			inputBirthDate = findViewById(R.id.inputBirthDate);
			inputBirthDate.setInputType(InputType.TYPE_NULL);
			inputBirthDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						inputBirthDate.performClick();
					}
				}
			});
			inputBirthDate.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					birthDateFormOptions.buildDialog(FacebookRegistrationActivity.this, 4, getString(R.string.BirthDate));
				}
			});
			inputBirthDate.setText(birthDateFormOptions.getSelectedValue());
			// Populate form fields with existing values
			inputDisplayName.setText(checkResult.optString("username"));
			// The comparison is case-insensitive, so "Male" and "male" both match. Any other value
			// leaves both buttons unchecked.
			if (fbInfo.optString("gender") != null) {
				boolean genderChanged = false;
				if (fbInfo.optString("gender").toLowerCase().equals("male")) {
					inputGenderMale.setChecked(true);
					genderChanged = true;
				} else if (fbInfo.optString("gender").toLowerCase().equals("female")) {
					inputGenderFemale.setChecked(true);
					genderChanged = true;
				}
				if (genderChanged) {
					// The OnCheckedChangeListener is attached only further down, so the prefilled
					// choice must be copied into gender explicitly here. Without this call, gender
					// would stay empty unless the user touched the radio group.
					validateGender();
				}
			}
			if (fbInfo.optJSONArray("interested_in") != null) {
				boolean seekingChanged = false;
				JSONArray seekingValues = fbInfo.optJSONArray("interested_in");
				if (seekingValues != null && seekingValues.length() > 0) {
					for (int i = 0; i < seekingValues.length(); i++) {
						// A single array can check both boxes, e.g. ["male","female"].
						if (seekingValues.optString(i).toLowerCase().equals("male")) {
							inputSeekingMen.setChecked(true);
							seekingChanged = true;
						} else if (seekingValues.optString(i).toLowerCase().equals("female")) {
							inputSeekingWomen.setChecked(true);
							seekingChanged = true;
						}
					}
				}
				if (seekingChanged) {
					// setChecked does not fire the checkboxes' click listeners, so seeking is
					// computed directly from the prefilled state.
					validateSeeking();
				}
			}
			// Bind events to form inputs
			buttonRegister = findViewById(R.id.buttonRegister);
			buttonRegister.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					validateRegistration();
				}
			});
			inputGender.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				public void onCheckedChanged(RadioGroup group, int checkedId) {
					validateGender();
				}
			});
			// Click listeners fire only on user taps, so each tap recomputes seeking from both
			// boxes.
			inputSeekingMen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					validateSeeking();
				}
			});
			inputSeekingWomen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					validateSeeking();
				}
			});
		} else {
			// Reached when either JSON extra failed to parse. The Facebook token is cleared before
			// the dialog, and the activity finishes once OK is pressed.
			Session.getActiveSession().closeAndClearTokenInformation();
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FacebookRegistrationActivity.this);
			AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error))
					.setMessage(getString(R.string.UnableToLogin))
					.setCancelable(false)
					.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							FacebookRegistrationActivity.this.finish();
						}
					}).create();
			alertDialog.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// locationFormOptions is null when onCreate took the error branch, so the adapter call is
		// skipped in that case.
		if (locationFormOptions != null) {
			locationFormOptions.locationAutocompleteAdapterOnResume();
		}
	}

	/**
	 * Reads the checked radio id into gender and returns false when neither button is checked. In
	 * that case the label gets an empty error, which marks it without a message. The field is
	 * reset first so that a stale value never survives.
	 */
	private boolean validateGender() {
		boolean retval = true;
		gender = "";
		labelGender.setError(null);
		switch (inputGender.getCheckedRadioButtonId()) {
			case R.id.inputGenderMale:
				gender = "MAN";
			break;
			case R.id.inputGenderFemale:
				gender = "WOMAN";
			break;
			default:
				labelGender.setError("");
				retval = false;
			break;
		}
		return retval;
	}

	/**
	 * Builds seeking from the two checkboxes in a fixed order: men only gives "MAN", and both give
	 * "MAN,WOMAN". When neither box is checked, the label is flagged, seeking is left empty and
	 * the method returns false.
	 */
	private boolean validateSeeking() {
		boolean retval = true;
		seeking = "";
		labelSeeking.setError(null);
		if (!inputSeekingMen.isChecked() && !inputSeekingWomen.isChecked()) {
			labelSeeking.setError("");
			retval = false;
		} else {
			ArrayList<String> seekingList = new ArrayList<String>();
			if (inputSeekingMen.isChecked()) {
				seekingList.add("MAN");
			}
			if (inputSeekingWomen.isChecked()) {
				seekingList.add("WOMAN");
			}
			StringBuilder sb = new StringBuilder();
			for (String s : seekingList) {
				sb.append(s);
				sb.append(",");
			}
			// Removes the trailing comma. The else branch guarantees at least one entry, so the
			// builder is never empty here.
			sb.deleteCharAt(sb.length() - 1);
			seeking = sb.toString();
		}
		return retval;
	}

	private void validateRegistration() {
		// Clears every error mark from the previous attempt, so that only the errors in this
		// response are shown.
		labelGender.setError(null);
		labelSeeking.setError(null);
		inputDisplayName.setError(null);
		locationEdit.setError(null);
		inputBirthDate.setError(null);
		// No local validation runs before the request. gender and seeking hold whatever the last
		// validateGender/validateSeeking call left, and they stay empty if neither ever ran, so the
		// server's "errors" object is the only check.
		showLoadingMessage(R.string.Registering);
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.register");
		remoteApi.setParam("gender", gender);
		remoteApi.setParam("seeking", seeking);
		remoteApi.setParam("email", fbInfo.optString("email"));
		remoteApi.setParam("fuid", fbInfo.optString("id"));
		remoteApi.setParam("username", inputDisplayName.getText().toString());
		// Selected location key has the form "COUNTRY:LOCATION_ID"
		String[] locationKeyParts = locationFormOptions.getSelectedKey().split(":", -1);
		String countryCode = locationKeyParts[0].toUpperCase();
		String locationId = locationKeyParts[1];
		String locationString = locationFormOptions.getSelectedValue();
		remoteApi.setParam("country_code", countryCode);
		remoteApi.setParam("location_id", locationId);
		// For US and CA the location id doubles as the zip. For example, "us:10001" sends
		// country_code "US" and zip "10001". Any other country sends the displayed location string
		// as zip.
		if (countryCode.equals("US") || countryCode.equals("CA")) {
			remoteApi.setParam("zip", locationId);
		} else {
			remoteApi.setParam("zip", locationString);
		}
		// The birth-date key is the yyyy-MM-dd date from onCreate or from a later pick.
		remoteApi.setParam("birth_date", birthDateFormOptions.getSelectedKey());
		remoteApi.setParam("type", "google");
		remoteApi.setParam("device_id", GCMHelper.getId(FacebookRegistrationActivity.this));
		remoteApi.setParam("udid", Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {

			public void onResponse(boolean success, JSONObject jsonResponse) {
				// Hides the "Registering" message in both outcomes before the next step.
				hideLoadingMessage();
				if (success) {
					showLoadingMessage(R.string.LoggingIn);
					// Registration success is followed by a login that uses the md5 from the
					// response's result object.
					AuthHelper.loginMd5(FacebookRegistrationActivity.this, jsonResponse.optJSONObject("result").optString("md5"), new AuthHelper.LoginListener() {

						@Override
						public void onLogin(boolean success, JSONObject jsonResponse) {
							hideLoadingMessage();
							if (success) {
								// Go to photo upload page
								Intent i = new Intent(getApplicationContext(), FacebookUploadPhotosActivity.class);
								// FLAG_ACTIVITY_CLEAR_TOP together with finish() removes this form
								// from the back stack, so Back does not return to it.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							} else {
								// Go to default landing page
								Intent i = new Intent(getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(i);
								finish();
							}
						}
					});
				} else {
					// The generic message is replaced only when the response carries an errors
					// object. Each entry then adds one " - message" line, and its key decides
					// which field is marked.
					String errorMessage = getString(R.string.UnableToRegister);
					StringBuilder errors = new StringBuilder();
					if (jsonResponse != null) {
						if (jsonResponse.has("errors")) {
							if (jsonResponse.optJSONObject("errors") != null) {
								for (Iterator<?> i = jsonResponse.optJSONObject("errors").keys(); i.hasNext();) {
									String key = i.next().toString();
									String value = jsonResponse.optJSONObject("errors").optString(key);
									if (key.toLowerCase().equals("gender")) {
										// Gender and seeking get an empty error mark, as in the
										// validators, and their messages appear only in the
										// dialog.
										labelGender.setError("");
									} else if (key.toLowerCase().equals("seeking")) {
										labelSeeking.setError("");
									} else if (key.toLowerCase().equals("location_id")) {
										locationEdit.setError(value);
									} else if (key.toLowerCase().equals("birth_date")) {
										inputBirthDate.setError(value);
									} else if (key.toLowerCase().equals("username")) {
										inputDisplayName.setError(value);
									} else if (key.toLowerCase().equals("email")) {
										emailError = true;
									}
									errors.append(" - " + value + "\n");
								}
								errorMessage = errors.toString();
							}
						}
					}
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FacebookRegistrationActivity.this);
					AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error))
							.setMessage(errorMessage)
							.setCancelable(false)
							.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// Because of an email conflict, the Facebook session is
									// cleared and the user is sent to the email login screen with
									// the Facebook email prefilled.
									if (emailError) {
										Session.getActiveSession().closeAndClearTokenInformation();
										Intent i = new Intent(getApplicationContext(), LoginActivity.class);
										i.putExtra("email", fbInfo.optString("email"));
										startActivity(i);
										finish();
									}
								}
							}).create();
					alertDialog.show();
				}
			}
		});
		// The request is issued only after the response handler is attached.
		remoteApi.call();
	}
}
