/*
 * Builds and submits a sign-up form: two-choice toggles for gender and seeking, an email field
 * prefilled from the application's main account, a read-only location field that opens a picker
 * dialog, a birth-date field driven by a date picker fragment, and a tappable terms link that
 * loads its text from the server. If a device position is known, a background task
 * reverse-geocodes it and fills the location before the user picks one. Pressing register sends
 * every field plus device identifiers in one "user.register" call. On success it logs in with the
 * returned md5 value; on failure it marks the matching fields and lists all server messages in a
 * dialog. selectedGeo is shared state written by both the picker callbacks and the geocoding task,
 * and read at submit time.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.bribevan.android.Constants;
import com.bribevan.android.MyApplication;
import com.bribevan.android.R;
import com.bribevan.android.fragments.DatePickerFragment;
import com.bribevan.android.util.AuthHelper;
import com.bribevan.android.util.FormOptions;
import com.bribevan.android.util.GCMHelper;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.GeoLocation;
import com.bribevan.android.util.GeoLocationObject;
import com.bribevan.android.util.Utils;
import com.iovation.mobile.android.DevicePrint;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {
  private Context mContext;

  private TextView labelGender;
  private TextView genderFemale;
  private TextView genderMale;
  /**
   * Starts as "WOMAN"; because toggleGender only repaints on a change, the
   * toggleGender(selectedGender) call in onCreate does nothing, so the first colors and label come
   * from the layout.
   */
  private String selectedGender = "WOMAN";

  private TextView labelSeeking;
  private TextView seekingFemale;
  private TextView seekingMale;
  /**
   * Starts as "MAN"; as with gender, the first toggleSeeking call in onCreate matches this value
   * and repaints nothing.
   */
  private String selectedSeeking = "MAN";

  private EditText inputEmail;
  private EditText inputPassword;
  private EditText locationEdit;
  private FormOptions locationFormOptions;
  /**
   * Null until the picker or the geocoding task sets it; while null, validateRegistration sends no
   * country_code, location_id or zip parameter.
   */
  private GeoLocationObject selectedGeo;
  private EditText inputBirthDate;
  private TextView termsText;

  private Button buttonRegister;

  /**
   * Bound to inputBirthDate; its getDate() value is what gets sent as birth_date.
   */
  private DatePickerFragment inputAge;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState, true);
    setContentView(R.layout.register);
    mContext = this;

    labelGender = findViewById(R.id.labelGender);
    genderFemale = findViewById(R.id.genderFemale);
    genderFemale.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleGender("WOMAN");
      }
    });

    genderMale = findViewById(R.id.genderMale);
    genderMale.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleGender("MAN");
      }
    });

    toggleGender(selectedGender);

    labelSeeking = findViewById(R.id.labelSeeking);
    seekingFemale = findViewById(R.id.seekingFemale);
    seekingFemale.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleSeeking("WOMAN");
      }
    });

    seekingMale = findViewById(R.id.seekingMale);
    seekingMale.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleSeeking("MAN");
      }
    });

    toggleSeeking(selectedSeeking);

    inputEmail = findViewById(R.id.inputEmail);
    inputPassword = findViewById(R.id.inputPassword);

    String possibleEmail = ((MyApplication) getApplication()).getMainEmailAccount();
    LatLng location = Utils.getLocation(this);

    // The field is only written when the account string is non-empty, so otherwise the layout's
    // hint stays visible.
    if (!possibleEmail.equals("")) {
      inputEmail.setText(possibleEmail);
    }

    locationFormOptions = new FormOptions(null);
    // The listener reads and writes locationEdit and selectedGeo, so the picker result reaches
    // submission only through these callbacks.
    locationFormOptions.setChangeListener(new FormOptions.FormOptionsListener() {
      @Override
      public void selectionsUpdated() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        selectedGeo = locationFormOptions.getSelectedGeoObject();

        // A pick clears the typed text and shows the place as a black hint instead, while
        // selectedGeo carries the actual value to submit.
        locationEdit.setError(null);
        locationEdit.setText(null);
        locationEdit.setHintTextColor(Color.BLACK);
        locationEdit.setHint(selectedGeo.getLocationString());
      }
      @Override
      public void selectionsCancelled() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Cancelling drops the selection, so no location parameters are sent unless the geocoding
        // task fills selectedGeo again.
        selectedGeo = null;

        locationEdit.setError(null);
        locationEdit.setText(null);
        locationEdit.setHintTextColor(Color.GRAY);
        locationEdit.setHint(R.string.ZipCodeHint);
      }
      // Picker errors are shown in a non-cancelable dialog that closes only through its single OK
      // button.
      public void selectionsError(String message) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        AlertDialog alertDialog = alertDialogBuilder
          .setTitle(mContext.getString(R.string.Error))
          .setMessage(message)
          .setCancelable(false)
          .setNeutralButton(mContext.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          })
          .create();

        alertDialog.show();
      }
    });
    // Preselects the country from the device locale with an empty location part, e.g. country "DE"
    // gives the key "DE:"; the geocoding task uses the same "country:locationId" form.
    locationFormOptions.setSelectedExact(Locale.getDefault().getCountry() + ":", "");

    locationEdit = findViewById(R.id.locationEdit);
    // TYPE_NULL keeps the keyboard from typing into the field, so it behaves as a button; gaining
    // focus forwards to performClick so moving focus into it also opens the picker.
    locationEdit.setInputType(InputType.TYPE_NULL);
    locationEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) { locationEdit.performClick(); }
      }
    });
    locationEdit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        locationFormOptions.buildDialog(mContext, FormOptions.FORMTYPE_LOCATION, mContext.getString(R.string.Location));
      }
    });
    locationEdit.setText(null);

    // Geocoding starts only when Utils.getLocation returns a position; the task's constructor
    // reads locationEdit's hint, so this must stay after locationEdit is set up.
    if (location != null) {
      new GetLocationTask(location.latitude, location.longitude).execute();
    }

    inputBirthDate = findViewById(R.id.inputBirthDate);
    termsText = findViewById(R.id.termsText);
    buttonRegister = findViewById(R.id.buttonRegister);

    // Ties the date picker to inputBirthDate and refreshes the field's text from the picker.
    inputAge = DatePickerFragment.newInstance(getSupportFragmentManager(), inputBirthDate);
    inputAge.updateEditText();

    inputPassword.setTypeface(Typeface.DEFAULT);
    inputPassword.setTransformationMethod(new PasswordTransformationMethod());

    SpannableString content = new SpannableString(getString(R.string.AgreeTerms));
    // The underline covers the whole string so the terms line reads as a link.
    content.setSpan(new UnderlineSpan(), 0, getString(R.string.AgreeTerms).length(), 0);
    termsText.setText(content);
    termsText.setClickable(true);
    termsText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The loading message is hidden at the start of the handler whatever the outcome, so a
        // failed call still clears it.
        showLoadingMessage();
        GPNicheApiCall api = new GPNicheApiCall("util.get_terms");
        api.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
          public void onResponse(boolean success, JSONObject jsonResponse) {
            hideLoadingMessage();

            Dialog dialog = new Dialog(mContext);

            ScrollView scrollView = new ScrollView(mContext);
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView termsFullText = new TextView(mContext);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Side margins of 10 pixels keep the terms text off the dialog edges.
            llp.setMargins(10, 0, 10, 0);
            termsFullText.setLayoutParams(llp);

            // A null response or one without a "result" string both fall back to the
            // NoConnectionError text, rendered as HTML.
            if (jsonResponse == null) {
              termsFullText.setText(Html.fromHtml(getString(R.string.NoConnectionError)));
            }
            else {
              termsFullText.setText(Html.fromHtml(jsonResponse.optString("result", getString(R.string.NoConnectionError))));
            }

            scrollView.addView(termsFullText);

            // The window attributes are copied and widened to full width and height, then applied
            // after show() so they take effect on the shown window.
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;

            dialog.setContentView(scrollView);
            dialog.setTitle(mContext.getString(R.string.TermsAndConditions));
            dialog.setCancelable(true);
            dialog.show();
            dialog.getWindow().setAttributes(lp);
          }
        });
        api.call();
      }
    });

    // Each tap submits straight away; no local checks run before the server call.
    buttonRegister.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        validateRegistration();
      }
    });
  }

  public void onResume() {
    super.onResume();
    // Lets the picker's autocomplete adapter resume whenever the screen comes back to the front.
    if (locationFormOptions != null) {
      locationFormOptions.locationAutocompleteAdapterOnResume();
    }
  }

  /**
   * Repaints only when the value changes; for example toggleGender("MAN") while "WOMAN" is set
   * highlights the male option, labels it Male and stores "MAN". A value other than the two known
   * ones would be stored without any repaint.
   */
  private void toggleGender(String gender) {
    if (!gender.equals(selectedGender)) {
      if (gender.equals("WOMAN")) {
        genderFemale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_selected));
        genderFemale.setTextColor(getResources().getColor(R.color.reg_toggle_text_selected));
        genderMale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_unselected));
        genderMale.setTextColor(getResources().getColor(R.color.reg_toggle_text_unselected));
        labelGender.setText(getString(R.string.Female));
      } else if (gender.equals("MAN")) {
        genderFemale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_unselected));
        genderFemale.setTextColor(getResources().getColor(R.color.reg_toggle_text_unselected));
        genderMale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_selected));
        genderMale.setTextColor(getResources().getColor(R.color.reg_toggle_text_selected));
        labelGender.setText(getString(R.string.Male));
      }

      selectedGender = gender;
    }
  }

  /**
   * Mirrors toggleGender for the sought gender, using its own two options and label.
   */
  private void toggleSeeking(String seeking) {
    if (!seeking.equals(selectedSeeking)) {
      if (seeking.equals("WOMAN")) {
        seekingFemale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_selected));
        seekingFemale.setTextColor(getResources().getColor(R.color.reg_toggle_text_selected));
        seekingMale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_unselected));
        seekingMale.setTextColor(getResources().getColor(R.color.reg_toggle_text_unselected));
        labelSeeking.setText(getString(R.string.Female));
      } else if (seeking.equals("MAN")) {
        seekingFemale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_unselected));
        seekingFemale.setTextColor(getResources().getColor(R.color.reg_toggle_text_unselected));
        seekingMale.setBackgroundColor(getResources().getColor(R.color.reg_toggle_bg_selected));
        seekingMale.setTextColor(getResources().getColor(R.color.reg_toggle_text_selected));
        labelSeeking.setText(getString(R.string.Male));
      }

      selectedSeeking = seeking;
    }
  }

  /**
   * Clears every field error first so stale marks from an earlier attempt vanish, then sends the
   * form as it stands; all checking is left to the server's reply.
   */
  private void validateRegistration() {
    labelGender.setError(null);
    labelSeeking.setError(null);

    inputEmail.setError(null);
    inputPassword.setError(null);

    locationEdit.setError(null);

    inputBirthDate.setError(null);

    termsText.setError(null);

    showLoadingMessage(R.string.Registering);
    GPNicheApiCall api = new GPNicheApiCall("user.register");

    api.setParam("gender", selectedGender);
    api.setParam("seeking", selectedSeeking);

    api.setParam("email", inputEmail.getText().toString());
    api.setParam("password", inputPassword.getText().toString());

    if (selectedGeo != null) {
      api.setParam("country_code", selectedGeo.getCountryCode());
      api.setParam("location_id", selectedGeo.getLocationId());
      // For US and CA the location id doubles as the zip; elsewhere the city name is sent, e.g.
      // country "CA" with a location id sends that id as zip.
      if (selectedGeo.getCountryCode().equals("US") || selectedGeo.getCountryCode().equals("CA")) {
        api.setParam("zip", selectedGeo.getLocationId());
      } else {
        api.setParam("zip", selectedGeo.getCityName());
      }
    }

    api.setParam("birth_date", inputAge.getDate().toString());

    api.setParam("type", "google");

    // Three device identifiers go with the request: the messaging registration id, the platform
    // ANDROID_ID and the device print string from ioBegin.
    api.setParam("device_id", GCMHelper.getId(this));

    api.setParam("udid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

    api.setParam("io_bb", DevicePrint.ioBegin(getApplicationContext()));

    api.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
      public void onResponse(boolean success, JSONObject jsonResponse) {
        hideLoadingMessage();
        if (success) {
          showLoadingMessage(R.string.LoggingIn);
          // On success the md5 value inside the "result" object is used to log in straight away,
          // with a second loading message covering the login call.
          AuthHelper.loginMd5(RegisterActivity.this, jsonResponse.optJSONObject("result").optString("md5"), new AuthHelper.LoginListener() {
            public void onLogin(boolean success, JSONObject jsonResponse) {
              hideLoadingMessage();
              // A successful login clears the back stack, shows the thanks screen and closes this
              // one; a failed login sends the user to the default activity with CLEAR_TOP instead.
              if (success) {
                clearStack();
                showRegisterThanks();
                finish();
              } else {
                Intent i = new Intent(getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
              }
            }
          });
        } else {
          // The generic message is used only when the response has no "errors" object; otherwise
          // it is replaced by the list of server messages.
          String errorMessage = getString(R.string.UnableToRegister);

          StringBuilder errors = new StringBuilder();
          if (jsonResponse != null && jsonResponse.has("errors") && jsonResponse.optJSONObject("errors") != null) {
            Iterator i = jsonResponse.optJSONObject("errors").keys();
            while (i.hasNext()) {
              String key = i.next().toString();
              String value = jsonResponse.optJSONObject("errors").optString(key);

              // Keys are lowercased before matching; gender, seeking and terms get an empty error
              // so only the error mark shows, while the other fields show the server text.
              if (key.toLowerCase().equals("gender")) {
                labelGender.setError("");
              } else if (key.toLowerCase().equals("seeking")) {
                labelSeeking.setError("");
              } else if (key.toLowerCase().equals("location_id")) {
                locationEdit.setError(value);
              } else if (key.toLowerCase().equals("birth_date")) {
                inputBirthDate.setError(value);
              } else if (key.toLowerCase().equals("email")) {
                inputEmail.setError(value);
              } else if (key.toLowerCase().equals("password")) {
                inputPassword.setError(value);
              } else if (key.toLowerCase().equals("terms")) {
                termsText.setError("");
              }

              // Every value is listed, including keys that match no field; e.g. {"email":"taken"}
              // marks inputEmail with "taken" and adds " - taken\n".
              errors.append(" - " + value + "\n");
            }
            errorMessage = errors.toString();
          }

          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
          AlertDialog alertDialog = alertDialogBuilder
            .setTitle(getString(R.string.Error))
            .setMessage(errorMessage)
            .setCancelable(false)
            .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            })
            .create();

          alertDialog.show();
        }
      }
    });

    api.call();
  }

  /**
   * Turns a latitude and longitude into a location off the UI thread and then fills the location
   * field and the picker's selection with it.
   */
  private class GetLocationTask extends AsyncTask<Void, Void, GeoLocationObject> {
    private double latitude;
    private double longitude;

    /**
     * Holds the field's hint from before the lookup so onPostExecute can put it back after the
     * loading text.
     */
    private String hintText = null;

    public GetLocationTask(double lat, double lng) {
      latitude = lat;
      longitude = lng;

      // Runs on the calling thread when the task is created, so the hint swap happens before the
      // background query starts.
      hintText = locationEdit.getHint().toString();
      locationEdit.setHint(getString(R.string.LoadingMessage));
    }

    protected GeoLocationObject doInBackground(Void... args) {
      GeoLocation gl = new GeoLocation(mContext);
      gl.setLatitudeLongitude(latitude, longitude);
      // Only the first match is used, and only when query() reports success; otherwise null
      // reaches onPostExecute.
      return (gl.query() ? gl.getFirstResult() : null);
    }

    protected void onPostExecute(GeoLocationObject geo) {
      locationEdit.setHint(hintText);
      // A null result clears the text but leaves selectedGeo as it was, so an earlier pick is
      // kept.
      if (geo != null) {
        selectedGeo = geo;
        // The picker key is country and location id joined by a colon, e.g. "US" and "10001" give
        // "US:10001"; unlike a manual pick, the place is written as text rather than as a hint.
        locationFormOptions.setSelectedExact(geo.getCountryCode() + ":" + geo.getLocationId(), geo.getLocationString());
        locationEdit.setText(geo.getLocationString());
      } else {
        locationEdit.setText(null);
      }
    }
  }
}
