/*
 * Wraps each subclass screen in a sliding fan menu with a title bar, and shares badge counts,
 * banner ads, subscription billing and common user actions across those screens. setContentView
 * sets the fan layout as the root and inflates the subclass layout into its content area. It also
 * wires each menu entry to start another activity after the menu's closing animation. onResume
 * refreshes the badges from the Session and registers a receiver for live message and
 * friend-request broadcasts, which onPause removes. onCreate binds the billing service; once it
 * connects, owned subscriptions are checked and product details are loaded into a static map that
 * all instances share.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.bribevan.android.BillingProduct;
import com.bribevan.android.MyApplication;
import com.bribevan.android.R;
import com.bribevan.android.fragments.QuickChatDialogFragment;
import com.bribevan.android.fragments.SendWinkDialogFragment;
import com.bribevan.android.layout.FanView;
import com.bribevan.android.layout.TitleBar;
import com.bribevan.android.util.AuthHelper;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.PopupManager;
import com.bribevan.android.util.Session;
import com.bribevan.android.util.TrackingManager;
import com.bribevan.android.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tekle.oss.android.animation.AnimationFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses must call setContentView before onResume runs and before any helper here is used,
 * because every view field, the launch handler and mContext are only assigned there.
 */
public abstract class MenuActivity extends BaseActivity {
	/**
	 * Serves as both the fan's open/close animation length and the default delay in
	 * startActivityDelayed, so a 500 ms delay starts the next screen just as the menu finishes
	 * closing.
	 */
	private static final int MENU_ANIMATION_DURATION = 500;

	/**
	 * Set to this in setContentView; dialogs are built on it, and the receiver checks its class
	 * name to decide whether to highlight the match game button.
	 */
	private Context mContext;
	
	/**
	 * Holds the main and menu layouts; the title bar button and the back key open and close it.
	 */
	protected FanView fan;

	protected TitleBar titleBar;
	
	/**
	 * Container that receives banner ads, which showAd appends after the existing children.
	 */
	private LinearLayout menuLayoutContentParent;
	/**
	 * Area the subclass layout is inflated into; PopupManager also draws into it.
	 */
	private RelativeLayout menuLayoutContent;
	/**
	 * Parent the upload-photo popup is inflated into.
	 */
	private RelativeLayout mainLayout;
	/**
	 * Root of the menu panel; the profile picture, name, location, badges and menu buttons are all
	 * looked up under it.
	 */
	private View menuLayoutMenu;

	/**
	 * Created once, on the thread that first calls setContentView, and reused so every delayed
	 * launch is posted to the same queue.
	 */
	private Handler activityLaunchHandler = null;

	private ImageView myProfilePicture;
	private TextView myUsername;
	private TextView myLocationInfo;
	private TextView messageCount;
	private TextView viewCount;
	private TextView requestCount;
	private TextView mutualMatchesCount;

	/**
	 * Static, so one value is shared by all instances; each navigation click compares it with its
	 * own key to avoid relaunching the current screen.
	 */
	private static String selectedMenuViewTag = null;
	/**
	 * Maps fixed keys such as "messages" or "logout" to menu buttons; it is rebuilt on each
	 * setContentView call.
	 */
	private Map<String, View> menuItems;
	/**
	 * Static record of the banner last shown, so the no-argument showAd can restore it on any
	 * screen; hideAd clears it.
	 */
	private static String lastAdUnitId = null;

	/**
	 * While non-null, loadAvailableProducts does not build a new loader thread; the thread sets it
	 * back to null at the end of its run.
	 */
	private static Thread getProductThread = null;
	/**
	 * The only action the live-event receiver acts on; onResume registers the receiver for it.
	 */
	public static final String LIVE_ACTION = "com.meetlocals.android.live_action";

	/**
	 * Static product table keyed by product id, filled by loadAvailableProducts and read by
	 * processSubscription for the price of a completed purchase.
	 */
	protected static final Map<String, BillingProduct> billingProducts = new TreeMap<String, BillingProduct>();

	/**
	 * Null until onServiceConnected and again after a disconnect; checkExistingSubscriptions and
	 * loadAvailableProducts both call through it.
	 */
	protected IInAppBillingService billingService;
	
	/**
	 * Acts on live events: type 1 is a new message, type 2 a friend request, and any other value
	 * is ignored. The type, thread_id and duid extras must hold decimal integers, because
	 * Integer.valueOf throws NumberFormatException for a missing or non-numeric string.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(LIVE_ACTION)) {
				boolean mutual_match = true;
				Integer type = Integer.valueOf(intent.getExtras().getString("type"));
				if (type == null) {
					type = 0;
				}
				// A new message first re-queries the unread count from the server, so the badge is
				// updated whichever branch runs below.
				if (type == 1) { // Message
					queryMessageCount();
					Integer thread_id = Integer.valueOf(intent.getExtras().getString("thread_id"));
					Integer msg_duid = Integer.valueOf(intent.getExtras().getString("duid"));
					// The extra defaults to "0" when absent, so the flag stays true only when the
					// sender sent exactly 1.
					if (Integer.valueOf(intent.getExtras().getString("mutual_match", "0")) != 1) {
						mutual_match = false;
					}
					if (thread_id == null) {
						thread_id = 0;
					}
					// The cast to MessagesThreadActivity is only evaluated when isActivityOpen
					// returns true, because || short-circuits. If the open thread is the one the
					// message belongs to, the thread refreshes in place; otherwise a popup is
					// shown.
					if (!Utils.isActivityOpen(MenuActivity.this, "MessagesThreadActivity") || (thread_id != ((MessagesThreadActivity)MenuActivity.this).getThreadId())) {
						displayMessagePopup(msg_duid, thread_id, intent.getExtras().getString("username"));
						Utils.vibrateAlert(getApplicationContext());
						// Compares the simple class name as a string; only a mutual-match message
						// arriving while the match game is open highlights its mutual-match
						// button.
						if (mutual_match && (MenuActivity.this.mContext.getClass().getSimpleName().equals("MatchGameActivity"))) {
							((MatchGameActivity)MenuActivity.this.mContext).displayAndBlinkMutualMatchButton();
						}
					} else {
						((MessagesThreadActivity)MenuActivity.this).updateMessageThread();
						Utils.vibrateAlert(getApplicationContext());
					}
				} else if (type == 2) { // Friend request
					// A friend request always shows a popup, whichever screen is open.
					displayFriendRequestPopup(intent.getExtras().getString("username"));
					Utils.vibrateAlert(getApplicationContext());
				}
			}
		}
	};
	
	/**
	 * Posted through runOnUiThread because it touches views. The title bar alert shows messages
	 * plus requests: with 3 unread messages and 2 requests, the title bar gets 5 and this badge
	 * shows "3". A count of zero or null hides the badge and resets its text to "0".
	 */
	private Runnable updateMessageCount = new Runnable() {
		@Override
		public void run() {
			Integer numMessages = getMessageCount();
			titleBar.setNewMessageAlert(getMessageCount() + getRequestCount());
			if ((numMessages != null) && (numMessages > 0)) {
				messageCount.setText(numMessages.toString());
				messageCount.setVisibility(View.VISIBLE);
			} else {
				messageCount.setText("0");
				messageCount.setVisibility(View.GONE);
			}
			messageCount.invalidate();
		}
	};
	
	/**
	 * Same pattern for profile views, except that the title bar alert is not touched.
	 */
	private Runnable updateViewCount = new Runnable() {
		@Override
		public void run() {
			Integer numViews = getViewCount();
			if ((numViews != null) && (numViews > 0)) {
				viewCount.setText(numViews.toString());
				viewCount.setVisibility(View.VISIBLE);
			} else {
				viewCount.setText("0");
				viewCount.setVisibility(View.GONE);
			}
			viewCount.invalidate();
		}
	};

	/**
	 * Public so code outside this class can post it; like the message runnable, it sets the title
	 * bar alert to messages plus requests.
	 */
	public Runnable updateRequestCount = new Runnable() {
		@Override
		public void run() {
			Integer numRequests = getRequestCount();
			titleBar.setNewMessageAlert(getMessageCount() + getRequestCount());
			if ((numRequests != null) && (numRequests > 0)) {
				requestCount.setText(numRequests.toString());
				requestCount.setVisibility(View.VISIBLE);
			} else {
				requestCount.setText("0");
				requestCount.setVisibility(View.GONE);
			}
			requestCount.invalidate();
		}
	};
	
	/**
	 * Unlike the other badge runnables, this one is posted only from onResume, not from the
	 * session change listener.
	 */
	private Runnable updateMutualMatchesCount = new Runnable() {
		@Override
		public void run() {
			Integer numMutualMatches = getMutualMatchesCount();
			if ((numMutualMatches != null) && (numMutualMatches > 0)) {
				mutualMatchesCount.setText(numMutualMatches.toString());
				mutualMatchesCount.setVisibility(View.VISIBLE);
			} else {
				mutualMatchesCount.setText("0");
				mutualMatchesCount.setVisibility(View.GONE);
			}
			mutualMatchesCount.invalidate();
		}
	};
	
	/**
	 * On connect, existing subscriptions are reconciled first; products are fetched only while the
	 * static map is empty, so one successful load serves later activities in the same process.
	 */
	private ServiceConnection billingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			checkExistingSubscriptions();
			if (billingProducts.isEmpty()) {
				loadAvailableProducts();
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}
	};

	public Session getSession() {
		return session;
	}

	public void showAd() {
		showAd(lastAdUnitId);
	}

	/**
	 * Rejects null, empty, "false" and "null" ids, and does nothing when a banner with the same id
	 * is already attached. Otherwise any current banner is removed, the id is remembered, and a
	 * new banner tagged "AD:" plus the id is appended last in the content parent, at the bottom
	 * and centered.
	 */
	public void showAd(String adUnitId) {
		if ((adUnitId != null) && 
				(!adUnitId.equals("false")) && 
				(!adUnitId.equals("null")) &&
				(adUnitId.length() != 0) &&
				(!isAdShowing(adUnitId))) {
			hideAd();
			lastAdUnitId = adUnitId;
			AdView adView = new AdView(this);
		    adView.setAdUnitId(adUnitId);
		    adView.setAdSize(AdSize.BANNER);
		    adView.setTag("AD:" + adUnitId);
		    LinearLayout.LayoutParams adLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    adLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		    menuLayoutContentParent.addView(adView, menuLayoutContentParent.getChildCount(), adLayout);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    adView.loadAd(adRequest);
		}
	}

	/**
	 * Walks the children from last to first, so removing one does not shift the indexes still to
	 * be visited. For example, with children [content, AD:x], only index 1 is removed.
	 */
	public void hideAd() {
	    int numChildren = menuLayoutContentParent.getChildCount();
	    for (int i = (numChildren - 1); i >= 0; i--) {
	    	if ((menuLayoutContentParent.getChildAt(i).getTag() != null) &&
	    			(menuLayoutContentParent.getChildAt(i).getTag().toString().startsWith("AD:"))) {
	    		menuLayoutContentParent.removeViewAt(i);
	    	}
	    }
	    lastAdUnitId = null;
	}
	
	/**
	 * Matches the full tag, so a banner with a different unit id does not count as showing.
	 */
	public boolean isAdShowing(String adUnitId) {
	    int numChildren = menuLayoutContentParent.getChildCount();
	    for (int i = (numChildren - 1); i >= 0; i--) {
	    	if ((menuLayoutContentParent.getChildAt(i).getTag() != null) &&
	    			(menuLayoutContentParent.getChildAt(i).getTag().toString().equals("AD:" + adUnitId))) {
	    		return true;
	    	}
	    }
	    return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (billingService != null) {
			unbindService(billingServiceConnection);
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		menuItems = new HashMap<String, View>();
		if (activityLaunchHandler == null) {
			activityLaunchHandler = new Handler();
		}
		mContext = this;
		super.setContentView(R.layout.fan_layout);
		
		// Any session change re-posts the message, view and request badges on the UI thread; auth
		// key changes are ignored.
		session.setSessionChangeListener(new Session.SessionChangeListener() {
			@Override
			public void onSessionChange() {
				runOnUiThread(updateMessageCount);
				runOnUiThread(updateViewCount);
				runOnUiThread(updateRequestCount);
			}

			@Override
			public void onAuthKeyChange() {
				// Not handled
			}
		});
		
		fan = findViewById(R.id.fan_view);
		fan.setViews(R.layout.main_layout, R.layout.menu_layout);
		fan.setFadeOnMenuToggle(true);
		fan.setAnimationDuration(MENU_ANIMATION_DURATION);
		
		titleBar = findViewById(R.id.titlebar);
		titleBar.setMenuButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});
		
		mainLayout = findViewById(R.id.mainLayout);
		menuLayoutMenu = this.findViewById(R.id.fanView);
		menuLayoutContentParent = this.findViewById(R.id.contentParent);
		menuLayoutContent = findViewById(R.id.content);
		LayoutInflater inflater = LayoutInflater.from(this);
		// attachToRoot is true, so the subclass layout becomes a child of the content area and its
		// ids can be found from the activity.
		inflater.inflate(layoutResID, menuLayoutContent, true);
		
		myProfilePicture = menuLayoutMenu.findViewById(R.id.myProfilePicture);
		// A failure loading the profile picture is swallowed, so menu setup continues without it.
		try {
			ImageLoader.getInstance().displayImage(session.getString("main_pic"), myProfilePicture);
		} catch (Exception e) {
		}

		myUsername = menuLayoutMenu.findViewById(R.id.myUsername);
		// Falls back to the menu title string when the session has no username.
		myUsername.setText(session.getString("username") == null ? getString(R.string.menu_title) : session.getString("username"));
		myLocationInfo = menuLayoutMenu.findViewById(R.id.myLocationInfo);
		// Built only when both city and country are known; otherwise the line stays empty. The
		// form is "age / city, region", where region is the state code for US and CA and the
		// country code elsewhere. For example, age 30, Austin, US, TX gives "30 / Austin, TX".
		StringBuilder loc_sb = new StringBuilder();
		if ((session.getString("city_name") != null) && (session.getString("country_code") != null)) {
			loc_sb.append(session.getString("age"));
			loc_sb.append(" / ");
			loc_sb.append(session.getString("city_name"));
			loc_sb.append(", ");
			if (!session.getString("country_code").equals("US") && !session.getString("country_code").equals("CA")) {
				loc_sb.append(session.getString("country_code"));
			} else {
				loc_sb.append(session.getString("state_code"));
			}
		}
		myLocationInfo.setText(loc_sb.toString());

		// The four badge views that the update runnables write into.
		messageCount = menuLayoutMenu.findViewById(R.id.menu_item_messages_count);
		viewCount = menuLayoutMenu.findViewById(R.id.menu_item_viewedme_count);
		requestCount = menuLayoutMenu.findViewById(R.id.menu_item_friendsandfavs_count);
		mutualMatchesCount = menuLayoutMenu.findViewById(R.id.menu_item_mutual_matches_count);
		
		// Logout has no current-screen check and runs logOut directly.
		menuItems.put("logout", menuLayoutMenu.findViewById(R.id.menu_item_logout));
		menuItems.get("logout").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
			}
		});
		
		// Each navigation entry follows the same steps. It skips the launch when its key equals
		// selectedMenuViewTag, which must therefore be set first. Otherwise it starts the target
		// with FLAG_ACTIVITY_CLEAR_TOP after the animation delay, so an existing instance is
		// brought forward with the activities above it cleared. The menu always closes.
		menuItems.put("editprofile", menuLayoutMenu.findViewById(R.id.menu_item_edit_profile));
		menuItems.get("editprofile").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("editprofile")) {
					Intent i = new Intent(getApplicationContext(), EditProfileActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		menuItems.put("dashboard", menuLayoutMenu.findViewById(R.id.menu_item_home));
		menuItems.get("dashboard").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("dashboard")) {
					Intent i = new Intent(getApplicationContext(), DashboardActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		// Opens the same results screen as "search" below, but with online_only set to "1".
		menuItems.put("onlinenow", menuLayoutMenu.findViewById(R.id.menu_item_onlinenow));
		menuItems.get("onlinenow").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("onlinenow")) {
					Intent i = new Intent(getApplicationContext(), SearchResultActivity.class);
					i.putExtra("online_only", "1");
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});

		// Opens the results screen without the online filter.
		menuItems.put("search", menuLayoutMenu.findViewById(R.id.menu_item_search));
		menuItems.get("search").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("search")) {
					Intent i = new Intent(getApplicationContext(), SearchResultActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		menuItems.put("statusfeed", menuLayoutMenu.findViewById(R.id.menu_item_statusfeed));
		menuItems.get("statusfeed").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("statusfeed")) {
					Intent i = new Intent(getApplicationContext(), StatusUpdateActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		menuItems.put("matchgame", menuLayoutMenu.findViewById(R.id.menu_item_matchgame));
		menuItems.get("matchgame").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("matchgame")) {
					Intent i = new Intent(getApplicationContext(), MatchGameActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		menuItems.put("messages", menuLayoutMenu.findViewById(R.id.menu_item_messages));
		menuItems.get("messages").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("messages")) {
					Intent i = new Intent(getApplicationContext(), MessagesActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		menuItems.put("viewedme", menuLayoutMenu.findViewById(R.id.menu_item_viewedme));
		menuItems.get("viewedme").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("viewedme")) {
					Intent i = new Intent(getApplicationContext(), ViewedMeActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		// The match game label depends on gender: "WOMAN" and "MAN" each get their own string, and
		// any other value gets the default. The session must hold a gender, because equals is
		// called on it.
		if (session.getString("gender").equals("WOMAN")) {
			((Button)menuItems.get("matchgame")).setText(getString(R.string.menu_item_whoscute));
		} else if (session.getString("gender").equals("MAN")) {
			((Button)menuItems.get("matchgame")).setText(getString(R.string.menu_item_wantstomeet));
		} else {
			((Button)menuItems.get("matchgame")).setText(getString(R.string.menu_item_matchgame));
		}
		
		menuItems.put("friendsandfavs", menuLayoutMenu.findViewById(R.id.menu_item_friendsandfavs));
		menuItems.get("friendsandfavs").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("friendsandfavs")) {
					Intent i = new Intent(getApplicationContext(), FriendsAndFavsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		menuItems.put("mutualmatches", menuLayoutMenu.findViewById(R.id.menu_item_mutual_matches));
		menuItems.get("mutualmatches").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("mutualmatches")) {
					Intent i = new Intent(getApplicationContext(), MutualMatchesActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
		
		menuItems.put("settings", menuLayoutMenu.findViewById(R.id.menu_item_settings));
		menuItems.get("settings").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("settings")) {
					Intent i = new Intent(getApplicationContext(), AccountSettingsActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});

		menuItems.put("feedback", menuLayoutMenu.findViewById(R.id.menu_item_feedback));
		menuItems.get("feedback").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!selectedMenuViewTag.equals("feedback")) {
					Intent i = new Intent(getApplicationContext(), FeedbackActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityDelayed(i);
				}
				fan.hideMenu();
			}
		});
	}
	
	/**
	 * Uses the menu animation length, 500 ms, as the delay.
	 */
	protected void startActivityDelayed(Intent i) {
		startActivityDelayed(i, MENU_ANIMATION_DURATION);
	}
	
	/**
	 * Null intents are ignored. The launch is posted on activityLaunchHandler, so setContentView
	 * must already have created it.
	 */
	protected void startActivityDelayed(final Intent nextActivityIntent, long delayMillis) {
		if (nextActivityIntent != null) {
			activityLaunchHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startActivity(nextActivityIntent);
				}
			}, delayMillis);
		}		
	}
	
	/**
	 * Records the key the navigation handlers compare against; it should be one of the menuItems
	 * keys, such as "messages".
	 */
	protected void setSelectedMenuItem(String viewTag) {
		selectedMenuViewTag = viewTag;
		for (String key : menuItems.keySet()) {
			View currentView = menuItems.get(key);
		}
	}
	
	/**
	 * Exposed so subclasses and helpers can add overlays above the content, as
	 * showUploadPhotoPopup does.
	 */
	public RelativeLayout getMainLayoutView() {
		return mainLayout;
	}
	
	public void addMainLayoutContent(View view) {
		mainLayout.addView(view);
	}
	
	public ViewGroup getLayoutContentView() {
		return menuLayoutContent;
	}

	public ViewGroup getLayoutContentParentView() {
		return menuLayoutContentParent;
	}

	public void addLayoutContent(View view) {
		menuLayoutContent.addView(view);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			unregisterReceiver(receiver);
		} catch (Exception e) {
		}
		hideLoadingMessage(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		runOnUiThread(updateMessageCount);
		runOnUiThread(updateViewCount);
		runOnUiThread(updateRequestCount);
		runOnUiThread(updateMutualMatchesCount);
		if (!MyApplication.hasConnection()) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.NoNetworkTitle)).setMessage(getString(R.string.NoNetworkError))
					.setCancelable(false)
					.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
							System.exit(0);
						}
					}).create();
			alertDialog.show();
		} else {
			IntentFilter filter = new IntentFilter();
			filter.addAction(LIVE_ACTION);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			registerReceiver(receiver, filter);
		}
		
		Handler displayPopupHandler = new Handler();
		displayPopupHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new PopupManager(mContext).loadPopup(menuLayoutContent);
			}
		}, 1250);
	}

	/**
	 * Created lazily by the first showUploadPhotoPopup call and kept for the life of the activity.
	 */
	private ViewGroup uploadPhotoWindow = null;
	
	@Override
	public void onBackPressed() {
		if (fan.isOpen()) {
			fan.hideMenu();
		} else if ((uploadPhotoWindow != null) && (uploadPhotoWindow.getVisibility() == View.VISIBLE)) {
			hideUploadPhotoPopup();
		} else {
			super.onBackPressed(); //Let normal event handler occur
		}
	}

	/**
	 * Stores the server's unread count in the session under "new_messages", which getMessageCount
	 * reads. The loading message is hidden whether or not the call succeeded.
	 */
	protected void queryMessageCount() {
		GPNicheApiCall remoteApiCall = new GPNicheApiCall("messaging.get_num_messages", session.getApiAuth());
		remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				if (success && !jsonResponse.isNull("result")) {
					session.setValue("new_messages", jsonResponse.optJSONObject("result").optInt("new_messages"));
				}
				hideLoadingMessage();
			}
		});
		remoteApiCall.call();
	}
	
	/**
	 * Session counters default to 0 when absent, so the badge runnables hide their badge.
	 */
	protected Integer getMessageCount() {
		return session.getInt("new_messages", 0);
	}
	
	protected Integer getViewCount() {
		return session.getInt("views", 0);
	}
	
	protected Integer getRequestCount() {
		return session.getFriendRequestCount();
	}
	
	protected Integer getMutualMatchesCount() {
		return session.getInt("num_mutual_matches", 0);
	}
	
	/**
	 * The server response is ignored: the local session is cleared and the welcome screen opened
	 * even if the logout call failed. finish then removes this screen.
	 */
	public void logOut() {
		showLoadingMessage(R.string.LoggingOut);
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.logout", session.getApiAuth());
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				session.logout();
				fan.hideMenu();
				Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
				hideLoadingMessage();
			}
		});
		remoteApi.call();
	}
	
	/**
	 * The profile picture is reloaded each time the menu opens, so a newly changed main picture
	 * appears.
	 */
	private void toggleMenu() {
		if (fan.isOpen()) {
			fan.hideMenu();
		} else {
			ImageLoader.getInstance().displayImage(session.getString("main_pic"), myProfilePicture);
			fan.showMenu();
		}
	}

	protected void gotoSearch() {
		gotoSearch(false);
	}

	/**
	 * true opens the search form and false opens the results; the current activity finishes either
	 * way.
	 */
	protected void gotoSearch(boolean showForm) {
		if (showForm) {
			startActivity(new Intent(getApplicationContext(), SearchFormActivity.class));
		} else {
			startActivity(new Intent(getApplicationContext(), SearchResultActivity.class));
		}
		finish();
	}

	protected void gotoMatchGame() {
		startActivity(new Intent(getApplicationContext(), MatchGameActivity.class));
		finish();
	}

	/**
	 * The username is substituted for the "{username}" placeholder and must be non-null, because
	 * String.replace throws on a null replacement. View opens the thread, passing duid, thread id
	 * and username as extras.
	 */
	private void displayMessagePopup(final int duid, final int threadId, final String username) {
		runOnUiThread(updateMessageCount);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(getString(R.string.message_popup_title));
		alertDialogBuilder.setMessage(getString(R.string.message_popup_message).replace("{username}", username))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.message_popup_button_view), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				Intent i = new Intent(getApplicationContext(), MessagesThreadActivity.class);
				i.putExtra("duid", duid);
				i.putExtra("thread_id", threadId);
				i.putExtra("username", username);
				startActivity(i);
			}
		})
		.setNegativeButton(getString(R.string.message_popup_button_dismiss),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * View opens friends and favorites with show_requests set to 1; the request badge is refreshed
	 * before the dialog appears.
	 */
	private void displayFriendRequestPopup(final String username) {
		runOnUiThread(updateRequestCount);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
		alertDialogBuilder.setTitle(getString(R.string.friendrequest_popup_title));
		alertDialogBuilder.setMessage(getString(R.string.friendrequest_popup_message).replace("{username}", username))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.friendrequest_popup_button_view), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				Intent i = new Intent(getApplicationContext(), FriendsAndFavsActivity.class);
				i.putExtra("show_requests", 1);
				startActivity(i);
			}
		})
		.setNegativeButton(getString(R.string.friendrequest_popup_button_dismiss),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * duid must be non-null because toString is called on it. The result dialog has an empty title
	 * on success and an error title otherwise.
	 */
	protected void blockUser(Integer duid) {
		showLoadingMessage(R.string.BlockingUser);
		GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.block_user", session.getApiAuth());
		remoteApiCall.setParam("block_duid", duid.toString());
		remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();
				String alertTitle;
				String alertMessage;
				if (success) {
					alertTitle = "";
					alertMessage = getString(R.string.UserBlocked);
				} else {
					alertTitle = getString(R.string.Error);
					alertMessage = getString(R.string.UnableToBlockUser);
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				AlertDialog alertDialog = alertDialogBuilder.setTitle(alertTitle).setMessage(alertMessage)
						.setCancelable(false)
						.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
				alertDialog.show();
			}
		});
		remoteApiCall.call();
	}

	/**
	 * Mirrors blockUser with the unblock method, parameter and strings.
	 */
	protected void unblockUser(Integer duid) {
		showLoadingMessage(R.string.UnBlockingUser);
		GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.unblock_user", session.getApiAuth());
		remoteApiCall.setParam("unblock_duid", duid.toString());
		remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();
				String alertTitle;
				String alertMessage;
				if (success) {
					alertTitle = "";
					alertMessage = getString(R.string.UserUnBlocked);
				} else {
					alertTitle = getString(R.string.Error);
					alertMessage = getString(R.string.UnableToUnBlockUser);
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				AlertDialog alertDialog = alertDialogBuilder.setTitle(alertTitle).setMessage(alertMessage)
						.setCancelable(false)
						.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).create();
				alertDialog.show();
			}
		});
		remoteApiCall.call();
	}
	
	/**
	 * Nothing is sent until the user confirms. OK sends the report with reported_from set to
	 * "profile", then shows a result dialog like blockUser's.
	 */
	protected void reportUser(final Integer duid) {
		AlertDialog alertDialog = new AlertDialog.Builder(mContext).setTitle("")
				.setMessage(getString(R.string.ConfirmReportUser))
				.setCancelable(true)
				.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						showLoadingMessage(R.string.ReportingUser);
						GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.report_user", session.getApiAuth());
						remoteApiCall.setParam("scammer_duid", duid.toString());
						remoteApiCall.setParam("reported_from", "profile");
						remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
							@Override
							public void onResponse(boolean success, JSONObject jsonResponse) {
								hideLoadingMessage();
								String alertTitle;
								String alertMessage;
								if (success) {
									alertTitle = "";
									alertMessage = getString(R.string.UserReported);
								} else {
									alertTitle = getString(R.string.Error);
									alertMessage = getString(R.string.UnableToReportUser);
								}
								AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
								AlertDialog alertDialog = alertDialogBuilder.setTitle(alertTitle).setMessage(alertMessage)
										.setCancelable(false)
										.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										}).create();
								alertDialog.show();
							}
						});
						remoteApiCall.call();					
					}
				})
				.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create();
		alertDialog.show();
	}
	
	/**
	 * Runs only for non-paying members. It pages through owned subscriptions with billing API
	 * version 3, following the continuation token until it is null or a response is not OK.
	 */
	protected void checkExistingSubscriptions() {
        if ((session != null) && (!session.isPayingMember())) {
			try {
	            String continuationToken = null;
	            do {
					Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "subs", continuationToken);
		            // RESPONSE_CODE 0 is the billing OK result; any other code nulls the token so
		            // the loop ends.
		            if (ownedItems.getInt("RESPONSE_CODE") == 0) {
		                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		                ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		                for (int i = 0; i < purchaseDataList.size(); ++i) {
		                	String purchaseData = purchaseDataList.get(i);
		                    String signature = signatureList.get(i);
	                		JSONObject vp = new JSONObject(purchaseData);
	                		// Only purchases whose developerPayload equals this user's duid are
	                		// considered.
	                		if (vp.optString("developerPayload", "").equals(session.getString("duid"))) {
		                        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which fits in an int.
		                        // A purchase made 3 days ago is sent on and one made 8 days ago is
		                        // skipped. isPayingMember is checked again per item, so later
		                        // items stop once the session reports a paid membership.
		                        if ((System.currentTimeMillis() < (vp.getLong("purchaseTime") + (7 * 24 * 60 * 60 * 1000))) && (!session.isPayingMember())) {
				                    // false keeps this pass quiet: no loading message, while
				                    // refreshLogin still runs after the server accepts the
				                    // receipt.
				                    processSubscription(purchaseData, signature, false);
		                        }
	                		}
		                }
		            } else {
		            	continuationToken = null;
		            }
    			} while (continuationToken != null);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * A new thread is built only when none is pending. It fetches product ids from the server
	 * synchronously with call(false) and keeps the ids not already in the map. It then asks
	 * billing for their subscription details and, on an OK response, clears the map and refills it
	 * keyed by productId.
	 */
	protected void loadAvailableProducts() {
		if (getProductThread == null) {
			getProductThread = new Thread(new Runnable() {
				@Override
				public void run() {
					GPNicheApiCall remoteApi = new GPNicheApiCall("billing.get_products", session.getApiAuth());
					JSONObject apiResponse = remoteApi.call(false);
					if ((apiResponse != null) && (!apiResponse.isNull("result"))) {
						ArrayList<String> skuList = new ArrayList<String>();
						JSONArray supportedProducts = apiResponse.optJSONArray("result");
						for (int i = 0; i < supportedProducts.length(); i++) {
							String prodId = supportedProducts.optJSONObject(i).optString("prod_id");
							if ((prodId != null) && (!billingProducts.containsKey(prodId))) {
								skuList.add(prodId);
							}
						}
						if (!skuList.isEmpty()) {
							Bundle querySkus = new Bundle();
							querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
							try {
								Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);
								if (skuDetails.getInt("RESPONSE_CODE") == 0) {
									billingProducts.clear();
									ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
									for (String response : responseList) {
										JSONObject object = new JSONObject(response);
										String sku = object.getString("productId");
										billingProducts.put(sku, new BillingProduct(object)); 
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Reset at the end of every run, including failed ones, so a later call can
					// build a fresh loader.
					getProductThread = null;
				}
			});
		}
		// Starts the thread unless it is already running.
		if (!getProductThread.isAlive()) {
			getProductThread.start();
		}
	}

	/**
	 * Sends every purchase field plus the signature to the receipt handler. fromPurchase marks a
	 * purchase just made: it shows the upgrade loading message now, and if the purchase JSON fails
	 * to parse, existing subscriptions are re-checked.
	 */
	protected void processSubscription(final String purchaseData, final String signature, final boolean fromPurchase) {
		if (fromPurchase) {
            showLoadingMessage(getString(R.string.UpgradeMessage));
		}
		try {
			final JSONObject vp = new JSONObject(purchaseData);
			GPNicheApiCall remoteApiCall = new GPNicheApiCall("billing.google_receipt_handler", session.getApiAuth());
			remoteApiCall.setParam("apiVersion", "3");
			remoteApiCall.setParam("duid", session.getString("duid"));
			remoteApiCall.setParam("orderId", vp.optString("orderId"));
			remoteApiCall.setParam("packageName", vp.optString("packageName"));
			remoteApiCall.setParam("productId", vp.optString("productId"));
			remoteApiCall.setParam("purchaseTime", vp.optString("purchaseTime"));
			remoteApiCall.setParam("purchaseState", vp.optString("purchaseState"));
			remoteApiCall.setParam("developerPayload", vp.optString("developerPayload"));
			remoteApiCall.setParam("purchaseToken", vp.optString("purchaseToken"));
			remoteApiCall.setParam("signature", signature);
			remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
				@Override
				public void onResponse(boolean success, JSONObject pbResponse) {
					hideLoadingMessage(true);
					if (success) {
						// The product id must be present in billingProducts, because getPrice is
						// called on the lookup result. The currency code comes from the default
						// locale's currency format, not from the product.
						String priceStr = billingProducts.get(vp.optString("productId")).getPrice();
						NumberFormat formatter = NumberFormat.getCurrencyInstance();
						TrackingManager.trackPurchase(mContext, session.getString("duid", ""), priceStr, formatter.getCurrency().getCurrencyCode());
                        // silent is false here, so the upgrade dialog can appear once login
                        // refreshes.
                        refreshLogin(fromPurchase, false);
					}
				}
			});
			remoteApiCall.call();
		} catch (Exception e) {
			e.printStackTrace();
			hideLoadingMessage();
			if (fromPurchase) {
				checkExistingSubscriptions();
			}
		}
	}

	/**
	 * The no-argument form is silent: no loading message and no upgrade dialog.
	 */
	protected void refreshLogin() {
		refreshLogin(false, true);
	}

	/**
	 * The loading message appears only for a non-silent refresh that follows a purchase. Login is
	 * redone with the stored md5. On success, a non-silent call passes onUpgradeComplete whether
	 * membership is anything other than "FREE", on the UI thread.
	 */
	protected void refreshLogin(final boolean fromPurchase, final boolean silent) {
		if (fromPurchase && !silent) {
            showLoadingMessage(getString(R.string.UpgradeMessage));
		}
		AuthHelper.loginMd5(this, session.getString("md5"), new AuthHelper.LoginListener() {
			@Override
			public void onLogin(boolean success, JSONObject response) {
				hideLoadingMessage();
				if (success && !response.isNull("result") && !silent) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onUpgradeComplete(!session.getString("membership").equals("FREE"));
						}
					});
				}
			}
		});
	}

	/**
	 * Shows the success dialog only when upgraded; a false argument does nothing.
	 */
	protected void onUpgradeComplete(boolean isUpgraded) {
		if (isUpgraded) {
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        	AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.PurchaseSuccessTitle)).setMessage(getString(R.string.PurchaseSuccessMessage))
        			.setCancelable(false)
        			.setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int id) {
        					dialog.cancel();
        				}
        			}).create();
        	alertDialog.show();
		}
	}
	
	protected void showUploadPhotoPopup() {
		showUploadPhotoPopup(null);
	}
	
	/**
	 * The first call inflates the popup into the main layout and wires its buttons. customMessage
	 * is applied only on that first call, so later calls reuse the view and ignore it.
	 */
	protected void showUploadPhotoPopup(String customMessage) {
		if (uploadPhotoWindow == null) {
			View view = getLayoutInflater().inflate(R.layout.upload_photo_popup, getMainLayoutView(), true);
			uploadPhotoWindow = view.findViewById(R.id.uploadPhotoWindow);
			uploadPhotoWindow.setVisibility(View.GONE);
			uploadPhotoWindow.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Consuming every touch keeps taps from reaching the views beneath the popup.
					return true;
				}
			});
			if (customMessage != null) {
				TextView uploadPhotoMessage2 = view.findViewById(R.id.uploadPhotoMessage2);
				uploadPhotoMessage2.setText(customMessage);
			}
			Button uploadPhotoNowButton = view.findViewById(R.id.uploadPhotoNowButton);
			uploadPhotoNowButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideUploadPhotoPopup();
					Intent i = new Intent(mContext, EditPhotosActivity.class);
					i.putExtra("upload", Boolean.valueOf(true));
					startActivity(i);
				}
			});
			Button uploadPhotoLaterButton = view.findViewById(R.id.uploadPhotoLaterButton);
			uploadPhotoLaterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideUploadPhotoPopup();
				}
			});
		}
		// Hiding first resets a visible popup, so a repeat call restarts the 350 ms slide-in from
		// the top.
		hideUploadPhotoPopup();
		uploadPhotoWindow.setAnimation(AnimationFactory.inFromTopAnimation(350, null));
		uploadPhotoWindow.setVisibility(View.VISIBLE);
	}
	
	protected void hideUploadPhotoPopup() {
		// Does nothing unless the popup exists and is visible.
		if ((uploadPhotoWindow != null) && (uploadPhotoWindow.getVisibility() == View.VISIBLE)) {
			uploadPhotoWindow.setAnimation(AnimationFactory.outToTopAnimation(350, null));
			uploadPhotoWindow.setVisibility(View.GONE);
		}
	}
	
	public void showQuickChatDialog(int duid, String username) {
		showQuickChatDialog(duid, username, null);
	}

	/**
	 * listener may be null, as the shorter overload passes. The tag "quickchat" is what
	 * hideQuickChatDialog searches for.
	 */
	public void showQuickChatDialog(int duid, String username, QuickChatDialogFragment.QuickChatListener listener) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		QuickChatDialogFragment frag = QuickChatDialogFragment.newInstance(duid, username);
		frag.setListener(listener);
		frag.show(ft, "quickchat");
	}

	public void hideQuickChatDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("quickchat");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    // Commits even when no fragment matched, leaving an empty transaction.
	    ft.commit();
	}

	public void showSendWinkDialog(int duid, String username) {
		showSendWinkDialog(duid, username, null);
	}

	public void showSendWinkDialog(int duid, String username, SendWinkDialogFragment.SendWinkListener listener) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		SendWinkDialogFragment frag = SendWinkDialogFragment.newInstance(duid, username);
		frag.setListener(listener);
		// Tagged "sendwink" so hideSendWinkDialog can find it.
		frag.show(ft, "sendwink");
	}

	public void hideSendWinkDialog() {
	    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
	    Fragment prev = getSupportFragmentManager().findFragmentByTag("sendwink");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.commit();
	}

	public void showProfile(String duid) {
		showProfile(duid, null);
	}

	public void showProfile(String duid, String showPic) {
		// Opens the profile only for a non-null duid that differs from the single excluded id
		// compared here; show_pic is added only when given.
		if ((duid != null) && (!duid.equals(String.valueOf(69)))) {
			Intent i = new Intent(getApplicationContext(), ProfileActivity.class);
			i.putExtra("duid", duid);
			if (showPic != null) {
				i.putExtra("show_pic", showPic);
			}
			startActivity(i);
		}
	}
}
