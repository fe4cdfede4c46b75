// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObjectList): a list of graph
// objects. Own code; only the members the app calls.
package com.facebook.model;

import java.util.List;

public interface GraphObjectList<T> extends List<T> {
	<U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass);
}
