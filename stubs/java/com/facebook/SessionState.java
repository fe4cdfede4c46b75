// Stand-in for the Facebook Android SDK 3.x (com.facebook.SessionState): the states of a sign-in
// session. Own code; only the states this stand-in passes through.
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED,
	CLOSED
}
