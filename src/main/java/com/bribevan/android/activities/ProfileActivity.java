package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.adapters.ProfileImageAdapter;
import com.bribevan.android.layout.IconContextMenu;
import com.bribevan.android.layout.IconContextMenu.IconContextMenuOnClickListener;
import com.bribevan.android.layout.PhotoViewPager;
import com.bribevan.android.util.FormOptions;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Utils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A member's profile, opened by MenuActivity.showProfile with the String extras "duid" and, from
 * the status feed, "show_pic" (the URL of the photo to open the pager at). The user's own profile
 * (Edit Profile's preview) shows no contact, block or report actions.
 */
public class ProfileActivity extends MenuActivity {

	/**
	 * The managed dialog id for showDialog; it is a separate number space from the menu action ids
	 * below.
	 */
	public static final int PROFILE_ACTION_MENU_ID = 1;

	/**
	 * REPORT and BLOCK are the action ids IconContextMenu passes back; the Cancel row uses 0,
	 * which matches no case.
	 */
	public static final int PROFILE_ACTION_MENU_REPORT = 1;

	public static final int PROFILE_ACTION_MENU_BLOCK = 2;

	private Integer duid;
	private String username = "";
	private boolean ownProfile;
	private boolean userBlocked = false;

	private PhotoViewPager profilePhotoPager;
	private CirclePageIndicator titleIndicator;
	private TextView profileLastLogin;
	private TextView profileGender;
	private TextView profileLocation;
	private View profileButtons;
	private LinearLayout profileFields;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When isPageBlocked is true, nothing below runs: no layout, no listeners, no profile
		// request.
		if (isPageBlocked(true, false)) return;

		setContentView(R.layout.profile);

		// Back instead of the menu button, so this screen can be the first of the process (the
		// "profile" deep link) without a menu tap reaching the unset selected menu item.
		titleBar.setTitle(getString(R.string.LoadingMessage), 18);
		titleBar.setBackButtonClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		titleBar.hideMenuButton();
		titleBar.showBackButton();

		profilePhotoPager = findViewById(R.id.profilePhotoPager);
		titleIndicator = findViewById(R.id.viewPagerIndicator);
		profileLastLogin = findViewById(R.id.profileLastLogin);
		profileGender = findViewById(R.id.profileGender);
		profileLocation = findViewById(R.id.profileLocation);
		profileButtons = findViewById(R.id.profileButtons);
		profileFields = findViewById(R.id.profileFields);

		findViewById(R.id.quickChat).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// duid and username are read at tap time; until the profile has loaded, username
				// is still "".
				showQuickChatDialog(duid, username);
			}
		});
		findViewById(R.id.sendWink).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSendWinkDialog(duid, username);
			}
		});
		findViewById(R.id.profileActionButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(PROFILE_ACTION_MENU_ID);
			}
		});

		// Integer.valueOf throws NumberFormatException when the "duid" extra is missing or not a
		// number, so the screen needs it to open.
		duid = Integer.valueOf(getIntent().getStringExtra("duid"));
		// Compared as strings; ownProfile keeps the contact buttons hidden in displayProfile.
		ownProfile = duid.toString().equals(session.getString("duid"));

		// Called last, because the request reads duid.
		loadProfile();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case PROFILE_ACTION_MENU_ID:
				// Built on the first showDialog and reused until removed, so the block label is
				// fixed when the menu is built.
				return initActionMenu();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Block / unblock and report, as in MessagesThreadActivity; the block label starts from the
	 * profile's user_blocked (as the thread answer carries it) and follows what is done here.
	 */
	private Dialog initActionMenu() {
		IconContextMenu iconContextMenu = new IconContextMenu(this, PROFILE_ACTION_MENU_ID);
		iconContextMenu.setOnClickListener(new IconContextMenuOnClickListener() {
			@Override
			public void onClick(int menuId) {
				switch (menuId) {
					case PROFILE_ACTION_MENU_REPORT:
						reportUser(duid);
						break;
					case PROFILE_ACTION_MENU_BLOCK:
						// The flag flips here whatever blockUser or unblockUser does, so the next
						// menu shows the opposite label.
						if (userBlocked) {
							unblockUser(duid);
							userBlocked = false;
						} else {
							blockUser(duid);
							userBlocked = true;
						}
						break;
				}
				// Removed rather than dismissed, so the next showDialog rebuilds the block label
				removeDialog(PROFILE_ACTION_MENU_ID);
			}
		});
		iconContextMenu.addItem(getResources(), userBlocked ? R.string.UnBlockThisUser : R.string.BlockThisUser, R.drawable.icons_chevron_right, PROFILE_ACTION_MENU_BLOCK);
		iconContextMenu.addItem(getResources(), R.string.ReportThisUser, R.drawable.icons_chevron_right, PROFILE_ACTION_MENU_REPORT);
		iconContextMenu.addItem(getResources(), R.string.Cancel, R.drawable.icons_chevron_right, 0);
		return iconContextMenu.createMenu("Profile Actions");
	}

	private void loadProfile() {
		showLoadingMessage();

		GPNicheApiCall remoteApi = new GPNicheApiCall("user.profile", session.getApiAuth());
		remoteApi.setParam("my_duid", session.getString("duid"));
		remoteApi.setParam("profile_duid", duid.toString());
		remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
			public void onResponse(boolean success, JSONObject jsonResponse) {
				hideLoadingMessage();
				if (jsonResponse != null) {
					// The ad is shown from any answer with a body, even a failed one.
					showAd(jsonResponse.optString("show_ad", null));
				}
				// A success without a result object is handled as a load error.
				if (success && jsonResponse.optJSONObject("result") != null) {
					displayProfile(jsonResponse.optJSONObject("result"));
				} else {
					loadError();
				}
			}
		});
		remoteApi.call();
	}

	private void loadError() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.Error))
			.setMessage(getString(R.string.error_loading_profile))
			.setCancelable(false)
			.setNeutralButton(getString(R.string.GoBack), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Going back is the only way out, because the dialog cannot be cancelled by
					// the back key or an outside tap.
					dialog.cancel();
					finish();
				}
			}).create();
		alertDialog.show();
	}

	private void displayProfile(JSONObject profileData) {
		username = profileData.optString("username");
		titleBar.setTitle(username + ", " + profileData.optInt("age"), 18);
		// Only 1 means blocked; any other value, or none, starts the menu with Block.
		userBlocked = profileData.optInt("user_blocked") == 1;

		// Photos as in MatchGameActivity: free members see those past num_visible_photos blurred
		int max_photos = profileData.optInt("num_visible_photos", 2);
		List<String> profilePhotos = new ArrayList<String>();
		JSONArray profileDataPhotos = profileData.optJSONArray("photos");
		if (profileDataPhotos != null) {
			for (int i = 0; i < profileDataPhotos.length(); i++) {
				// Photos keep the server's order, so a pager position is the index in the photos
				// array.
				profilePhotos.add(profileDataPhotos.optJSONObject(i).optJSONObject("url").optString("medium"));
			}
		}
		ProfileImageAdapter photosAdapter = new ProfileImageAdapter(this, duid, profilePhotos, max_photos);
		profilePhotoPager.setAdapter(photosAdapter);
		titleIndicator.setViewPager(profilePhotoPager);
		// The status feed's photo (show_pic) opens the pager at that photo
		int showPicPosition = profilePhotos.indexOf(getIntent().getStringExtra("show_pic"));
		if (showPicPosition > 0) {
			titleIndicator.setCurrentItem(showPicPosition);
		}
		// With zero or one photo the dots are hidden but keep their space (INVISIBLE, not GONE).
		titleIndicator.setVisibility(photosAdapter.getCount() <= 1 ? View.INVISIBLE : View.VISIBLE);

		StringBuilder sb = new StringBuilder();
		sb.append(getString(R.string.LastLogin)).append(": ");
		// Only the exact string "ONLINE" shows Online now; otherwise last_login is shown as the
		// server sends it.
		if (profileData.optString("online_status").equals("ONLINE")) {
			sb.append(getString(R.string.OnlineNow));
		} else {
			sb.append(profileData.optString("last_login"));
		}
		profileLastLogin.setText(sb.toString());

		// An unknown or missing gender leaves the row empty.
		String genderString = "";
		if (profileData.optString("gender").equals("MAN")) {
			genderString = getString(R.string.Male);
		} else if (profileData.optString("gender").equals("WOMAN")) {
			genderString = getString(R.string.Female);
		} else if (profileData.optString("gender").equals("COUPLE")) {
			genderString = getString(R.string.Couple);
		}
		profileGender.setText(genderString);

		profileLocation.setText(profileData.optString("location"));

		// The fields of user.full_profile (seeking as member rows name it), labelled as on the Edit Profile screen
		addProfileField(profileData, "about_me", R.string.AboutMe, 0, false);
		addProfileField(profileData, "seeking", R.string.Seeking, R.array.seekingOptions, true);
		addProfileField(profileData, "height", R.string.Height, R.array.heightOptions, false);
		addProfileField(profileData, "eye_color", R.string.EyeColor, R.array.eyeColorOptions, false);
		addProfileField(profileData, "body_type", R.string.BodyType, R.array.bodyTypeOptions, false);
		addProfileField(profileData, "hair_color", R.string.HairColor, R.array.hairColorOptions, false);
		addProfileField(profileData, "race", R.string.Ethnicity, R.array.raceOptions, true);
		addProfileField(profileData, "religion", R.string.Religion, R.array.religionOptions, false);
		addProfileField(profileData, "languages", R.string.Languages, R.array.languageOptions, true);
		addProfileField(profileData, "marital_status", R.string.MaritalStatus, R.array.maritalStatusOptions, false);
		addProfileField(profileData, "profession", R.string.Profession, R.array.professionOptions, false);
		addProfileField(profileData, "income", R.string.Income, R.array.incomeOptions, false);

		// On the user's own profile the buttons stay as the layout sets them; on anyone else's
		// they are shown.
		if (!ownProfile) {
			profileButtons.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds a label and value row for a field the member filled in. Option keys are shown with the
	 * labels of the key|label array Edit Profile uses (optionsId 0: the value as it is).
	 */
	private void addProfileField(JSONObject profileData, String name, int labelId, int optionsId, boolean isMultiSelect) {
		String value = profileData.optString(name);
		// JSON null (optString gives "null") and the string "null" count as empty, as for about_me in Edit Profile
		if (value.length() == 0 || value.equals("null")) {
			return;
		}
		if (optionsId != 0) {
			value = new FormOptions(getResources().getStringArray(optionsId), isMultiSelect, value).getSelectedValue().trim();
			// When FormOptions gives a blank label, Unspecified is shown instead of an empty row.
			if (value.length() == 0) {
				value = getString(R.string.Unspecified);
			}
		}

		TextView labelView = new TextView(this);
		// 10dp above each label sets a field apart from the one before it.
		labelView.setPadding(0, (int) Utils.convertDpToPixel(10, this), 0, 0);
		labelView.setTypeface(null, Typeface.BOLD);
		labelView.setText(getString(labelId));
		profileFields.addView(labelView);

		TextView valueView = new TextView(this);
		valueView.setText(value);
		profileFields.addView(valueView);
	}
}
