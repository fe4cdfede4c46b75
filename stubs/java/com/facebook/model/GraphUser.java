// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphUser): the signed-in user.
// Own code; only the members the app calls.
package com.facebook.model;

public interface GraphUser extends GraphObject {
	String getId();
}
