package com.bribevan.android.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages geolocation object from GeoLocator API response
 *
 */
public class GeoLocationObject {

	private String locationId;		// GP location id
	private String countryCode;		// ISO2 country code
	private String countryName;		// full name of country
	private String stateCode;		// country + 2-char state code (no spaces)
	private String stateName;		// full name of state/province
	private String cityName;		// full city name
	private double latitude;		// decimal degree
	private double longitude;		// decimal degree
	private String locationString;	// full location as string (useable for display)
	private JSONObject json;		// location as JSONObject

	private boolean isRegistration = false;
	
	/**
	 * Throws NullPointerException, whatever field is at fault, when locationData is null or any
	 * field is absent; GeoLocation relies on this to drop incomplete entries.
	 */
	public GeoLocationObject(JSONObject locationData, boolean isRegistration) throws NullPointerException {
		this.isRegistration = isRegistration;
		
		if (locationData == null) {
			locationId = null;
			countryCode = null;
			countryName = null;
			stateCode = null;
			stateName = null;
			cityName = null;
			latitude = 0;
			longitude = 0;
			locationString = null;
		} else {
			locationId = locationData.optString("location_id", null);
			countryCode = locationData.optString("country_code", null);
			countryName = locationData.optString("country_name", null);
			stateCode = locationData.optString("state_code", null);
			stateName = locationData.optString("state_name", null);
			cityName = locationData.optString("city_name", null);
			latitude = locationData.optDouble("latitude", 0);
			longitude = locationData.optDouble("longitude", 0);
			locationString = locationData.optString("location_string", null);
		}
		
		// Treats a coordinate of exactly 0 as missing, so places on the equator or prime meridian
		// are rejected.
		if ((locationId == null) || (countryCode == null) || (countryName == null) || (stateCode == null) || (stateName == null) || (cityName == null) || (latitude == 0) || (longitude == 0) || (locationString == null))
			throw new NullPointerException("location_id");
		
		/** 
		 * json
		 *
		 * Format: 
		 * 		{
		 * 			"location_id": "282766",
		 * 			"country_code":	"US",
		 * 			"country_name": "United States",
		 * 			"state_code": "USWI",
		 * 			"state_name": "Wisconsin",
		 * 			"city_name": "Madison",
		 * 			"latitude": 43.0646666667,
		 * 			"longitude": -89.3901944444,
		 * 			"location_string": "Madison, WI"
		 * 		}
		 * 
		 */
		json = new JSONObject();
		// Keys are literal non-null strings and doubles are already known to be non-zero, so the
		// empty catch is not expected to run.
		try {
			json.put("location_id", locationId);
			json.put("country_code", countryCode);
			json.put("country_name", countryName);
			json.put("state_code", stateCode);
			json.put("state_name", stateName);
			json.put("city_name", cityName);
			json.put("latitude", latitude);
			json.put("longitude", longitude);
			json.put("location_string", locationString);
		} catch (JSONException e) {
		}
		Utils.log(json.toString());
	}
	/**
	 * Defaults to non-registration display in toString().
	 */
	public GeoLocationObject(JSONObject locationData) throws NullPointerException {
		this(locationData, false);
	}
	
	/**
	 * Global location id
	 * @return Numeric GP location id
	 */
	public String getLocationId() {
		return locationId;
	}
	
	/**
	 * Country code
	 * @return Two-letter ISO country code (i.e. "US", "CA", "IT", etc.)
	 */
	public String getCountryCode() {
		return countryCode;
	}
	
	/**
	 * Country name
	 * @return Full name of country in question
	 */
	public String getCountryName() {
		return countryName;
	}
	
	/**
	 * State code
	 * @return Country code followed by the two-letter state code (no spaces)
	 */
	public String getStateCode() {
		return stateCode;
	}
	
	/**
	 * State name
	 * @return Full name of state
	 */
	public String getStateName() {
		return stateName;
	}
	
	/**
	 * City name
	 * @return Full name of city
	 */
	public String getCityName() {
		return cityName;
	}
	
	/**
	 * Latitude of location
	 * @return Decimal degrees
	 */
	public double getLatitude() {
		return latitude;
	}
	
	/**
	 * Latitude of location suitable for use with MapView type objects
	 * @return Latitude in microdegrees
	 */
	public double getLatitudeE6() {
		// Example: 43.0646666667 degrees gives 43064666.6667; the result is not rounded to an int.
		return latitude*1E6;
	}

	/**
	 * Longitude of location
	 * @return Decimal degrees
	 */
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Longitude of location suitable for use with MapView type objects
	 * @return Longitude in microdegrees
	 */
	public double getLongitudeE6() {
		return longitude*1E6;
	}
	
	/**
	 * The human-friendly location name
	 * @return Location name as plain text
	 */
	public String getLocationString() {
		return locationString;
	}
	
	/**
	 * Json representation of object
	 * @return Return string representation of the object in json format
	 */
	public String toJSONString() {
		return json.toString();
	}
	
	/**
	 * Location value 
	 * @return The actual string value that will be displayed
	 */
	@Override
	public String toString() {
		// Registration shows the location id for US and CA, e.g. "Madison, WI (282766)"; other
		// countries show the city name only.
		if (isRegistration) {
			if (getCountryCode().equals("US") || getCountryCode().equals("CA"))
				return getLocationString() + " (" + getLocationId() + ")";
			else
				return getCityName();
		} else
			return getLocationString();
	}

}
