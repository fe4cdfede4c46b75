/*
 * Lets the user edit search filters (own gender, sought genders, age range, online-only and
 * location) and saves them to the session as a JSON object. onCreate starts GetLocationTask, and
 * its result fills the form through updateDisplayedValues. processForm rebuilds searchParams from
 * the widgets and stores it. Both submit buttons run processForm and then close the screen, and a
 * location chosen in the dialog runs it followed by a redisplay. searchParams and lastLocationObj
 * are shared by these steps, so the order in which they are written decides what the form shows.
 */
package com.bribevan.android.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.util.FormOptions;
import com.bribevan.android.util.GeoLocation;
import com.bribevan.android.util.GeoLocationObject;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchFormActivity extends MenuActivity
{
	private Context mContext;
	private RadioGroup searchFormGender;
	private CheckBox  searchFormSeekingWomen;
	private CheckBox  searchFormSeekingMen;
	private CheckBox  searchFormOnlineOnly;
	private Spinner searchFormStartAge;
	private Spinner searchFormEndAge;
	private Button searchFormSubmit;
	private EditText usernameSearchText;
	private Button usernameSearchFormSubmit;
	private ArrayList<String> ageList;
	
	// Search Params should come from session.getSearchParams()
	private JSONObject searchParams = null;
	
	private View locationContainer;
	private TextView locationEdit;
	private FormOptions locationFormOptions;
	
	/**
	 * Most recently resolved location, set by the background task and by processForm. When it is
	 * non-null, updateDisplayedValues pushes it into locationFormOptions.
	 */
	GeoLocationObject lastLocationObj = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

		// When the page is blocked, no layout is set and no field is bound, which is why onResume
		// checks locationFormOptions for null.
		if (!isPageBlocked(true, false))
		{
			setContentView(R.layout.search_form);
			
			mContext = this;
			
			searchParams = session.getSearchParams();
			
			searchFormGender = findViewById(R.id.searchFormGender);
			searchFormSeekingWomen = findViewById(R.id.searchFormSeekingWomen);
			searchFormSeekingMen = findViewById(R.id.searchFormSeekingMen);
			searchFormStartAge = findViewById(R.id.searchFormStartAge);
			searchFormEndAge = findViewById(R.id.searchFormEndAge);
			searchFormOnlineOnly = findViewById(R.id.searchFormOnlineOnly);
			searchFormSubmit = findViewById(R.id.searchFormSubmit);
			
			locationContainer = findViewById(R.id.locationContainer);
			locationContainer.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					locationFormOptions.buildDialog(mContext, FormOptions.FORMTYPE_LOCATION, mContext.getString(R.string.Location));
				}
			});
			locationEdit = findViewById(R.id.locationEdit);
			locationFormOptions = new FormOptions(null);
			locationFormOptions.setChangeListener(formListener);
			
			usernameSearchText = findViewById(R.id.usernameSearchText);

			titleBar.setTitle(getString(R.string.menu_item_search));
			titleBar.setBackButtonClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					finish();
				}
			});
			titleBar.hideMenuButton();
			titleBar.showBackButton();
			
			searchFormSubmit.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					processForm();
					finish();
				}
			});
			
			usernameSearchFormSubmit = findViewById(R.id.usernameSearchFormSubmit);
			usernameSearchFormSubmit.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					processForm();
					finish();
				}
			});
			
			showAd();
			
			new GetLocationTask().execute();
		}
    }

    @Override
	public void onResume()
	{
		super.onResume();
		if (locationFormOptions != null)
		{
			locationFormOptions.locationAutocompleteAdapterOnResume();
		}
		
	}
	
	private class GetLocationTask extends AsyncTask<Void, Void, GeoLocationObject>
	{
		/**
		 * The constructor runs on the thread that creates the task, here the UI thread in
		 * onCreate, so the loading message shows before the background work starts.
		 */
		public GetLocationTask()
		{
			showLoadingMessage();
		}
		
		@Override
		protected GeoLocationObject doInBackground(Void... args) 
		{
			// Three sources are tried in turn, each only after the one before it threw. These are
			// the intent's location extra, then the saved search params, then a GeoLocation query
			// on the session's location_id. A missing extra or a null searchParams also throws and
			// moves on. If the query fails too, the task returns null.
			GeoLocationObject geo = null;
			try
			{
				geo = new GeoLocationObject(new JSONObject(getIntent().getStringExtra("location")));
			}
			catch(Exception e)
			{
				try
				{
					geo = new GeoLocationObject(new JSONObject(searchParams.getString("location")));
				}
				catch(Exception e2)
				{
					e2.printStackTrace();
					
					GeoLocation gl=new GeoLocation(mContext, session.getString("location_id"));
					if (gl.query())
					{
						geo = gl.getFirstResult();
					}
				}
			}
			
			return geo;
		}

		protected void onPostExecute(GeoLocationObject geo)
		{
			// Each location geoObject has a location string, a location id
			// and a country code.
			
			lastLocationObj = geo;
			hideLoadingMessage();
			updateDisplayedValues();
		}
	}
    
    private void updateDisplayedValues()
    {
    	if (lastLocationObj != null)
    	{
        	// The key joins country code and location id with a colon, so code GB and id 42 give
        	// GB:42.
        	locationFormOptions.setSelectedExact(lastLocationObj.getCountryCode() + ":" + lastLocationObj.getLocationId(), lastLocationObj.getLocationString());
    	}
    	
    	locationEdit.setText(locationFormOptions.getSelectedValue());
    	
    	String lastGender;
		try {lastGender = searchParams.getString("gender");}
		catch(Exception e) {lastGender = session.getString("gender");}
		if (lastGender.equals("MAN"))
		{
			searchFormGender.check(R.id.searchFormGenderMale);
		}
		else if (lastGender.equals("WOMAN"))
    	{
    		searchFormGender.check(R.id.searchFormGenderFemale);
    	}
		
		String lastSeeking;
		try {lastSeeking = searchParams.getString("seeking");}
		catch(Exception e) {lastSeeking = session.getString("seeking");}
		// Values are split on commas and trimmed, so "MAN, WOMAN" checks both boxes. Boxes are
		// only ever set to checked here, never cleared.
		String[] seekingValues = lastSeeking.split(",");
		for (int i = 0; i < seekingValues.length; i++)
		{
			if (seekingValues[i].trim().equals("MAN"))
			{
				searchFormSeekingMen.setChecked(true);
			}
			else if (seekingValues[i].trim().equals("WOMAN"))
			{
				searchFormSeekingWomen.setChecked(true);
			}
		}
		
		String lastStartAge = null;
		String lastEndAge = null;
		// Both ages share one try, so a missing start_age means end_age is never read. Both
		// spinners then keep their default ends.
		try
		{
			lastStartAge = searchParams.getString("start_age");
			lastEndAge = searchParams.getString("end_age");
		}
		catch(Exception e) {}
		ageList = new ArrayList<String>();
		for (Integer i = Constants.API_MIN_AGE; i <= Constants.API_MAX_AGE; i++)
		{
			ageList.add(i.toString());
		}
		Integer defaultStartAgeIndex = 0;
		// The defaults span the whole range. A saved age matches only by exact string: a start_age
		// equal to API_MIN_AGE + 7 selects index 7, and any value outside the range keeps the
		// default.
		Integer defaultEndAgeIndex = ageList.size() - 1;
		for (int i = 0; i < ageList.size(); i++)
		{
			if (lastStartAge != null && ageList.get(i).equals(lastStartAge))
			{
				defaultStartAgeIndex = i;
			}
			
			if (lastEndAge != null && ageList.get(i).equals(lastEndAge))
			{
				defaultEndAgeIndex = i;
			}
		}
		// The adapter is rebuilt on each call, which resets both spinners to the saved ages.
		ArrayAdapter<String> ageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ageList);
		ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		searchFormStartAge.setAdapter(ageAdapter);
		searchFormStartAge.setSelection(defaultStartAgeIndex);
		searchFormEndAge.setAdapter(ageAdapter);
		searchFormEndAge.setSelection(defaultEndAgeIndex);
		
		String lastOnlineOnly = "0";
		try{lastOnlineOnly = searchParams.getString("online");}
		catch(Exception e) {}
		// Only the string 1 checks the box. The default 0, a missing key or any other value leaves
		// the box unchanged.
		if (lastOnlineOnly != null && lastOnlineOnly.equals("1"))
		{
			searchFormOnlineOnly.setChecked(true);
		}
    }
    
    private FormOptions.FormOptionsListener formListener = new FormOptions.FormOptionsListener()
	{
		@Override
		public void selectionsUpdated()
		{
			// processForm must run first. It copies the chosen location into lastLocationObj and
			// the current widget values into searchParams, which the redisplay then reads back, so
			// the spinner picks survive the adapter rebuild. It also saves them to the session
			// before any submit.
			processForm();
			updateDisplayedValues();
		}

		@Override
		public void selectionsCancelled() {}

		@Override
		public void selectionsError(String message) {}
	};
	
    private void processForm()
    {
    	// A fresh object replaces the old one, so a filter not set below is absent from the saved
    	// params rather than carried over. This covers no gender chosen, online unchecked and no
    	// location.
    	searchParams = new JSONObject();
    	
    	if (usernameSearchText.getText().toString().length() > 0)
    	{
    		session.setUsernameSearch(usernameSearchText.getText().toString());
    	}
    	
    	switch (searchFormGender.getCheckedRadioButtonId())
    	{
    		case R.id.searchFormGenderMale:
    			try {searchParams.put("gender", "MAN");}
    			catch (JSONException e) {e.printStackTrace();}
    			break;
    			
    		case R.id.searchFormGenderFemale:
    			try {searchParams.put("gender", "WOMAN");}
    			catch (JSONException e) {e.printStackTrace();}
    			break;
    	}
    	
    	// Collect seeking genders
    	ArrayList<String> seekingList = new ArrayList<String>();
    	StringBuilder sb = new StringBuilder();
    	if (searchFormSeekingMen.isChecked())
    	{
    		seekingList.add("MAN");
    	}
    	if (searchFormSeekingWomen.isChecked())
    	{
    		seekingList.add("WOMAN");
    	}
    	// Joins the chosen genders with commas and no spaces. Both boxes give MAN,WOMAN, one gives
    	// that value alone and none gives an empty string.
    	for (int i = 0; i < seekingList.size(); i++)
    	{
    		sb.append(seekingList.get(i));
    		if (i + 1 < seekingList.size())
    		{
    			sb.append(",");
    		}
    	}
    	try {searchParams.put("seeking", sb.toString());}
		catch (JSONException e) {e.printStackTrace();}
    	
    	// A location picked in the dialog wins and also becomes lastLocationObj. Otherwise the
    	// last resolved location is used, and with neither the key is left out.
    	if (locationFormOptions.getSelectedGeoObject() != null)
    	{
    		try 
    		{
    			searchParams.put("location", locationFormOptions.getSelectedGeoObject().toJSONString());
    			lastLocationObj = locationFormOptions.getSelectedGeoObject();
    		}
    		catch (JSONException e) {e.printStackTrace();}
    	}
    	else if (lastLocationObj != null)
    	{
    		try {searchParams.put("location", lastLocationObj.toJSONString());}
    		catch (JSONException e) {e.printStackTrace();}
    	}
    	
    	// getSelectedItem returns the age String from ageList, so the ages are stored as strings,
    	// which matches the string comparison in updateDisplayedValues.
    	try {searchParams.put("start_age", searchFormStartAge.getSelectedItem());}
    	catch (JSONException e) {e.printStackTrace();}
    	
    	try {searchParams.put("end_age", searchFormEndAge.getSelectedItem());}
    	catch (JSONException e) {e.printStackTrace();}
    	
    	if (searchFormOnlineOnly.isChecked())
    	{
    		try {searchParams.put("online", "1");}
    		catch (JSONException e) {e.printStackTrace();}
    	}
    	
    	session.setSearchParams(searchParams);
    }
}
