/*
 * Shows an account settings screen built on a ViewFlipper. Child 0 is a menu whose rows flip to
 * the login, profile, notification and blocked-user panes, and back returns to child 0 before
 * leaving the activity. On creation it loads the settings JSON from the remote API into the
 * accountSettings field, and refreshUI copies those values into the form widgets. Each save button
 * sends only its own pane's fields to the same modify call, and the shared responseHandler either
 * reloads the settings and returns to the menu or shows the server's errors. Blocked users are
 * listed by an adapter that reports its load events back here, and touching the version label
 * eight times toggles dev mode and restarts from the splash screen.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.bribevan.android.Constants;
import com.bribevan.android.MyApplication;
import com.bribevan.android.R;
import com.bribevan.android.adapters.BlockListAdapter;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.GPNicheApiCall.ApiResponseHandler;
import com.bribevan.android.util.LocaleUtils;
import com.bribevan.android.util.Utils;

import org.json.JSONObject;

/**
 * Uses titleBar, session and the loading and ad helpers inherited from MenuActivity. The child
 * indices 0 to 4 passed to setDisplayedChild must match the order of the flipper's children in the
 * account_settings layout.
 */
public class AccountSettingsActivity extends MenuActivity {

	private ViewFlipper accountSettingsMain;

	private ViewGroup accountSettingsLoginSettings;
	private ViewGroup accountSettingsProfileSettings;
	private ViewGroup accountSettingsNotificationSettings;
	private ViewGroup accountSettingsChangeLanguage;
	private View accountSettingsChangeLanguageDivider;
	private ViewGroup accountSettingsManageBlockedUsers;

	private EditText newEmail;
	private Button buttonChangeEmail;

	private EditText currentPassword;
	private EditText newPassword;
	private Button buttonChangePassword;

	private CheckBox checkboxDiscreet;
	private CheckBox checkboxInactive;
	private TextView accountSettingsProfileMore;
	private TextView accountSettingsProfileMoreLink;
	private Button buttonSaveProfileSettings;

	private CheckBox checkboxMailMatches;
	private CheckBox checkboxPushNotifications;
	private Button buttonSaveNotificationSettings;

	private ListView blockedList;
	private BlockListAdapter blockListAdapter;

	/**
	 * Holds the last result object from user.get_account_settings. It stays null until the first
	 * successful load, and refreshUI reads it without a null check, so refreshUI must run only
	 * after it is set.
	 */
	private JSONObject accountSettings;

	private Context mContext;

	/**
	 * Counts touch-downs on the version label and is never reset, so dev mode toggles only on
	 * exactly the eighth touch, not on the sixteenth or later ones.
	 */
	private int clickCount = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns early when the inherited check blocks this page, and then none of the views or
		// listeners below are bound.
		if (isPageBlocked(true, false)) {
			return;
		}

		setContentView(R.layout.account_settings);

		// Keeps the activity itself so the dialog builders inside anonymous listeners get an
		// activity context rather than the listener instance.
		mContext = this;

		accountSettingsMain = findViewById(R.id.accountSettingsMain);

		accountSettingsLoginSettings = findViewById(R.id.accountSettingsLoginSettings);
		accountSettingsLoginSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Index 1 is the login pane. Swapping the menu button for the back button marks a
				// sub-pane, and onBackPressed undoes that swap.
				accountSettingsMain.setDisplayedChild(1);
				titleBar.hideMenuButton();
				titleBar.showBackButton();
				titleBar.setTitle(getString(R.string.LoginSettings));
			}
		});

		accountSettingsProfileSettings = findViewById(R.id.accountSettingsProfileSettings);
		accountSettingsProfileSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				accountSettingsMain.setDisplayedChild(2);
				titleBar.hideMenuButton();
				titleBar.showBackButton();
				titleBar.setTitle(getString(R.string.ProfileSettings));
			}
		});

		accountSettingsNotificationSettings = findViewById(R.id.accountSettingsNotificationSettings);
		accountSettingsNotificationSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				accountSettingsMain.setDisplayedChild(3);
				titleBar.hideMenuButton();
				titleBar.showBackButton();
				titleBar.setTitle(getString(R.string.NotificationSettings));
			}
		});

		findViewById(R.id.accountSettingsWywaSettings).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), WywaSettingsActivity.class));
			}
		});

		// The row's second child is the description text, and its {language} placeholder is filled
		// with the current language name.
		accountSettingsChangeLanguage = findViewById(R.id.accountSettingsChangeLanguage);
		((TextView) accountSettingsChangeLanguage.getChildAt(1)).setText(getString(R.string.AccountSettingsLanguageDescription).replace("{language}", LocaleUtils.getLanguageName()));
		accountSettingsChangeLanguage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LocaleUtils.promptUserLanguageSelection(AccountSettingsActivity.this, SplashscreenActivity.class);
			}
		});

		accountSettingsChangeLanguageDivider = findViewById(R.id.accountSettingsChangeLanguageDivider);

		// do not show choice of language if there is only one
		if (Constants.ALLOWED_LANGUAGES.length < 2) {
			accountSettingsChangeLanguage.setVisibility(ViewGroup.GONE);
			accountSettingsChangeLanguageDivider.setVisibility(View.GONE);
		}

		accountSettingsManageBlockedUsers = findViewById(R.id.accountSettingsManageBlockedUsers);
		accountSettingsManageBlockedUsers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The blocked-user list is fetched each time this pane opens rather than once in
				// onCreate.
				accountSettingsMain.setDisplayedChild(4);
				titleBar.hideMenuButton();
				titleBar.showBackButton();
				titleBar.setTitle(getString(R.string.ManageBlockedUsers));
				refreshBlockList();
			}
		});

		newEmail = findViewById(R.id.newEmail);
		buttonChangeEmail = findViewById(R.id.buttonChangeEmail);
		buttonChangeEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateEmail();
			}
		});

		currentPassword = findViewById(R.id.currentPassword);
		// The typeface is set explicitly and masking is applied through a transformation method,
		// so the text is hidden while the field keeps the default font.
		currentPassword.setTypeface(Typeface.DEFAULT);
		currentPassword.setTransformationMethod(new PasswordTransformationMethod());
		newPassword = findViewById(R.id.newPassword);
		newPassword.setTypeface(Typeface.DEFAULT);
		newPassword.setTransformationMethod(new PasswordTransformationMethod());
		buttonChangePassword = findViewById(R.id.buttonChangePassword);
		buttonChangePassword.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updatePassword();
			}
		});

		checkboxDiscreet = findViewById(R.id.checkboxDiscreet);
		checkboxInactive = findViewById(R.id.checkboxInactive);
		accountSettingsProfileMore = findViewById(R.id.accountSettingsProfileMore);
		// The extra profile text starts hidden, and the link below flips it between visible and
		// gone on each tap.
		accountSettingsProfileMore.setVisibility(View.GONE);
		accountSettingsProfileMoreLink = findViewById(R.id.accountSettingsProfileMoreLink);
		accountSettingsProfileMoreLink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (accountSettingsProfileMore.getVisibility() == View.VISIBLE) {
					accountSettingsProfileMore.setVisibility(View.GONE);
				} else {
					accountSettingsProfileMore.setVisibility(View.VISIBLE);
				}
			}
		});
		buttonSaveProfileSettings = findViewById(R.id.buttonSaveProfileSettings);
		buttonSaveProfileSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateProfileSettings();
			}
		});

		checkboxMailMatches = findViewById(R.id.checkboxMailMatches);
		checkboxPushNotifications = findViewById(R.id.checkboxPushNotifications);
		buttonSaveNotificationSettings = findViewById(R.id.buttonSaveNotificationSettings);
		buttonSaveNotificationSettings.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				updateNotificationSettings();
			}
		});

		blockListAdapter = new BlockListAdapter(this, R.layout.block_list_item);
		blockListAdapter.setAdapterListener(new AdapterListener() {

			@Override
			public void onAdapterEvent(AdapterEvent event, Object... params) {
				// Every load outcome hides the loading message. Only a timeout also shows a
				// non-cancelable dialog, and its OK button just dismisses it.
				switch (event) {
					case NEW_REQUEST:
						showLoadingMessage();
						break;

					case LOAD_SUCCESS:
						hideLoadingMessage();
						break;

					case LOAD_EMPTY:
						hideLoadingMessage();
						break;

					case LOAD_FAIL:
						hideLoadingMessage();
						break;

					case LOAD_TIMEOUT:
						hideLoadingMessage();

						AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
						builder.setTitle(getString(R.string.Error));
						builder.setMessage(getString(R.string.TimeoutError)).setCancelable(false).setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});

						AlertDialog alert = builder.create();
						alert.show();
						break;

					case PROFILE_CLICK:
						// The adapter passes the profile id as the first param, and it must be a
						// String or this cast throws.
						String duid = (String) params[0];
						showProfile(duid);
						break;
				}
			}
		});
		blockedList = findViewById(R.id.blockedList);
		blockedList.setAdapter(blockListAdapter);

		titleBar.setTitle(getString(R.string.menu_item_settings));
		titleBar.setBackButtonClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		titleBar.hideBackButton();
		titleBar.showMenuButton();

		// The version stays empty if the package lookup fails, and in dev mode the label would
		// then read just ".dev".
		String version = "";

		try {
			version = getString(R.string.Version) + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}

		if (MyApplication.isDevMode()) {
			version = version + ".dev";
		}

		TextView versionString = findViewById(R.id.versionString);
		versionString.setText(version);
		versionString.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int eventAction = event.getAction();
				// Masking the action strips the pointer-index bits, so a down event is still
				// matched as ACTION_DOWN. Returning false leaves the touch unconsumed.
				switch (eventAction & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						clickCount++;

						// Example: the first seven touch-downs only increment the counter, and the
						// eighth makes it 8 and calls toggleDevMode.
						if (clickCount == 8) {
							toggleDevMode();
						}

						break;
				}
				return false;
			}
		});

		refreshAccountSettings();
	}

	@Override
	public void onResume() {
		super.onResume();

		setSelectedMenuItem("settings");
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only from the menu at child 0. From any pane it returns to the
		// menu and restores the menu button and the settings title.
		if (accountSettingsMain.getDisplayedChild() == 0) {
			super.onBackPressed();
		} else {
			accountSettingsMain.setDisplayedChild(0);
			titleBar.hideBackButton();
			titleBar.showMenuButton();
			titleBar.setTitle(getString(R.string.menu_item_settings));
		}
	}

	private void refreshUI() {
		// Missing keys fall back to defaults: the email becomes empty, the discreet, inactive and
		// mail flags become unchecked, and push notifications become checked. Both password fields
		// are cleared on every refresh, so typed passwords do not survive a reload.
		newEmail.setText(accountSettings.optString("email", ""));
		currentPassword.setText(null);
		newPassword.setText(null);
		checkboxDiscreet.setChecked(accountSettings.optBoolean("discreet_profile", false));
		checkboxInactive.setChecked(accountSettings.optBoolean("inactive_profile", false));
		checkboxMailMatches.setChecked(accountSettings.optBoolean("accept_email", false));
		checkboxPushNotifications.setChecked(accountSettings.optBoolean("push_enabled", true));
	}

	private void refreshBlockList() {
		// The search reports its progress through the AdapterListener set in onCreate, which shows
		// and hides the loading message.
		blockListAdapter.executeSearch();
	}

	private void refreshAccountSettings() {
		showLoadingMessage();

		// A response succeeds only when the call reports success and carries a non-null "result".
		// Then the result is stored and the form refreshed. Any other case shows a dialog whose
		// only button closes the activity. show_ad is read from any non-null response, even a
		// failed one.
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.get_account_settings", session.getApiAuth());
		remoteApi.setResponseHandler(new ApiResponseHandler() {

			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();

				if (jsonResponse != null) {
					showAd(jsonResponse.optString("show_ad", null));
				}

				if (success) {
					Utils.log(jsonResponse.toString());

					if (jsonResponse != null && !jsonResponse.isNull("result")) {
						accountSettings = jsonResponse.optJSONObject("result");
						refreshUI();

						return;
					}
				}

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error)).setMessage(getString(R.string.error_loading_profile)).setCancelable(false).setNeutralButton(getString(R.string.GoBack), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						finish();
					}
				}).create();
				alertDialog.show();
			}
		});
		remoteApi.call();
	}

	private void updateEmail() {
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.mod_account_settings", session.getApiAuth());
		// Each update method sends only its own pane's fields to user.mod_account_settings, and
		// all four share responseHandler.
		remoteApi.setParam("email", newEmail.getText().toString());
		remoteApi.setResponseHandler(responseHandler);
		remoteApi.call();
	}

	private void updatePassword() {
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.mod_account_settings", session.getApiAuth());
		remoteApi.setParam("current_password", currentPassword.getText().toString());
		remoteApi.setParam("new_password", newPassword.getText().toString());
		remoteApi.setResponseHandler(responseHandler);
		remoteApi.call();
	}

	private void updateProfileSettings() {
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.mod_account_settings", session.getApiAuth());
		// Checkbox states go to the server as the strings "1" and "0", while the load side reads
		// them back with optBoolean.
		remoteApi.setParam("discreet_profile", (checkboxDiscreet.isChecked() ? "1" : "0"));
		remoteApi.setParam("inactive_profile", (checkboxInactive.isChecked() ? "1" : "0"));
		remoteApi.setResponseHandler(responseHandler);
		remoteApi.call();
	}

	private void updateNotificationSettings() {
		GPNicheApiCall remoteApi = new GPNicheApiCall("user.mod_account_settings", session.getApiAuth());
		remoteApi.setParam("accept_email", (checkboxMailMatches.isChecked() ? "1" : "0"));
		remoteApi.setParam("push_enabled", (checkboxPushNotifications.isChecked() ? "1" : "0"));
		remoteApi.setResponseHandler(responseHandler);
		remoteApi.call();
	}

	/**
	 * On success this handler reloads settings from the server and calls onBackPressed to return
	 * to the menu. On failure it shows an error dialog, and dismissing that dialog also reloads
	 * the settings, so the form reverts to the server's values.
	 */
	private ApiResponseHandler responseHandler = new ApiResponseHandler() {

		@Override
		public void onResponse(boolean success, JSONObject jsonResponse) {
			if (success) {
				refreshAccountSettings();
				onBackPressed();
			} else {
				// This generic message is used unless the response carries a non-null "errors"
				// entry.
				String message = getString(R.string.UnableToSaveProfile);

				if (jsonResponse != null && !jsonResponse.isNull("errors")) {
					StringBuilder errors = new StringBuilder();

					if (jsonResponse.optJSONArray("errors") != null) {
						// Each array entry is appended with a trailing newline, so the errors
						// ["a","b"] give the message "a\nb\n".
						for (int i = 0; i < jsonResponse.optJSONArray("errors").length(); i++) {
							errors.append(jsonResponse.optJSONArray("errors").optString(i) + "\n");
						}
					}

					message = errors.toString();
				}

				// we error-out
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
				AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(R.string.Error)).setMessage(message).setCancelable(false).setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
						refreshAccountSettings();
						dialog.cancel();
					}
				}).create();
				alertDialog.show();
			}
		}
	};

	/**
	 * position is the adapter row to drop once the server confirms the unblock. On failure the row
	 * stays in the list and only the loading message is hidden.
	 */
	public void removeFromBlockList(Integer duid, final int position) {
		showLoadingMessage(R.string.UnBlockingUser);

		GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.unblock_user", session.getApiAuth());
		remoteApiCall.setParam("unblock_duid", duid.toString());
		remoteApiCall.setResponseHandler(new ApiResponseHandler() {

			@Override
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();

				if (success) {
					blockListAdapter.removeItem(position);
				}
			}
		});
		remoteApiCall.call();
	}

	/**
	 * Flips the stored dev-mode flag, clears the activity stack and starts the splash screen
	 * fresh. This activity then finishes, so the app restarts under the new mode.
	 */
	public void toggleDevMode() {
		hideLoadingMessage(true);

		// The new mode is the inverse of the current one, so each call switches it between on and
		// off.
		MyApplication.setDevMode(!MyApplication.isDevMode());
		clearStack();

		Intent i = new Intent(getApplicationContext(), SplashscreenActivity.class);
		startActivity(i);
		finish();
	}
}
