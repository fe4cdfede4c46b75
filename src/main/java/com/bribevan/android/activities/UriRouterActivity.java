package com.bribevan.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.bribevan.android.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Trampoline for deep links: maps the URI host to a route name and passes the route plus the query
 * parameters to the splash screen, which does the real navigation.
 */
public class UriRouterActivity extends Activity {
    public static Map<String, Class<?>> AVAILABLE_ROUTES = new HashMap<String, Class<?>>();
    static {
    	AVAILABLE_ROUTES.put("default", Constants.DEFAULT_ACTIVITY_CLASS);
    	AVAILABLE_ROUTES.put("register", RegisterActivity.class);
    	AVAILABLE_ROUTES.put("register2", RegisterStep2Activity.class);
    	AVAILABLE_ROUTES.put("welcome", WelcomeActivity.class);
    	AVAILABLE_ROUTES.put("home", DashboardActivity.class);
    	AVAILABLE_ROUTES.put("dashboard", DashboardActivity.class);
    	AVAILABLE_ROUTES.put("profile", ProfileActivity.class);
    	AVAILABLE_ROUTES.put("messages", MessagesActivity.class);
    	AVAILABLE_ROUTES.put("friends", FriendsAndFavsActivity.class);
    }
    
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    Uri uri = this.getIntent().getData();
	    
	    // Assumes the launching intent carries a URI; with no data, uri is null and this line
	    // throws.
	    String route = uri.getHost();
	    String params = uri.getQuery();
	    
	    if (route != null) {
	    	// Hosts are matched case-insensitively. A null or unknown host falls back to
	    	// "default".
	    	route = route.toLowerCase();
	    }
	    
	    if (!AVAILABLE_ROUTES.containsKey(route)) {
	    	route = "default";
	    }
	    
	    Bundle bundle = new Bundle();
	    
	    if (params != null) {
	    	String[] paramsArray = params.split("&");
	    	
	    	for (int i = 0; i < paramsArray.length; i++) {
	    		// The limit of 2 keeps any further '=' inside the value, so "a=b=c" gives a ->
	    		// "b=c". A key with no '=' is stored with a null value. Values are put into the
	    		// bundle as-is, without URL decoding, and a later duplicate key overwrites an
	    		// earlier one. A "route" parameter is overwritten by the checked route below.
	    		String[] keyValuePair = paramsArray[i].split("=", 2);
	    		if (keyValuePair.length > 1) {
	    			bundle.putString(keyValuePair[0], keyValuePair[1]);
	    		} else {
	    			bundle.putString(keyValuePair[0], null);
	    		}
	    	}
	    }
	    bundle.putString("route", route);
	    
	    Intent i = new Intent(this, SplashscreenActivity.class);
	    i.putExtras(bundle);
	    // CLEAR_TOP drops any activities above an existing splash screen, so the route starts from
	    // a single entry point.
	    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    finish();
	}
}
