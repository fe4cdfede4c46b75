/*
 * Shows one message thread with another user and lets the signed-in user reply, delete the thread,
 * or report and block the other user from a title-bar menu. onCreate reads the thread id, the
 * other user's duid and the username from the intent, builds the views and title-bar buttons, then
 * starts a load through MessagesThreadAdapter. The adapter's events then drive the loading
 * overlay, updateComponents and the payment redirects. sendMessage and deleteThread each make one
 * GPNicheApiCall, and their handlers update the shared threadId, refresh the adapter and set the
 * activity result for the caller.
 */
package com.bribevan.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.bribevan.android.R;
import com.bribevan.android.adapters.MessagesThreadAdapter;
import com.bribevan.android.layout.CustomDialogBuilder;
import com.bribevan.android.layout.IconContextMenu;
import com.bribevan.android.layout.IconContextMenu.IconContextMenuOnClickListener;
import com.bribevan.android.util.AdapterListener;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.GPNicheApiCall.ApiResponseHandler;
import com.bribevan.android.util.TrackingManager;
import com.bribevan.android.util.Utils;

import org.json.JSONObject;

/**
 * Fields such as titleBar and session, and helpers such as showLoadingMessage, redirectPaymentPage
 * and blockUser, are not declared here, so they come from MenuActivity.
 */
public class MessagesThreadActivity extends MenuActivity {

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog. It shares the value 1 with
     * PROFILE_ACTION_MENU_REPORT, but the two live in separate id spaces: one holds dialog ids and
     * the other holds menu item ids.
     */
    public static final int PROFILE_ACTION_MENU_ID = 1;

    /**
     * Menu item ids given to IconContextMenu.addItem and switched on in its listener. The Cancel
     * item uses 0, which matches no case, so choosing it only closes the menu.
     */
    public static final int PROFILE_ACTION_MENU_REPORT = 1;

    public static final int PROFILE_ACTION_MENU_BLOCK = 2;

    private Context mContext;

    private MessagesThreadAdapter messagesThreadAdapter;

    private TextView messageThreadCount;

    private ListView messageList;

    private LinearLayout profileOnlineContainer;

    private TextView profileContactUsername;

    private TextView profileContactOnline;

    private EditText profileContactMessage;

    private Button profileContactSendButton;

    private Button messageDeleteButton;

    private Button menuaction_button;

    /**
     * Stays true until the first load result of any kind arrives. NEW_REQUEST shows the loading
     * overlay only while it is true, so later refreshes, such as the one after sending, run
     * without the overlay.
     */
    private boolean firstLoad = true;

    /**
     * Kept only in this activity and false on every launch. The action menu toggles it and reads
     * it to choose between the block and unblock labels when it rebuilds.
     */
    private boolean userBlocked = false;

    /**
     * Is 0 when the intent has no thread_id, which means a new conversation. It is replaced by the
     * id the server returns after a successful send.
     */
    private Integer threadId;

    /**
     * Id of the other user. It is sent as to_duid, passed to report and block, and used for the
     * payment redirect.
     */
    private Integer duid;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // quick page block
        if (isPageBlocked(true, false)) return;

        mContext = this;

        // getInt falls back to 0, which updateComponents treats as "no thread yet" and which keeps
        // the delete and action buttons hidden.
        threadId = getIntent().getExtras().getInt("thread_id", 0);
        duid = getIntent().getExtras().getInt("duid", 0);
        String username = getIntent().getExtras().getString("username");
        // Normalised to empty so that the concatenation in the header and the isEmpty check in the
        // title never see null.
        if (username == null) username = "";

        Boolean viewable = getIntent().getExtras().getBoolean("viewable", true);
        // When the thread is not viewable, no layout is set and no view is initialised; the only
        // step taken is the payment redirect.
        if (!viewable) {
            redirectPaymentPage(duid.toString());
        } else {
            setContentView(R.layout.message_thread_results);

            // -- Init components

            profileOnlineContainer = findViewById(R.id.profileOnlineContainer);
            profileContactUsername = findViewById(R.id.profileContactUsername);
            profileContactUsername.setText(username + " ");
            profileContactOnline = findViewById(R.id.profileContactOnline);

            profileContactMessage = findViewById(R.id.profileContactMessage);
            // The keyboard's send action is routed to the button's click so that typing and
            // tapping share one path into sendMessage. The button field is assigned just below,
            // before any editor action can fire.
            profileContactMessage.setOnEditorActionListener(new OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEND) {
                        profileContactSendButton.performClick();
                        return true;
                    }
                    return false;
                }
            });
            profileContactSendButton = findViewById(R.id.profileContactSendButton);
            profileContactSendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage();
                }
            });

            // The adapter receives two row layouts and the current threadId. Later, sendMessage
            // replaces the id through setThreadId.
            messagesThreadAdapter = new MessagesThreadAdapter(this, R.layout.messages_thread_right, R.layout.messages_thread_left, threadId);
            messagesThreadAdapter.setAdapterListener(new AdapterListener() {
                @Override
                public void onAdapterEvent(AdapterEvent event, Object... params) {
                    // The ad unit is refreshed on every adapter event, before the event is
                    // dispatched.
                    showAd(messagesThreadAdapter.getAdUnitId());
                    switch (event) {
                        case NEW_REQUEST:
                            if (firstLoad) showLoadingMessage();
                            break;

                        case LOAD_SUCCESS:
                            hideLoadingMessage();
                            // The message count is queried only on a successful load, and not on
                            // the empty, fail or timeout paths.
                            queryMessageCount();
                            updateComponents();
                            firstLoad = false;
                            break;

                        case LOAD_EMPTY:
                            hideLoadingMessage();
                            updateComponents();
                            firstLoad = false;

                            // Pay error
                            if (messagesThreadAdapter.hasPayError()) {
                                redirectPaymentPage(duid.toString());
                            } else if (!messagesThreadAdapter.isUserActive()) {
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                                alertDialogBuilder.setTitle(getString(R.string.Error))
                                        .setMessage(getString(R.string.UserInactive))
                                        .setCancelable(false)
                                        .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                finish();
                                            }
                                        }).create().show();
                            }
                            break;

                        case LOAD_FAIL:
                            hideLoadingMessage();
                            updateComponents();
                            firstLoad = false;

                            // Pay error
                            if (messagesThreadAdapter.hasPayError()) {
                                redirectPaymentPage(duid.toString());
                            }
                            break;

                        case LOAD_TIMEOUT:
                            hideLoadingMessage();
                            updateComponents();
                            firstLoad = false;
                            break;

                        case PROFILE_CLICK:
                            // The profile id comes from the adapter event as a String.
                            showProfile((String) params[0]);
                            break;
                    }
                }
            });

            messageList = findViewById(R.id.messagesList);
            messageList.setAdapter(messagesThreadAdapter);
            messageList.setOnItemClickListener(userClickListener);

            // The count badge is built in code rather than in the layout. It starts invisible and
            // is inserted into the title bar at index 2.
            messageThreadCount = new TextView(this);
            LinearLayout.LayoutParams mtlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 5dp right margin is converted to pixels so that the spacing is the same on every
            // screen density.
            mtlp.setMargins(0, 0, (int) Utils.convertDpToPixel(5, this), 0);
            mtlp.gravity = Gravity.CENTER;
            messageThreadCount.setLayoutParams(mtlp);
            messageThreadCount.setBackgroundResource(R.drawable.icons_how_many_messages_header);
            messageThreadCount.setGravity(Gravity.CENTER);
            messageThreadCount.setTextColor(Color.WHITE);
            messageThreadCount.setTypeface(null, Typeface.BOLD);
            messageThreadCount.setTextSize(14);
            messageThreadCount.setVisibility(View.INVISIBLE);
            titleBar.add(messageThreadCount, 2);

            // menu action
            menuaction_button = new Button(this);
            LinearLayout.LayoutParams mblp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mblp.setMargins(0, (int) Utils.convertDpToPixel(5, this), 0, (int) Utils.convertDpToPixel(5, this));
            menuaction_button.setLayoutParams(mblp);
            menuaction_button.setBackgroundColor(Color.TRANSPARENT);
            Drawable menuActionButtonDrawable = getResources().getDrawable(R.drawable.icons_flag);
            // setCompoundDrawables draws nothing unless bounds are set, so the flag icon is
            // bounded to 80% of its intrinsic size. For example, a 40px icon becomes 32px.
            menuActionButtonDrawable.setBounds(0, 0, (int) (menuActionButtonDrawable.getIntrinsicWidth() * 0.8), (int) (menuActionButtonDrawable.getIntrinsicHeight() * 0.8));
            menuaction_button.setCompoundDrawables(menuActionButtonDrawable, null, null, null);
            menuaction_button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // showDialog caches the dialog under this id. The menu listener calls
                    // removeDialog so that the next open rebuilds the menu with the current block
                    // label.
                    showDialog(PROFILE_ACTION_MENU_ID);
                }
            });
            menuaction_button.setVisibility(View.INVISIBLE);
            // For duid 69 the action button is created but never added to the title bar.
            if (duid != 69) titleBar.addWithDivider(menuaction_button, 2);

            // delete thread
            messageDeleteButton = new Button(this);
            LinearLayout.LayoutParams mdlp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mdlp.setMargins(0, (int) Utils.convertDpToPixel(5, this), 0, (int) Utils.convertDpToPixel(5, this));
            messageDeleteButton.setLayoutParams(mdlp);
            messageDeleteButton.setBackgroundColor(Color.TRANSPARENT);
            Drawable messageDeleteButtonDrawable = getResources().getDrawable(R.drawable.icons_trash);
            // Same explicit-bounds rule as the flag icon, scaled to 70%. For example, a 40px icon
            // becomes 28px.
            messageDeleteButtonDrawable.setBounds(0, 0, (int) (messageDeleteButtonDrawable.getIntrinsicWidth() * 0.7), (int) (messageDeleteButtonDrawable.getIntrinsicHeight() * 0.7));
            messageDeleteButton.setCompoundDrawables(messageDeleteButtonDrawable, null, null, null);
            messageDeleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is confirmed first. Because the dialog cannot be cancelled, only
                    // Yes or No close it, and only Yes calls deleteThread.
                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                            .setTitle(null)
                            .setMessage(getString(R.string.ConfirmDeleteMessage))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    deleteThread();
                                }
                            })
                            .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .create();
                    alertDialog.show();
                }
            });
            messageDeleteButton.setVisibility(View.INVISIBLE);
            titleBar.addWithDivider(messageDeleteButton, 2);

            // Init header
            titleBar.setTitle(!username.isEmpty() ? username : getString(R.string.menu_item_messages), 18);
            titleBar.setBackButtonClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            titleBar.hideMenuButton();
            titleBar.showBackButton();

            // no message input for duid 69
            if (duid == 69) {
                // Hiding both the field and the button blocks sending through the keyboard action
                // as well as through a tap.
                profileContactMessage.setVisibility(View.GONE);
                profileContactSendButton.setVisibility(View.GONE);
            }

            // Starts the first load. From here, the adapter listener registered above handles all
            // of the screen's updates.
            updateMessageThread();
        }
    }

    // -- Dialog Box

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called only when showDialog finds no cached dialog for the id. Any other id is delegated
        // to the superclass.
        switch (id) {
            case PROFILE_ACTION_MENU_ID:
                return initActionMenu();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Context menu
     */
    private Dialog initActionMenu() {

        // Items are added in the order block or unblock, report, cancel, and the block label
        // depends on userBlocked at build time.
        IconContextMenu iconContextMenu = new IconContextMenu(this, PROFILE_ACTION_MENU_ID);
        iconContextMenu.setOnClickListener(new IconContextMenuOnClickListener() {
            @Override
            public void onClick(int menuId) {
                switch (menuId) {
                    case PROFILE_ACTION_MENU_REPORT:
                        reportUser(duid);
                        break;
                    case PROFILE_ACTION_MENU_BLOCK:
                        // The flag flips right after the block or unblock call is issued, and it
                        // is what the next menu build reads.
                        if (userBlocked) {
                            unblockUser(duid);
                            userBlocked = false;
                        } else {
                            blockUser(duid);
                            userBlocked = true;
                        }
                        break;
                }
                // Discarding the cached dialog forces onCreateDialog to build a fresh menu on the
                // next showDialog call.
                removeDialog(PROFILE_ACTION_MENU_ID);
            }
        });
        iconContextMenu.addItem(getResources(), userBlocked ? R.string.UnBlockThisUser : R.string.BlockThisUser, R.drawable.icons_chevron_right, PROFILE_ACTION_MENU_BLOCK);
        iconContextMenu.addItem(getResources(), R.string.ReportThisUser, R.drawable.icons_chevron_right, PROFILE_ACTION_MENU_REPORT);
        iconContextMenu.addItem(getResources(), R.string.Cancel, R.drawable.icons_chevron_right, 0);
        return iconContextMenu.createMenu("Profile Actions");
    }

    // -- Methods

    public int getThreadId() {
        // Auto-unboxes threadId, so callers get the current value, which changes after a
        // successful send.
        return threadId;
    }

    public void updateMessageThread() {
        // Results arrive asynchronously as adapter events, which then update the loading overlay
        // and the components.
        messagesThreadAdapter.executeSearch();
    }

    private void updateComponents() {
        // Delete and report or block are offered only for an existing thread. For example,
        // threadId 0 keeps them hidden; after a send returns 42, the next LOAD_SUCCESS shows them.
        if (threadId != null && threadId > 0) {
            messageDeleteButton.setVisibility(View.VISIBLE);
            menuaction_button.setVisibility(View.VISIBLE);
            // message count from the adapter
            Integer numMessages = messagesThreadAdapter.getNumMessages();
            messageThreadCount.setText(numMessages.toString());
        } else {
            messageDeleteButton.setVisibility(View.INVISIBLE);
            menuaction_button.setVisibility(View.INVISIBLE);
        }

        // The online state comes from the adapter's last load. When offline, the whole container
        // is hidden, so the offline text and colour are set but not seen.
        if (messagesThreadAdapter.isUserOnline()) {
            profileContactOnline.setText(getText(R.string.IsOnline));
            profileContactOnline.setTextColor(Color.parseColor("#339933"));
            profileContactOnline.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.icons_online), null);
            profileOnlineContainer.setVisibility(View.VISIBLE);
        } else {
            profileContactOnline.setText(getText(R.string.IsOffline));
            profileContactOnline.setTextColor(Color.parseColor("#999999"));
            profileContactOnline.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            profileOnlineContainer.setVisibility(View.GONE);
        }
    }

    private void sendMessage() {
        // The overlay stays up until the response handler hides it as its first step.
        showLoadingMessage(R.string.SendingMessage);
        GPNicheApiCall remoteApiCall = new GPNicheApiCall("messaging.send_message", session.getApiAuth());
        remoteApiCall.setParam("to_duid", duid.toString());
        remoteApiCall.setParam("msg_txt", profileContactMessage.getText().toString());
        remoteApiCall.setResponseHandler(new ApiResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                hideLoadingMessage();

                String alertTitle;
                String alertMessage;
                // Decides whether the generic alert at the end is shown. The success path and the
                // pay-error path both clear it.
                boolean displaySentMessage = true;

                if (success) {
                    alertTitle = "";
                    alertMessage = getString(R.string.MessageSent);
                    profileContactMessage.setText("");
                    // The new id is read from result.thread_id as a string with a default of "0"
                    // and parsed, so "123" becomes 123. Binding the adapter to it and reloading
                    // shows the thread that the first message created.
                    threadId = Integer.valueOf(jsonResponse.optJSONObject("result").optString("thread_id", "0"));
                    messagesThreadAdapter.setThreadId(threadId);
                    updateMessageThread();

                    Intent resultIntent = new Intent();
                    // The caller receives thread_id as a String, while deleteThread returns
                    // action=refresh instead.
                    resultIntent.putExtra("thread_id", String.valueOf(threadId));
                    setResult(Activity.RESULT_OK, resultIntent);
                    if (messagesThreadAdapter.isUserOnline()) {
                        displaySentMessage = false;
                    } else {
                        displaySentMessage = false;
                    }

                    // Tracking uses the signed-in user's own duid from the session, or an empty
                    // string if none is stored.
                    TrackingManager.trackMessageSent(mContext, session.getString("duid", ""));
                } else {
                    boolean hasPayError = false;
                    // On failure, the response may be null, so the pay_error flag defaults to
                    // false.
                    if (jsonResponse != null) {
                        hasPayError = jsonResponse.optBoolean("pay_error", false);
                    }

                    final StringBuilder sb = new StringBuilder();
                    // Server errors are joined, each with a leading space, so ["a","b"] becomes "
                    // a b". Without an errors array, a generic failure text is used.
                    if (jsonResponse != null && jsonResponse.has("errors")) {
                        for (int i = 0; i < jsonResponse.optJSONArray("errors").length(); i++) {
                            sb.append(" ").append(jsonResponse.optJSONArray("errors").optString(i));
                        }
                    } else {
                        sb.append(getString(R.string.UnableToSendMessage));
                    }

                    alertTitle = getString(R.string.Error);
                    // A pay error gets no title and a custom dialog instead of the generic alert.
                    // Its bold join button leads to the payment page, and the other button only
                    // dismisses.
                    if (hasPayError) {
                        alertTitle = null;
                    }
                    alertMessage = sb.toString();

                    if (hasPayError) {
                        displaySentMessage = false;
                        final CustomDialogBuilder cdb = new CustomDialogBuilder(mContext);
                        cdb.setCancelable(false);
                        if (alertTitle != null) {
                            cdb.setTitle(alertTitle);
                        }
                        cdb.setMessage(sb.toString());
                        cdb.addButton(Html.fromHtml("<b>" + getString(R.string.JoinPageButton) + "</b>"), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cdb.cancel();
                                redirectPaymentPage(duid.toString());
                            }
                        });
                        cdb.addButton(getString(R.string.MaybeLater), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cdb.cancel();
                            }
                        });
                        cdb.display();
                    }
                }

                // Reached on failures without a pay error, showing the Error title with the joined
                // messages.
                if (displaySentMessage) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                    AlertDialog alertDialog = alertDialogBuilder.setTitle(alertTitle)
                            .setMessage(alertMessage)
                            .setCancelable(false)
                            .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).create();
                    alertDialog.show();
                }
            }
        });
        remoteApiCall.call();
    }

    private void deleteThread() {
        showLoadingMessage(R.string.SendingMessage);
        GPNicheApiCall remoteApiCall = new GPNicheApiCall("messaging.delete_thread", session.getApiAuth());
        // The delete button is visible only when threadId is greater than 0, so this sends the id
        // of an existing thread.
        remoteApiCall.setParam("thread_id", threadId.toString());
        remoteApiCall.setResponseHandler(new ApiResponseHandler() {
            @Override
            public void onResponse(boolean success, JSONObject jsonResponse) {
                hideLoadingMessage();

                String alertTitle;
                String alertMessage;

                if (success) {
                    alertTitle = "";
                    alertMessage = getString(R.string.ThreadDeleted);
                    profileContactMessage.setText("");
                    // After a successful delete, the input is cleared and the adapter reloads
                    // before the confirmation appears.
                    updateMessageThread();
                } else {
                    alertTitle = getString(R.string.Error);
                    alertMessage = getString(R.string.UnableToDeleteThread);
                }

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
                AlertDialog alertDialog = alertDialogBuilder.setTitle(alertTitle)
                        .setMessage(alertMessage)
                        .setCancelable(false)
                        .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // close the current screen
                                Intent i = new Intent();
                                // The same OK handler runs after both success and failure. It
                                // always returns action=refresh with RESULT_OK and closes the
                                // screen, so the caller can reload its list.
                                i.putExtra("action", "refresh");
                                setResult(Activity.RESULT_OK, i);
                                finish();
                            }
                        }).create();
                alertDialog.show();
            }
        });
        remoteApiCall.call();
    }

    // -- Listeners

    private OnItemClickListener userClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        }

    };

}
