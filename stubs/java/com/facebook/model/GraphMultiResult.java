// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphMultiResult): an answer that
// lists objects under "data". Own code; only the members the app calls.
package com.facebook.model;

public interface GraphMultiResult extends GraphObject {
	GraphObjectList<GraphObject> getData();
}
