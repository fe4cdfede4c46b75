// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObject): a Graph API object
// over its JSON. Own code; only the members the app calls.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	Object getProperty(String propertyName);

	JSONObject getInnerJSONObject();
}
