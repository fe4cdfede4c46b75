// Stand-in for the Facebook Android SDK 3.x (com.facebook.widget.LoginButton). Sign-in with
// Facebook is an outside service, so this button starts nothing; it is a plain Button that layouts
// can hold (the app hides it). Own code.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class LoginButton extends Button {

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
