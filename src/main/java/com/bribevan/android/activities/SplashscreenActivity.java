/*
 * Shows the splash screen, picks the next screen from an optional "route" extra, and displays the
 * app version, with ".dev" appended in dev mode. If an older separate install is detected, it
 * waits on a dialog that offers to uninstall it, and relaunches itself once the uninstall screen
 * returns with that package gone. Otherwise it requests a push registration id and passes it to
 * initService. initService reports the device at most daily, starts the background service and
 * logs in with the stored md5, retrying through the shared handler, before gotoActivity forwards
 * the chosen activity and extras.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import com.bribevan.android.Constants;
import com.bribevan.android.MyApplication;
import com.bribevan.android.R;
import com.bribevan.android.util.AuthHelper;
import com.bribevan.android.util.Debugger;
import com.bribevan.android.util.GCMHelper;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SplashscreenActivity extends BaseActivity {
	/**
	 * Retries continue while the count is at most 2. A first failure (count 1) and a second (count
	 * 2) both retry; the third (count 3) shows the no-connection alert, so login is tried three
	 * times in total.
	 */
	private static final int MAX_CONNECT_ATTEMPTS = 2;
	/**
	 * Delay in milliseconds between a failed login and the next initService attempt.
	 */
	private static final int MAX_CONNECT_DELAY    = 1000; // MS

	/**
	 * Request code for the uninstall screen, matched in onActivityResult.
	 */
	public static final int DELETE_INTENT_ID = 10867;
	public static final String OLD_VERSION_PACKAGE = "com.globalpersonalsmedia.meetlocals";

	/**
	 * Incremented on every initService call and never reset, so it counts the first attempt plus
	 * all retries.
	 */
	private int connectionAttempts = 0;
	private Handler handler;

	/**
	 * Target screen for gotoActivity: replaced by a known route, and by WelcomeActivity when login
	 * fails with no session and the target is neither register nor login.
	 */
	private Class<?> activity = Constants.DEFAULT_ACTIVITY_CLASS;
	/**
	 * Launch extras with "route" removed, forwarded to the target; null when there were none or
	 * after deep-link extras are dropped.
	 */
	private Bundle extras;

	private int totalTimer = 0;

	/**
	 * Run on the UI thread once retries are exhausted: it shows an exit button that ends the
	 * process with System.exit(0), then the no-connection dialog.
	 */
	private Runnable showConnectionAlert = new Runnable() {
		public void run() {
			Debugger.endTimer("\nSplashScreen completed (::time::s total display time).\nDisplay exit button.\n", totalTimer);
			Debugger.showContinueButton(true, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					System.exit(0);
				}
			}, "Click to exit application");

			Debugger.showSendButton(false);

			showAlertDialog(getApplicationContext().getString(R.string.NoConnectionTitle), getApplicationContext().getString(R.string.NoConnectionError), true);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDateandTime = sdf.format(new Date());
		Debugger.message("\nSplashScreen started: "+currentDateandTime+"\n\n");
		Debugger.message("Android Device: "+((MyApplication)getApplication()).getDevice()+"\n");
		Debugger.message("Android Version: "+((MyApplication)getApplication()).getAndroidVersion()+"\n\n");
		
		totalTimer = Debugger.startTimer(null);
		
		handler = new Handler();

		int timer = Debugger.startTimer("Determinig route...");
		extras = getIntent().getExtras();
		// An unknown route keeps the default target. The key is removed either way so it is not
		// forwarded with the other extras.
		if (extras != null && extras.containsKey("route")) {
			String route = getIntent().getStringExtra("route");
			if (UriRouterActivity.AVAILABLE_ROUTES.containsKey(route)) {
				activity = UriRouterActivity.AVAILABLE_ROUTES.get(route);
			}
			extras.remove("route");
		}
		Debugger.endTimer(timer);

		timer = Debugger.startTimer("Determinig version...");
		String version = "";
		try {
			// If the package lookup fails, version stays empty and only ".dev" may be appended.
			version = getString(R.string.Version)+" "+getPackageManager().getPackageInfo(getPackageName(),0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		Debugger.endTimer(timer);
		Debugger.message("Version is "+version+")\n");
		
		timer = Debugger.startTimer("Determining if dev build...");
		if (MyApplication.isDevMode()) {
			version = version+".dev";
		}
		Debugger.endTimer(timer);

		TextView versionString = findViewById(R.id.versionString);
		versionString.setText(version);
		
		timer = Debugger.startTimer("Checking for older version...");
		// While an old install exists, the splash stops here: registration and login never start.
		if (Utils.checkForOldVersion(this)) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("Multiple Versions Detected!")
					.setMessage("We have detected an older version of Meetlocals installed on this device. Please uninstall the old version to continue.")
					.setCancelable(false)
					.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Cancel closes the splash without continuing to any screen.
							finish();
						}
					})
					.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							Uri packageURI = Uri.parse("package:" + OLD_VERSION_PACKAGE);
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
							// The outcome is checked in onActivityResult under DELETE_INTENT_ID.
							startActivityForResult(uninstallIntent, DELETE_INTENT_ID);
						}
					}).create();

			alertDialog.show();

			Debugger.endTimer("(found)... ::time::s\n", timer);
		} else {
			Debugger.endTimer("(not found)... ::time::s\n", timer);
			
			// On success, the id flows into initService. On failure, a blocking dialog is built
			// through runOnUiThread and closes the splash when dismissed.
			GCMHelper.requestRegistration(this, "YOUR_GCM_SENDER_ID", new GCMHelper.GCMRegistrationListener() {
				@Override
				public void onRegistrationStart() {
					// Ignored
				}

				@Override
				public void onRegistrationSuccess(String registrationId) {
					initService(registrationId);
				}

				@Override
				public void onRegistrationFail(final String error) {
					SplashscreenActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							AlertDialog alertDialog = new AlertDialog.Builder(SplashscreenActivity.this)
								.setTitle("Error")
								.setMessage("Something went wrong with GCM ("+error+")")
								.setCancelable(false)
								.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
										finish();
									}
								}).create();

							alertDialog.show();	
						}
					});
				}
			});
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == DELETE_INTENT_ID) {
			// The old package is still present, so the user declined or the uninstall failed:
			// close instead of looping.
			if (Utils.checkForOldVersion(this)) {
				finish();
			} else {
				// Perform literal exit+restart of activity
				new Handler().post(new Runnable() {
					public void run() {
						// Relaunches with the original intent. The zero-duration transitions
						// around finish and start, plus FLAG_ACTIVITY_NO_ANIMATION, make the
						// restart look seamless.
						Intent intent = SplashscreenActivity.this.getIntent();
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK          |
										Intent.FLAG_ACTIVITY_CLEAR_TOP         |
										Intent.FLAG_ACTIVITY_NO_ANIMATION);
						SplashscreenActivity.this.overridePendingTransition(0,0);
						SplashscreenActivity.this.finish();
						SplashscreenActivity.this.overridePendingTransition(0,0);
						SplashscreenActivity.this.startActivity(intent);
					}
				});
			}
		}
	}

	public void initService(final String registrationId) {
		// Counted before any work, so the first call sets it to 1.
		connectionAttempts++;

		Debugger.message("\n");
		
		int timer;

		// Only registering once every 24 hours.
		timer = Debugger.startTimer("Checking last device registration attempt...");
		// Preferences file named after the package; "sent_registration" holds the millisecond time
		// of the last successful send, 0 if never sent.
		final SharedPreferences settings = getSharedPreferences(this.getPackageName(), MODE_PRIVATE);
		long lastSentInfo = settings.getLong("sent_registration", 0);
		Debugger.endTimer(timer);
		// Registration is resent only after at least 24 hours since the last
		// successful send, and only when no session is logged in. A fresh install reads 0, so the
		// first pass always qualifies.
		if (System.currentTimeMillis() > (lastSentInfo+DateUtils.DAY_IN_MILLIS) && !session.isLoggedIn()) {
			final int regTimer = Debugger.startTimer("Sending device registration (background).\n");
			GPNicheApiCall remoteApi = new GPNicheApiCall("user.add_new_device");
			remoteApi.setParam("type", "google");
			remoteApi.setParam("device_id", registrationId);
			// The secure ANDROID_ID is sent as "udid" next to the push registration id.
			remoteApi.setParam("udid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
			remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
				@Override
				public void onResponse(boolean success, JSONObject jsonResponse) {
					Debugger.endTimer("Device registration call completed...("+(success ? "OK" : "FAIL")+") ::time::s\n", regTimer);
					if (success) {
						// The time is stored only on success, so a failed send is retried on the
						// next pass. commit writes synchronously.
						settings.edit().putLong("sent_registration", System.currentTimeMillis()).commit();
					}
				}
			});
			// Registration runs in the background; login below does not wait for it.
			remoteApi.call();
		}
		
		Debugger.message("Firing beacon service...\n");
		((MyApplication)getApplicationContext()).startService(true);

		// The md5 may be null when no session value is stored; it is passed on unchanged.
		String md5 = session.getString("md5", null);
		AuthHelper.loginMd5(this, md5, new AuthHelper.LoginListener() {
			@Override
			public void onLogin(boolean success, JSONObject response) {
				// We send user to Welcome Wizard if login fails
				//  and there is no previous session to fallback on.
				if (!success) {
					if (session.isLoggedIn()) {
						Debugger.message("Previous session detected, but login API failed ("+connectionAttempts+").\n");
						// With a previous session, a failed login retries rather than forcing the
						// welcome flow.
						if (connectionAttempts <= MAX_CONNECT_ATTEMPTS) {
							Debugger.message("Restarting beacon service (reattempt login)...\n");
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									initService(registrationId);
								}
							}, MAX_CONNECT_DELAY);

							// Returning skips the navigation below, so the splash stays up until
							// the retry decides.
							return;
						} else {
							Debugger.message("Reached max attempts. Will no longer retry.\n");
							SplashscreenActivity.this.runOnUiThread(showConnectionAlert);
							return;
						}
					} else {
						Debugger.message("No previous session was found. Will direct user to login or register.\n");
						// Keep register/login routes; anything else goes to the welcome screen.
						if (activity != RegisterActivity.class && activity != LoginActivity.class) {
							activity = WelcomeActivity.class;
							// Blank out any potential extras from deep linking.
							extras = null;
						}
					}
				} else {
					Debugger.message("Login API success!\n");
				}

				// Short 0.5 second delay before leaving the splashscreen.
				handler.postDelayed(new Runnable() {
					public void run() {
						Debugger.endTimer("\nSplashScreen completed (::time::s total display time).\nDisplay continue button.\n", totalTimer);

						SplashscreenActivity.this.gotoActivity();
					}
				}, 500);
			}
		});
	}

	private void gotoActivity() {
		// Explicit intent to the chosen screen. Finishing afterwards keeps the splash out of the
		// back stack.
		Intent i = new Intent(getApplicationContext(), activity);
		if (extras != null && !extras.isEmpty()) {
			i.putExtras(extras);
		}
		startActivity(i);

		finish();
	}
}
