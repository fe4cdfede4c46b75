/*
 * Process-wide single store of the logged-in user's profile as a JSONObject, saved as a JSON
 * string in the app's private SharedPreferences under "_SESSION". Other values, such as the auth
 * token, the popup value and search filters, go straight to their own preference keys and are not
 * part of that object. getInstance builds the instance once from the application context and calls
 * init on every call; init loads the saved profile, derives loggedIn and payingMember, and seeds
 * search filters from the profile. setData and setValue persist the profile and tell the optional
 * SessionChangeListener.
 */
package com.bribevan.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.bribevan.android.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    /**
     * Null until a saved profile is loaded or setData is called, and null again after logout.
     */
    private JSONObject data = null;
    private boolean loggedIn = false;
    private boolean payingMember = false;
    private SharedPreferences settings = null;
    
    private static Session instance = null;
    
    private SessionChangeListener sessionChangeListener = null;
    
    private Session(Context context) {
        settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }
    
    /**
     * Uses the application context, so the instance does not hold on to the Activity it was first
     * asked from.
     */
    public static Session getInstance(Context context) {
        if (instance == null) {
            instance = new Session(context.getApplicationContext());
        }
        instance.init();
        return instance;
    }

    private void init() {
        // Loads from preferences only when nothing is in memory; unreadable JSON leaves data null.
        if (data == null && settings != null) {
            try {
                String savedSettings = settings.getString("_SESSION", null);
                if(savedSettings != null){
                    setData(new JSONObject(savedSettings));
                }
            } catch (JSONException e) {
                data = null;
            }
        }
        
        // getString returns the default when data is null, so this is false without a profile
        // rather than throwing.
        if (getString("md5", null) != null) {
            loggedIn = true;
            processMembership();
        }
        
        // if there are no currently saved search settings then load them in off of the user profile
        if (settings.getString("_LASTSEARCH", null) == null && data != null) {
            JSONObject searchParams = new JSONObject();
            
            try {
                searchParams.put("gender", data.getString("gender"));
                searchParams.put("seeking", data.getString("seeking"));
                searchParams.put("country", data.getString("country_code"));
                
                // special case for US or CA
                if (data.getString("country_code").equals("US") || data.getString("country_code").equals("CA")) {
                    searchParams.put("location", data.getString("location_id"));
                } else {
                    searchParams.put("location", data.getString("city_name"));
                }
                
                searchParams.put("start_age", Constants.API_MIN_AGE);
                searchParams.put("end_age", Constants.API_MAX_AGE);
                
                settings.edit().putString("_LASTSEARCH", searchParams.toString()).commit();
            } catch (Exception e) {
                // A profile without one of these fields saves nothing, so a later call builds them again.
                return;
            }
            
            this.setSearchParams(searchParams);
        }
    }

    /**
     * Needs data to be non-null. It sets loggedIn to true when "md5" is present but never back to
     * false; only logout does that.
     */
    private void saveSession() {
        settings.edit().putString("_SESSION", data.toString()).commit();
        
        if(getString("md5", null) != null){
            loggedIn = true;
        }
        
        if (sessionChangeListener != null) {
            sessionChangeListener.onSessionChange();
        }
    }
    
    public void setSessionChangeListener(SessionChangeListener sessionChangeListener) {
        this.sessionChangeListener = sessionChangeListener;
    }
    
    /**
     * Any of the five listed membership names counts as paying; any other name, or no membership
     * key, leaves payingMember false.
     */
    private void processMembership() {
        payingMember = false;
        
        try {
            if (this.data.has("membership")) {
                if (this.data.getString("membership").equals("PROMO")) {
                    payingMember = true;
                } else if (this.data.getString("membership").equals("GRANDFATHERED")) {
                    payingMember = true;
                } else if (this.data.getString("membership").equals("BRONZE")) {
                    payingMember = true;
                } else if (this.data.getString("membership").equals("SILVER")) {
                    payingMember = true;
                } else if (this.data.getString("membership").equals("GOLD")) {
                    payingMember = true;
                } else {
                    payingMember = false;
                }
            }            
            
        } catch (JSONException e) {}
    }
    
    /**
     * saveSession notifies the listener before processMembership runs, so the listener still sees
     * the previous payingMember value.
     */
    public void setData (JSONObject sessionData) {
        data = sessionData;
        saveSession();
        processMembership();
    }
    
    public boolean setValue (String key, Object value) {
        boolean ret = false;
        try {
            data.put(key, value);
            
            // save the value to SP
            if (!key.equals("_POPUP")) {
                this.saveSession();
            }
            
            // if this is the membership key then also reprocess memberships
            if (key.equals("membership")) {
                this.processMembership();
            }
            
            ret = true;
        } catch (JSONException e) {}
        
        // False only when org.json rejects the value in put.
        return ret;
    }
    
    public String getString (String key) {
        return getString(key, null);
    }
    
    /**
     * The default is returned when the key is missing, holds the wrong type, or when no profile is
     * loaded.
     */
    public String getString (String key, String defaultReturn) {
        try {
            return data.getString(key);
        } catch (JSONException | NullPointerException e) {}
        return defaultReturn;
    }
    
    public Integer getInt (String key) {
        return getInt(key, null);
    }
    
    public Integer getInt (String key, Integer defaultReturn) {
        try {
            return data.getInt(key);
        } catch (JSONException | NullPointerException e) {}
        return defaultReturn;
    }
    
    public Boolean getBoolean (String key) {
        return getBoolean(key, null);
    }
    
    public Boolean getBoolean (String key, Boolean defaultReturn) {
        try {
            return data.getBoolean(key);
        } catch (JSONException | NullPointerException e) {}
        return defaultReturn;
    }
    
    public int getMessageCount () {
        return getInt("new_messages", 0);
    }
    
    public int getViewCount () {
        return getInt("views", 0);
    }
    
    public int getFriendRequestCount () {
        return getInt("num_friend_requests", 0);
    }
    
    public JSONObject getJSONObject (String key) {
        return data.optJSONObject(key);
    }
    
    /**
     * Changes memory only; the removal is written to preferences with the next save.
     */
    public void removeKey (String key) {
        if (data.has(key)) {
            data.remove(key);
        }
    }
    
    public boolean isLoggedIn () {
        return loggedIn;
    }
    
    public boolean isPayingMember () {
        return payingMember;
    }
    
    /**
     * Clears every preference key, including the auth token, popup value and search filters, and
     * does not notify the listener.
     */
    public void logout () {
        settings.edit().clear().commit();
        data = null;
        loggedIn = false;
        payingMember = false;
    }
    
    public String getApiAuth () {
        return settings.getString("_AUTH", null);
     }
    
    public void setApiAuth (String apiAuth) {
        settings.edit().putString("_AUTH", apiAuth).commit();
        if (sessionChangeListener != null) {
            sessionChangeListener.onAuthKeyChange();
        }
    }
    
    public boolean isListView() {
        return settings.getBoolean("_LIST_VIEW", false);
    }
    
    public void setListView(boolean isListView) {
        settings.edit().putBoolean("_LIST_VIEW", isListView).commit();
    }
    
    public String getPopupValue() {
        return settings.getString("_POPUP", null);
    }
    
    public void setPopupValue(String popupValue) {
        settings.edit().putString("_POPUP", popupValue).commit();
    }
    
    public void deletePopupValue() {
        settings.edit().remove("_POPUP").commit();
    }
    
    public String getUsernameSearch() {
        return settings.getString("_USERNAME_SEARCH", null);
    }
    
    public void setUsernameSearch(String username) {
        settings.edit().putString("_USERNAME_SEARCH", username).commit();
    }
    
    public void deleteUsernameSearch() {
        settings.edit().remove("_USERNAME_SEARCH").commit();
    }
    
    public boolean isUsernameSearch() {
        return this.getUsernameSearch() != null;
    }
    
    /**
     * When nothing is saved, constructing from null throws and an empty object is returned.
     */
    public JSONObject getSearchParams() {
        JSONObject searchParams = new JSONObject();
        
        try {
            searchParams = new JSONObject(settings.getString("_LASTSEARCH", null));
        } catch (Exception e) {}
        
        return searchParams;
    }
    
    public void setSearchParams (JSONObject searchParams) {
        settings.edit().putString("_LASTSEARCH", searchParams.toString()).commit();
    }
    
    /**
     * Same fallback to an empty object when no status filter is saved.
     */
    public JSONObject getStatusUpdateParams() {
        JSONObject statusUpdateParams = new JSONObject();
        
        try {
            statusUpdateParams = new JSONObject(settings.getString("_STATUSFILTER", null));
        } catch (Exception e) {}
        
        return statusUpdateParams;
    }
    
    public void setStatusUpdateParams (JSONObject statusUpdateParams) {
        settings.edit().putString("_STATUSFILTER", statusUpdateParams.toString()).commit();
    }
    
    public long getLastSubscriptionCheck() {
        return settings.getLong("last_subs_check", 0);
    }
    
    public void setLastSubscriptionCheck(long lastSubsCheck) {
        settings.edit().putLong("last_subs_check", lastSubsCheck).commit();
    }
    
    /**
     * onSessionChange fires after each profile save; onAuthKeyChange fires after setApiAuth.
     */
    public interface SessionChangeListener {
        
        public void onSessionChange();
        public void onAuthKeyChange();
        
    }
}
