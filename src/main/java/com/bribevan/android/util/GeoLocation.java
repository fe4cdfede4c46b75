package com.bribevan.android.util;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All Geolocater API calls and results
 *
 */
public class GeoLocation {
	private Context mContext;
	private Session session;
	
	private boolean isRegistration = false;
	private String searchString;		// keywords or address info
	private String countryCode;			// country - 2-letter country code
	private String stateCode;			// stateCode - 2-letter country code + state abreviation
	private boolean exactSearch;		// true if an exact match is requested
	private boolean isLatLongSearch;	// true if latitude/longitude set
	private double latitude;			// latitude
	private double longitude;			// longitude
	private ArrayList<GeoLocationObject> locations;
	
	/**
	 * Constructor
	 * @param context The activities context
	 */
	public GeoLocation(Context context) {
		init(context);
	}
	
	/**
	 * Constructor
	 * @param context The activities context
	 * @param searchString The free flow query string (keywords and/or address
	 */
	public GeoLocation(Context context, String searchString) {
		init(context);
		setSearchString(searchString);
	}
	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
	
	/**
	 * Determines how the results will be returned.
	 * @param isRegistration Are we doing a lookup for registration purposes?
	 */
	public void setIsRegistration(boolean isRegistration) {
		this.isRegistration = isRegistration;
	}
	
	/**
	 * Optional country code that can be used to narrow search.
	 * Two-letter ISO country code i.e. 'US', 'CA', 'UK', etc.
	 * @param countryCode Country Code
	 */
	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	/**
	 * Optional state code that can be used to narrow search if country code is set.
	 * Two-letter ISO country code + two-letter state code (no spaces) i.e. 'USNC',
	 *    'USVA', 'CAON', etc.
	 * @param stateCode State Code
	 */
	public void setStateCode(String stateCode) {
		this.stateCode = stateCode;
	}
	
	/**
	 * Optional boolean value that can be set if an exact or near exact match is expected.
	 * @param exactSearch Set this flag if an exact search is expected
	 */
	public void setExactSearch(boolean exactSearch) {
		this.exactSearch = exactSearch;
	}
	
	/**
	 * This is an alternative to the searchString parameter.  If set, it will attempt to lookup
	 * based on the provided latitude and longitude.
	 * @param latitude Latitutde of location
	 * @param longitude Longitude of location
	 */
	public void setLatitudeLongitude(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		isLatLongSearch = true;
		// Setting a lat/long always forces an exact search, overriding any earlier
		// setExactSearch(false).
		exactSearch = true;
	}
	
	/**
	 * Queries a GeoLocator lookup
	 */
	public boolean query() {
		return callApi();
	}

	/**
	 * Zero until query() succeeds; results from repeated query() calls accumulate, as the list is
	 * never cleared.
	 */
	public int length() {
		return locations.size();
	}

	/**
	 * Getter to return location objects
	 * @return ArrayList of locations
	 */
	public ArrayList<GeoLocationObject> getResults() {
		return locations;
	}
	
	/**
	 * Getter to return first result match
	 * @return GeoLocationObject
	 */
	public GeoLocationObject getFirstResult() {
		// Null when there were no matches or no query has run yet.
		return locations.size() > 0 ? locations.get(0) : null;
	}
	
	private void init(Context context) {
		mContext = context;
		session = Session.getInstance(mContext);
		locations = new ArrayList<GeoLocationObject>();
		searchString = null;
		countryCode = null;
		stateCode = null;
		exactSearch = false;
		isLatLongSearch = false;
		latitude = 0.0;
		longitude = 0.0;
	}
	
	/**
	 * Returns false on a null response, a status other than 1, or a missing result/location;
	 * otherwise true even if every entry was skipped.
	 */
	private boolean callApi() {
		JSONArray locationArray;

		GPNicheApiCall remoteApi = new GPNicheApiCall("geo.simple_lookup", session.getApiAuth());
		// The auth is passed to the constructor and set again here.
		remoteApi.setAuth(session.getApiAuth());	// set auth
		if (isLatLongSearch) {
			remoteApi.setParam("latitude", String.valueOf(latitude));
			remoteApi.setParam("longitude", String.valueOf(longitude));
		} else {
			// Only used when no lat/long is set; searchString must be non-null here or trim()
			// throws, since init() leaves it null.
			remoteApi.setParam("q", searchString.trim());
			if (countryCode != null)
				remoteApi.setParam("c", countryCode);
			if (stateCode != null)
				remoteApi.setParam("s", stateCode);
		}
		if (exactSearch)
			remoteApi.setParam("x", "1");
		JSONObject jsonResponse = remoteApi.call(false);
		
		// All four checks must pass before the location array is read below.
		if (jsonResponse == null || jsonResponse.optInt("status", 0) != 1 || jsonResponse.isNull("result") || jsonResponse.optJSONObject("result").isNull("location"))
			return false;

		locationArray = jsonResponse.optJSONObject("result").optJSONArray("location");

		// Entries missing any required field throw NullPointerException from GeoLocationObject and
		// are skipped, so length() can be less than the server count.
		for (int i = 0; i < locationArray.length(); i++)
			try {
				locations.add(new GeoLocationObject(locationArray.optJSONObject(i), isRegistration));
			} catch (NullPointerException e) {
				e.printStackTrace();
			}

		return true;
	}	
}
