/*
 * Welcome screen offering registration, login and a language picker, with the Facebook login
 * button hidden. When the Facebook session opens, onSessionStateChange requests the user's Graph
 * profile and hands it to facebookCheck, which sends the Facebook id and token to
 * "user.facebook_check". A known user is logged in through AuthHelper.loginMd5 and sent to photo
 * upload or the default screen depending on the stored pic_order; an unknown user goes to
 * FacebookRegistrationActivity with the check result and Facebook profile JSON. A failed check or
 * login closes the Facebook session and shows an error dialog.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.util.AuthHelper;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.LocaleUtils;

import org.json.JSONObject;

public class WelcomeActivity extends BaseActivity {
	
	private Button welcomeRegisterButton;

	private Button welcomeLoginButton;

	private Button languageButton;

	private LoginButton authButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.welcome);
		
		welcomeRegisterButton = findViewById(R.id.welcomeRegisterButton);
		welcomeRegisterButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
	        }
	    });
		
		welcomeLoginButton = findViewById(R.id.welcomeLoginButton);
		welcomeLoginButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	startActivity(new Intent(getApplicationContext(), LoginActivity.class));
	        }
	    });
		
		languageButton = findViewById(R.id.languageButton);
		// The label is the current language's name; choosing a language returns to
		// WelcomeActivity.
		languageButton.setText(LocaleUtils.getLanguageName());
		languageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				LocaleUtils.promptUserLanguageSelection(WelcomeActivity.this, WelcomeActivity.class);
			}
		});
		
		// With a single allowed language there is nothing to pick, so the button is removed from
		// the layout.
		if(Constants.ALLOWED_LANGUAGES.length < 2) {
			languageButton.setVisibility(View.GONE);
		}
		
		authButton = findViewById(R.id.authButton);
		// The LoginButton is hidden, but session changes still arrive through
		// onSessionStateChange.
		authButton.setVisibility(View.GONE);
	}

	@Override
	public void onSessionStateChange(Session session, SessionState state, Exception exception) {
		super.onSessionStateChange(session, state, exception);
		
		// Only an opened session starts the Graph request; other states get only the superclass
		// handling.
		if (session != null && session.isOpened()) {
			
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {
						public void onCompleted(GraphUser user, Response response) {
							// A null user ends the flow quietly; no loading message has been shown
							// yet.
							if (user != null) {
								facebookCheck(user);
							}
						}
					});
			
			Request.executeBatchAsync(request);
		}
	}
	
	/**
	 * Reads the token from Session.getActiveSession(), so it expects an active, opened Facebook
	 * session.
	 */
	public void facebookCheck(final GraphUser user) {
		
		showLoadingMessage(R.string.LoggingIn);
		
		// Built without an auth argument; the Facebook id and access token are the only parameters
		// sent.
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.facebook_check");

		remoteApi.setParam("fuid", user.getId());
		remoteApi.setParam("access_token", Session.getActiveSession().getAccessToken());
		
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			public void onResponse(boolean success, JSONObject response) {
				
				if(success) {
					
					// A missing user_exists flag defaults to false and leads to registration.
					if(response.optJSONObject("result").optBoolean("user_exists", false) == true) {
						AuthHelper.loginMd5(WelcomeActivity.this, response.optJSONObject("result").optString("md5", null), new AuthHelper.LoginListener() {

							@Override
							public void onLogin(boolean success, JSONObject response) {
								hideLoadingMessage();
								if(success) {
									
									// The back stack is cleared before the next screen starts;
									// CLEAR_TOP and finish() keep this screen from being returned
									// to.
									clearStack();
									
									String pic_order = session.getString("pic_order", null);
									// A pic_order that is absent or stored as the literal string
									// "null" sends the user to upload photos first.
									if(pic_order == null || pic_order.equals("null")) {
										Intent i = new Intent(getApplicationContext() , FacebookUploadPhotosActivity.class);
							        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        	startActivity(i);
									} else {
										Intent i = new Intent(getApplicationContext() , Constants.DEFAULT_ACTIVITY_CLASS);
							        	i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							        	startActivity(i);
									}
									finish();
								} else {
										
									// The server login failed, so the Facebook session and its
									// token are cleared before the error is shown.
									Session.getActiveSession().closeAndClearTokenInformation();
									
									AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WelcomeActivity.this);
				 
									AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error))
										.setMessage(getString(R.string.UnableToLogin))
										.setCancelable(false)
										.setNeutralButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int id) {
												// The dialog is not cancelable, so this OK button is
												// the only way to dismiss it.
												dialog.cancel();
											}
										}).create();
									
									alertDialog.show();
								}
							}
						});
					} else {
						hideLoadingMessage();
						Intent i = new Intent(getApplicationContext() , FacebookRegistrationActivity.class);
						// The check result and the raw Facebook profile travel as JSON strings for
						// the registration screen.
						i.putExtra("check_result", response.optJSONObject("result").toString());
						i.putExtra("fb_info", user.getInnerJSONObject().toString());
			        	startActivity(i);
			        	finish();
					}
					
				} else {
					
					hideLoadingMessage();
					
					// Same handling as a failed login: clear the Facebook token, then show the
					// non-cancelable error dialog.
					Session.getActiveSession().closeAndClearTokenInformation();
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WelcomeActivity.this);
 
					AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error))
						.setMessage(getString(R.string.UnableToLogin))
						.setCancelable(false)
						.setNeutralButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
							}
						}).create();
					
					alertDialog.show();
				}
			}
		});
		
		remoteApi.call();
	}
}
