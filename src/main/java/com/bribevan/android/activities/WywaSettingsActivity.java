/*
 * Lets the user choose, for each of five message categories, one option, loaded from and saved to
 * the remote API. onCreate binds the five item views and the save button, then calls loadMessages.
 * loadMessages fetches each category's options and, only on success, calls loadSettings, which
 * fetches the stored choices. The views and button stay disabled until both requests succeed.
 * saveSettings gathers each view's selected setting into one JSON object keyed by the category
 * constants and sends it as a single string. A failed load offers only a button that closes the
 * screen, while a failed save leaves it open.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.bribevan.android.R;
import com.bribevan.android.layout.WywaSettingsItemView;
import com.bribevan.android.util.GPNicheApiCall;

import org.json.JSONException;
import org.json.JSONObject;

public class WywaSettingsActivity extends MenuActivity{

    /**
     * These keys index both load responses and the saved payload, so each item view is always tied
     * to the same category in all three places.
     */
    public static final String WYWA_CATEGORY_WINK = "WYWA_WINK";
    public static final String WYWA_CATEGORY_FAVORITED = "WYWA_FAVORITED";
    public static final String WYWA_CATEGORY_QUICKCHAT = "WYWA_QUICKCHAT";
    public static final String WYWA_CATEGORY_RATED = "WYWA_RATED";
    public static final String WYWA_CATEGORY_MEETME = "WYWA_MEETME";

    private WywaSettingsItemView wywa_settings_winks, wywa_settings_favorites;
    private WywaSettingsItemView wywa_settings_quick_chats, wywa_settings_rated;
    private WywaSettingsItemView wywa_settings_want_to_meet;
    private Button button_save_wywa_settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When isPageBlocked reports true, onCreate returns before the layout is set, so every
        // view field stays null for this instance.
        if(isPageBlocked(true, false)){
            return;
        }

        setContentView(R.layout.wywa_settings);

        wywa_settings_winks = findViewById(R.id.wywa_settings_winks);
        wywa_settings_favorites = findViewById(R.id.wywa_settings_favorites);
        wywa_settings_quick_chats = findViewById(R.id.wywa_settings_quick_chats);
        wywa_settings_rated = findViewById(R.id.wywa_settings_rated);
        wywa_settings_want_to_meet = findViewById(R.id.wywa_settings_want_to_meet);
        button_save_wywa_settings = findViewById(R.id.button_save_wywa_settings);

        button_save_wywa_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSettings();
            }
        });
        titleBar.setTitle(getString(R.string.wywa_settings_title));
        titleBar.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.hideMenuButton();
        titleBar.showBackButton();

        // Starts the two-step load; nothing is editable until loadSettings finishes successfully.
        loadMessages();
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * Switches the five item views and the save button as one group; loadMessages passes false,
     * and loadSettings passes true only after both responses have arrived.
     */
    public void enableComponents(boolean enable){
        wywa_settings_winks.setEnabled(enable);
        wywa_settings_favorites.setEnabled(enable);
        wywa_settings_quick_chats.setEnabled(enable);
        wywa_settings_rated.setEnabled(enable);
        wywa_settings_want_to_meet.setEnabled(enable);
        button_save_wywa_settings.setEnabled(enable);
    }

    public void loadMessages(){
        showLoadingMessage();
        // Disabling first keeps the user from saving before the stored choices are shown.
        enableComponents(false);
        GPNicheApiCall remoteApi = new GPNicheApiCall("messaging.get_wywa_messages", session.getApiAuth());
        remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                // A missing or JSON-null "result" counts as a failure even when the call
                // succeeded; when success is false the check stops before reading jsonResponse.
                if(!success || jsonResponse.isNull("result")){
                    hideLoadingMessage(true);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WywaSettingsActivity.this);
                    // The dialog cannot be dismissed by tapping outside, so its only button, which
                    // also finishes the activity, is the way out of a screen whose options never
                    // loaded.
                    AlertDialog alertDialog = alertDialogBuilder
                            .setTitle(getString(R.string.Error))
                            .setMessage(getString(R.string.wywa_error_load_messages))
                            .setCancelable(false)
                            .setNeutralButton(getString(R.string.GoBack),new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            })
                            .create();
                    alertDialog.show();
                }else{
                    // optJSONObject yields null for a missing key or a non-object value, and each
                    // category's lookup result is passed to setOptions as it is.
                    JSONObject data = jsonResponse.optJSONObject("result");
                    wywa_settings_winks.setOptions(data.optJSONObject(WYWA_CATEGORY_WINK));
                    wywa_settings_favorites.setOptions(data.optJSONObject(WYWA_CATEGORY_FAVORITED));
                    wywa_settings_quick_chats.setOptions(data.optJSONObject(WYWA_CATEGORY_QUICKCHAT));
                    wywa_settings_rated.setOptions(data.optJSONObject(WYWA_CATEGORY_RATED));
                    wywa_settings_want_to_meet.setOptions(data.optJSONObject(WYWA_CATEGORY_MEETME));
                    // Called only after all five views have their options, so each view already
                    // holds its options when setSetting receives the stored choice.
                    loadSettings();
                }
            }
        });
        remoteApi.call();
    }

    public void loadSettings(){
        GPNicheApiCall remoteApi = new GPNicheApiCall("messaging.get_wywa_settings", session.getApiAuth());
        remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                // Same failure rule as loadMessages; the loading message shown there is hidden
                // here on either outcome.
                if(!success || jsonResponse.isNull("result")){
                    hideLoadingMessage(true);
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WywaSettingsActivity.this);
                    AlertDialog alertDialog = alertDialogBuilder
                        .setTitle(getString(R.string.Error))
                        .setMessage(getString(R.string.wywa_error_load_settings))
                        .setCancelable(false)
                        .setNeutralButton(getString(R.string.GoBack),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        })
                    .create();
                    alertDialog.show();
                }else{
                    // The settings response uses the same category keys as the messages response.
                    JSONObject data = jsonResponse.optJSONObject("result");
                    wywa_settings_winks.setSetting(data.optJSONObject(WYWA_CATEGORY_WINK));
                    wywa_settings_favorites.setSetting(data.optJSONObject(WYWA_CATEGORY_FAVORITED));
                    wywa_settings_quick_chats.setSetting(data.optJSONObject(WYWA_CATEGORY_QUICKCHAT));
                    wywa_settings_rated.setSetting(data.optJSONObject(WYWA_CATEGORY_RATED));
                    wywa_settings_want_to_meet.setSetting(data.optJSONObject(WYWA_CATEGORY_MEETME));
                    // The only place the components are enabled and loading ends on success; both
                    // calls run after every view has been given its setting.
                    enableComponents(true);
                    hideLoadingMessage(true);
                }
            }
        });
        remoteApi.call();
    }

    public void saveSettings(){
        // Unlike loadMessages, the components are not disabled while the save is pending.
        showLoadingMessage();
        try {
            JSONObject jsonObject = new JSONObject();
            // The payload has one entry per category, such as {"WYWA_WINK": …, "WYWA_FAVORITED":
            // …, …}, built from whatever each view currently reports as selected.
            jsonObject.put(WYWA_CATEGORY_WINK, wywa_settings_winks.getSelectedSetting());
            jsonObject.put(WYWA_CATEGORY_FAVORITED, wywa_settings_favorites.getSelectedSetting());
            jsonObject.put(WYWA_CATEGORY_QUICKCHAT, wywa_settings_quick_chats.getSelectedSetting());
            jsonObject.put(WYWA_CATEGORY_RATED, wywa_settings_rated.getSelectedSetting());
            jsonObject.put(WYWA_CATEGORY_MEETME, wywa_settings_want_to_meet.getSelectedSetting());
            String settingsValue =  jsonObject.toString();

            if(settingsValue != null && !settingsValue.isEmpty()){
                GPNicheApiCall remoteApi = new GPNicheApiCall("messaging.add_wywa_settings",session.getApiAuth());
                // The whole object goes as one serialized string parameter named "settings" rather
                // than as five separate parameters.
                remoteApi.setParam("settings", settingsValue);
                remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
                    @Override
                    public void onResponse(boolean success, JSONObject jsonResponse) {
                        // Only the success flag is checked here; the response body is not
                        // inspected on a save.
                        if(success){
                            hideLoadingMessage(true);

                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WywaSettingsActivity.this);
                            AlertDialog alertDialog = alertDialogBuilder
                                    .setTitle(getString(R.string.wywa_settings_title))
                                    .setMessage(getString(R.string.wywa_settings_saved))
                                    .setCancelable(false)
                                    .setNeutralButton(getString(R.string.GoBack),new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // A confirmed save closes the screen once the user
                                            // taps the button.
                                            finish();
                                        }
                                    }).create();
                            alertDialog.show();
                        }else{
                            hideLoadingMessage(true);
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WywaSettingsActivity.this);
                            AlertDialog alertDialog = alertDialogBuilder
                                    .setTitle(getString(R.string.Error))
                                    .setMessage(getString(R.string.wywa_error_save_settings))
                                    .setCancelable(false)
                                    .setNeutralButton(getString(R.string.GoBack),new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // On a failed save the dialog only closes, so the
                                            // screen and the current selections stay in place for
                                            // another try.
                                            dialog.cancel();
                                        }
                                    }).create();
                            alertDialog.show();
                        }
                    }
                });
                remoteApi.call();
            }
        } catch (JSONException e) {
            // If building the payload throws, no request is sent and the same error dialog as a
            // failed save is shown.
            hideLoadingMessage(true);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WywaSettingsActivity.this);
            AlertDialog alertDialog = alertDialogBuilder
                    .setTitle(getString(R.string.Error))
                    .setMessage(getString(R.string.wywa_error_save_settings))
                    .setCancelable(false)
                    .setNeutralButton(getString(R.string.GoBack),new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    }).create();
            alertDialog.show();
        }
    }
}
