/*
 * Base class for the app's screens, wiring each lifecycle step into analytics tracking and the
 * Facebook UiLifecycleHelper, and reporting session changes to onSessionStateChange. onCreate
 * loads the locale, reads the app session and screen metrics in setupPage, and registers a
 * ClearStackManager receiver that onDestroy unregisters. clearStack broadcasts the matching intent
 * so registered activities finish. Subclasses call isPageBlocked early and skip their setup when
 * it returns true, because it has already started the login or payment page and finished this one.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.flurry.android.FlurryAgent;
import com.bribevan.android.util.LocaleUtils;
import com.bribevan.android.util.PopupManager;
import com.bribevan.android.util.TrackingManager;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends FragmentActivity {
	/**
	 * Set by setupPage during onCreate, so isPageBlocked and showRegisterThanks work only after
	 * onCreate has run.
	 */
	protected com.bribevan.android.util.Session session;
	
	// Facebook Connect
	private UiLifecycleHelper uiHelper;
	/**
	 * Handed to the UiLifecycleHelper, so each session change it reports reaches
	 * onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	// Activity utils
	private ClearStackManager clearStackManager;
	/**
	 * The filter registered in onCreate and the intent built in clearStack share this action and
	 * MIME type, and a broadcast reaches ClearStackManager only if both match.
	 */
	private String action = "clear";
	private String type = "content://gpniche";

	// Display stuff
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set only when getWindow returns a window; otherwise it keeps its default of 0.
	 */
	private int displayHeight;
	private double pixelDensity;
	
	public BaseActivity() {		
		super();
	}
	
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Track activity start
		TrackingManager.trackActivityStart(this);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Track activity stop
		TrackingManager.trackActivityStop(this);
	}
		
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		onCreate(savedInstanceState, false);
	}
	
	/**
	 * setupPage is called with false, so the page is locked to portrait. The helper is created
	 * before any lifecycle forward uses it, and the receiver registered here is the one onDestroy
	 * unregisters.
	 */
	public void onCreate(Bundle savedInstanceState, boolean enableRotation) {
		super.onCreate(savedInstanceState);
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);
		
		// Make sure we have access to our preferred locale
    	LocaleUtils.loadLocale(this);
		
		setupPage(false);
		
		clearStackManager = new ClearStackManager();
		registerReceiver(clearStackManager, IntentFilter.create(action, type));
	
	}

	public void changeLanguage(String language) {
    	LocaleUtils.changeLanguage(this, language);
        // Re-runs onCreate with a null bundle, which registers another ClearStackManager over the
        // existing field, so the current one is unregistered first; onDestroy unregisters the new one.
        unregisterReceiver(clearStackManager);
        onCreate(null);
	}
	
	/**
	 * Pairs with the registration in onCreate.
	 */
	public void onDestroy() {
		uiHelper.onDestroy();
		unregisterReceiver(clearStackManager);
		super.onDestroy();
	}
	
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
				
		// Track activity resume
		TrackingManager.trackActivityResume(this);
	}
	
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
		
		// Track activity pause
		TrackingManager.trackActivityPause(this);
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	 /**
	  * Finishes its owning activity on any broadcast that passes the action and type filter.
	  */
	 private final class ClearStackManager extends BroadcastReceiver {

		 @Override
		 public void onReceive(Context context, Intent intent) {
			 finish();
		 }
	 }
	 
	 /**
	  * Receives every Facebook session change forwarded by the helper; does nothing unless a
	  * subclass overrides it.
	  */
	 public void onSessionStateChange(Session session, SessionState state, Exception exception) {
		// Empty base method. Override in sub-classes.
	 }
	
	/**
	 *  Send a broadcast to remove all other instances of this activity on the back stack.
	 */
	public void clearStack() {
		// Each activity whose receiver is still registered finishes, this one included, because
		// its own receiver matches the same filter.
		Intent intent = new Intent(action);
		intent.setType(type);
		sendBroadcast(intent);
	}
	
	/**
	 * Reads the session, pushes a logged-in user's id, age and gender to Flurry, and caches screen
	 * size, density and the derived display height for the getters below.
	 */
	private void setupPage(boolean enableRotation) {
		// Get session
		session = com.bribevan.android.util.Session.getInstance(this);
	
		// Flurry analytics
		if (session.isLoggedIn()) {
			FlurryAgent.setUserId(session.getString("duid"));
			FlurryAgent.setAge(session.getInt("age"));
			
			// WOMAN maps to 0 and MAN to 1. Any other value maps to -1.
			if (session.getString("gender").equals("WOMAN")) {
				FlurryAgent.setGender((byte) 0);
			}	
			else if(session.getString("gender").equals("MAN")) {
				FlurryAgent.setGender((byte) 1);
			}	
			else {
				FlurryAgent.setGender((byte) -1);
			}
		}
		
		// Lock screen rotation
		if (!enableRotation)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Get screen width, height and device pixel density
		screenWidth = getResources().getDisplayMetrics().widthPixels;
		screenHeight = getResources().getDisplayMetrics().heightPixels;
		pixelDensity = getResources().getDisplayMetrics().density;
		
		// Calculate content display height
		Rect visibleFrame= new Rect();
		Window window= getWindow();
		
		if (window != null) {
			// Fills visibleFrame with the visible window area; its top edge is used in the height
			// calculation below.
			window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);		
			
			View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
			Point size = new Point();
			// Display.getSize exists only from HONEYCOMB_MR2 onward, so older devices use the
			// deprecated width and height getters.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
				display.getSize(size);
			} else {
				size.x = display.getWidth(); // deprecated
				size.y = display.getHeight(); // deprecated
			}
			// For example, a display height of 1920, a content bottom of 1800 and a visible-frame
			// top of 75 give 1920 - 1800 + 75 = 195.
			displayHeight = size.y - contentView.getBottom() + visibleFrame.top;
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public boolean isPageBlocked(boolean requiresLogin, boolean requiresMembership) {
		return isPageBlocked(requiresLogin, requiresMembership, null);
	}
	
	/**
	 * The login check runs first, so a logged-out user who also lacks membership goes to the login
	 * page. It returns true only after a redirect, which has already finished this activity.
	 */
	public boolean isPageBlocked(boolean requiresLogin, boolean requiresMembership, String sduid) {
		if (requiresLogin && session.isLoggedIn() == false)
			redirectLoginPage();
		else if (requiresMembership && session.isPayingMember() == false)
			redirectPaymentPage(sduid);
		else
			return false;
		
		return true;
	}
	
	public void redirectLoginPage() {
		Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
		// CLEAR_TOP reuses an existing WelcomeActivity and removes the activities above it, and
		// finish also removes this one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}
	
	public void redirectPaymentPage() {
		redirectPaymentPage(null);
	}
	
	public void redirectPaymentPage(String sduid) {
		Intent i = new Intent(getApplicationContext(), PaymentActivity.class);
		i.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// The extra is added only when sduid is non-null.
		if (sduid != null)
			i.putExtra("sduid", sduid);
		
		startActivity(i);
		finish();
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}
	
	public int getDisplayHeight() {
		return displayHeight;
	}
	
	public double getPixelDensity() {
		return pixelDensity;
	}
	
	public int getPixelsAsDps(int pixels) {
		// Multiplies by density and truncates toward zero, so 10 at a density of 1.5 gives 15, and
		// 3 at 1.5 gives 4.
		return (int) (pixelDensity * pixels);
	}
	
	public void showAlertDialog(String title, String message, final boolean exitOnClose) {
		// Each dialog's OK button reads its own exitOnClose, so a later call to showAlertDialog
		// does not change what an earlier dialog's OK button does.
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message)
			   .setCancelable(false)
			   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) {
					   if (exitOnClose)
						   System.exit(0);   
				   }
		});
		
		AlertDialog alert = builder.create();
		// No dialog is shown while the activity is finishing.
		if (!isFinishing())
			alert.show();
	}
	
	public boolean isLoadingMessageShowing() {
		return PopupManager.isLoadingMessageShowing();
	}
	
	/**
	 * Show a full screen loading message. It can be hidden
	 * using hideLoadingMessage.
	 */
	public void showLoadingMessage() {
		PopupManager.showLoadingMessage(this);
	}
	
	public void showLoadingMessage(int messageStringId) {
		PopupManager.showLoadingMessage(this, messageStringId);
	}
	
	public void showLoadingMessage(String message) {
		PopupManager.showLoadingMessage(this, message);
	}
	
	/**
	 * Hide the full screen loading message without forcing it closed.
	 */
	public void hideLoadingMessage() {
		PopupManager.hideLoadingMessage(false);
	}
	
	public void hideLoadingMessage(boolean force) {
		PopupManager.hideLoadingMessage(force);
	}
	
	public void showRegisterThanks() {
		// Builds a page address whose query carries the platform, package name, device id, the
		// session's md5 value and the route, then opens it with ACTION_VIEW.
		Uri.Builder b = Uri.parse("http://mobile.datingsite.example/members/user/app_thanks").buildUpon();
		b.appendQueryParameter("platform", "google");
		b.appendQueryParameter("package", getApplicationContext().getPackageName());
		b.appendQueryParameter("device_id", android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
		b.appendQueryParameter("user_id", session.getString("md5"));
		b.appendQueryParameter("route", "register2");
		startActivity(new Intent(Intent.ACTION_VIEW, b.build()));
	
    	// If the session has no duid, the registration is tracked with an empty string.
    	TrackingManager.trackRegistration(this, session.getString("duid", ""));
	}
	
	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context in Calligraphy's wrapper so that views inflated by this activity
		// get its font handling.
		super.attachBaseContext(new CalligraphyContextWrapper(newBase));
	}
}
