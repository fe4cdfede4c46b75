/*
 * Chooses one prompt for the user from a "type:id" value stored in the Session, shows it as a
 * dialog, a full-screen popup window or a banner, and reports the user's answer to the server. A
 * constructor either reads the stored value or stores a given one, and setPopupValue parses it
 * into popupType and popupId. loadPopup dispatches on that type and then deletes the stored value.
 * Each button handler closes its UI, clears popupShowing and calls popupCallback with "yes", "no"
 * or "cancel". Static methods share one progress dialog and a counter, so nested show and hide
 * calls close it only when the last caller hides it.
 */
package com.bribevan.android.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bribevan.android.R;
import com.bribevan.android.activities.EditPhotosActivity;
import com.bribevan.android.activities.MatchGameActivity;
import com.bribevan.android.layout.CustomDialogBuilder;
import com.tekle.oss.android.animation.AnimationFactory;

import org.json.JSONObject;

public class PopupManager {
    
    private Context mContext;
    private Session session;
    /**
     * Set while a dialog or popup window is up so that loadPopup will not open a second one; each
     * button handler clears it again.
     */
    private boolean popupShowing;
    /**
     * Tracks the banner separately from popupShowing, so a banner never blocks a popup and the
     * reverse.
     */
    private boolean bannerShowing;
    private int popupType;
    private int popupId;  
    /**
     * Static, so every PopupManager and every caller of the loading methods shares one dialog and
     * one counter.
     */
    private static ProgressDialog pd;
    private static int totalLoading;

    public final static int NO_POPUP = 0;
    public final static int FLIRT_POPUP = 1;    
    public final static int UPLOAD_PIC_POPUP = 2;
    public final static int RATE_APP_POPUP = 3;
    public final static int WANTS_TO_MEET_POPUP = 4;
    public final static int UPGRADE_APP_POPUP = 5;
    
    public final static int NO_POPUP_ID = 0;
    
    /**
     * Passes the stored value back through setPopupValue, which stores it again and parses it into
     * popupType and popupId.
     */
    public PopupManager(Context context) {
        init(context);
        this.setPopupValue(this.getPopupValue());
    }

    /**
     * If both arguments are zero the built string is "0:0", which setPopupValue replaces with the
     * stored value.
     */
    public PopupManager(Context context, int popupType, int popupId) {        
        init(context);
        this.setPopupValue(popupType, popupId);
    }
    
    private void init(Context context) {
        this.mContext = context;
        this.session = Session.getInstance(this.mContext);
        this.popupShowing = false;
        this.bannerShowing = false;
        this.popupType = NO_POPUP;
        this.popupId = NO_POPUP_ID;        
    }
    
    public String getPopupValue() {        
        return this.session.getPopupValue();
    }
    
    public PopupManager setPopupValue(int popupType, int popupId) {
        return this.setPopupValue(String.valueOf(popupType) + ":" + String.valueOf(popupId));
    }
    
    /**
     * Example: "4:17" is stored and gives type 4 and id 17. "0:0" is replaced by the stored value,
     * and if nothing is stored the result is NO_POPUP. Integer.valueOf throws
     * NumberFormatException on a non-numeric part.
     */
    public PopupManager setPopupValue(String popupValue) {
        
        if (popupValue != null && popupValue.equals("0:0")) {
            popupValue = this.getPopupValue();
        }
        
        if (popupValue != null && !popupValue.equals("0:0")) {
            this.session.setPopupValue(popupValue);
        }
        
        // assign the local values
        if (popupValue == null) {
            this.popupType = PopupManager.NO_POPUP;
            this.popupId = PopupManager.NO_POPUP_ID;
        } else if (popupValue.indexOf(":") == -1) {
            this.popupType = Integer.valueOf(popupValue);
            this.popupId = NO_POPUP_ID;
        } else {
            // The limit of 2 keeps any further colons in the id part, so "3:5:7" gives "5:7",
            // which Integer.valueOf rejects.
            String[] parts = popupValue.split(":", 2);
            this.popupType = Integer.valueOf(parts[0]);
            this.popupId = Integer.valueOf(parts[1]);
        }
        
        return this;
    }
    
    public int getPopupType() {
        return this.popupType;
    }
    
    public int getPopupId() {
        return this.popupId;
    }
    
    /**
     * NO_POPUP and any type not listed in the switch show nothing. RATE_APP_POPUP is shown as the
     * banner rather than as the rate dialog.
     */
    public void loadPopup(ViewGroup contentParent) {
        if (!this.popupShowing) {
            
            switch (this.popupType) {
                
                case RATE_APP_POPUP:
                    this.displayRateAppBanner(this.popupId, contentParent);
                    break;
                    
                case UPLOAD_PIC_POPUP:
                    this.displayUploadPicPopup(this.popupId);
                    break;
                    
                case WANTS_TO_MEET_POPUP:
                    this.displayWantsToMeetPopup(this.popupId);
                    break;
                    
                case UPGRADE_APP_POPUP:
                    this.upgradeAppPopup(this.popupId);
                    break;
                    
                case FLIRT_POPUP:
                    this.displayFlirtPopup(this.popupId, contentParent);
                    break;
            }      
            
        }
        
        // delete the popup from the session
        this.session.deletePopupValue();
    }
    
    /**
     * Fire-and-forget report of the answer to the "user.mod_popup" API call; the handler ignores
     * the result.
     */
    private void popupCallback(int thisPopupId, String returnValue) {
        
        String version = "";
        try {
            // If the package lookup fails, version stays an empty string and the call is still
            // sent.
            version = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {}
        
        GPNicheApiCall remoteApi = new GPNicheApiCall("user.mod_popup", this.session.getApiAuth());
        remoteApi.setParam("popup_id", String.valueOf(thisPopupId));
        remoteApi.setParam("response", returnValue);
        remoteApi.setParam("version", version);        
        
        remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
            public void onResponse(boolean success, JSONObject jsonResponse) {                
                // not much to do here
            }
        });
        
        remoteApi.call();
    }
    
    private void displayFlirtPopup(final int thisPopupId, ViewGroup parent) {
        
        LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pop = inflater.inflate(R.layout.flirt_popup, parent, false);
        // The window takes the parent's measured size, so the parent must already have been laid
        // out; a parent measured at zero gives a zero-sized window. The final argument makes it
        // focusable.
        final PopupWindow pw = new PopupWindow(pop, parent.getMeasuredWidth(), parent.getMeasuredHeight(), true);
        pw.setWindowLayoutMode(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        
        // main text
        TextView flirtPopupMainText = pop.findViewById(R.id.flirtPopupMainText);
        String mainText = flirtPopupMainText.getText().toString();
        flirtPopupMainText.setText(mainText);
        
        // cancel button
        View flirtPopupCancelButton = pop.findViewById(R.id.flirtPopupCancelButton);
        flirtPopupCancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // All three buttons store show_flirt as "0" in the session, which also persists it
                // and notifies the session listener.
                session.setValue("show_flirt", "0");
                pw.dismiss();
                popupShowing = false;
                popupCallback(thisPopupId, "cancel");
            }
        });        
        
        // yes button
        View flirtPopupYesButton = pop.findViewById(R.id.flirtPopupYesButton);
        flirtPopupYesButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                session.setValue("show_flirt", "0");
                pw.dismiss();
                popupShowing = false;
                popupCallback(thisPopupId, "yes");
                
                // also send an "interested" flirt
                showLoadingMessage(mContext);
                GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.add_flirt", session.getApiAuth());
                // flirt_type "1" goes with the yes answer and "0" with the no answer.
                remoteApiCall.setParam("flirt_type", "1");
                remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
                    public void onResponse(boolean success, JSONObject jsonResponse) {
                        hideLoadingMessage();
                    }
                });
                remoteApiCall.call();
            }
        });

        // no button
        View flirtPopupNoButton = pop.findViewById(R.id.flirtPopupNoButton);
        flirtPopupNoButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                session.setValue("show_flirt", "0");
                pw.dismiss();
                popupShowing = false;
                
                popupCallback(thisPopupId, "no");
                
                // also send an "NOT interested" flirt
                showLoadingMessage(mContext);
                GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.add_flirt", session.getApiAuth());
                remoteApiCall.setAuth(session.getApiAuth());
                remoteApiCall.setParam("flirt_type", "0");
                remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {                    
                    public void onResponse(boolean success, JSONObject jsonResponse) {
                        hideLoadingMessage();
                    }
                });
                remoteApiCall.call();
            }
        }); 
        
        // If showAtLocation throws, popupShowing stays false, so a later loadPopup with a new
        // value can try again.
        try {
            pw.showAtLocation(parent, Gravity.CENTER, 0, 0);
            this.popupShowing = true;
        } catch (Exception e) {
            this.popupShowing = false;
        }
    }
    
    private void displayUploadPicPopup(final int thisPopupId) {
        
        final CustomDialogBuilder cdb = new CustomDialogBuilder(this.mContext);
        // Not cancelable, so only its buttons close the dialog and report an answer.
        cdb.setCancelable(false);
        cdb.setTitle(this.mContext.getString(R.string.PopupUploadPhotoTitle));
        cdb.setMessage(this.mContext.getString(R.string.PopupUploadPhotoMessage));
        
        // yes button
        cdb.addButton(Html.fromHtml("<b>" + this.mContext.getString(R.string.PopupUploadPhotoPositiveButton) + "</b>"), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                // Starts the photo editing screen before reporting "yes".
                mContext.startActivity(new Intent(mContext, EditPhotosActivity.class));
                popupShowing = false;
                popupCallback(thisPopupId, "yes");
            }
        });
        
        // no thanks button
        cdb.addButton(this.mContext.getString(R.string.PopupUploadPhotoNegativeButton), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                popupShowing = false;
                popupCallback(thisPopupId, "no");
            }
        });
        
        cdb.display();
        this.popupShowing = true;
    }
    
    private void displayRateAppPopup(final int thisPopupId) {
        
        final CustomDialogBuilder cdb = new CustomDialogBuilder(this.mContext);
        cdb.setCancelable(false);
        // Fills the {app_name} placeholder in the title and the message with the app's name
        // string.
        cdb.setTitle(this.mContext.getString(R.string.PopupRateAppTitle).replace("{app_name}", this.mContext.getString(R.string.app_name)));
        cdb.setMessage(this.mContext.getString(R.string.PopupRateAppMessage).replace("{app_name}", this.mContext.getString(R.string.app_name)));
        
        // yes button
        cdb.addButton(Html.fromHtml("<b>" + this.mContext.getString(R.string.PopupRateAppRateItButton) + "</b>"), new OnClickListener() {
            public void onClick(View v) {
                // The three buttons report "yes" after opening the store page, "no" after opening
                // a survey web page and "cancel" when closed without either.
                cdb.cancel();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.meetlocals.android"));
                mContext.startActivity(i);
                popupShowing = false;
                popupCallback(thisPopupId, "yes");
            }
        });
        
        // survey button
        cdb.addButton(this.mContext.getString(R.string.PopupRateAppImproveItButton), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("http://www.surveymonkey.com/s/H5FPP9R"));                
                mContext.startActivity(i);
                popupShowing = false;
                popupCallback(thisPopupId, "no");
            }
        });
        
        // no thanks button
        cdb.addButton(this.mContext.getString(R.string.PopupRateAppNoThanksButton), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                popupShowing = false;
                popupCallback(thisPopupId, "cancel");
            }
        });
        
        cdb.display();
        this.popupShowing = true;        
    }

    /**
     * Adds the banner into contentParent instead of a window, so it does not set popupShowing.
     * bannerShowing stops a second banner being added until one is closed.
     */
    private void displayRateAppBanner(final int thisPopupId, final ViewGroup contentParent) {
        
        if (!bannerShowing) {
            
            this.bannerShowing = true;
            LayoutInflater layoutInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true, inflate returns contentParent itself, so the findViewById
            // calls below search the whole parent.
            View view = layoutInflater.inflate(R.layout.banner_rate_app, contentParent, true);
            
            // main container
            final LinearLayout bannerRateApp = view.findViewById(R.id.bannerRateApp);
            bannerRateApp.setAnimation(AnimationFactory.inFromTopAnimation(1000, null));
            // A click listener makes the banner clickable, so taps on it are consumed and do not
            // reach views behind it.
            bannerRateApp.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                 // nothing here
                }
            });
            
            // close button
            TextView bannerRateAppClose = view.findViewById(R.id.bannerRateAppClose);
            bannerRateAppClose.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // remove the banner
                    bannerRateApp.setAnimation(AnimationFactory.outToTopAnimation(500, null));
                    // Removing the view and resetting bannerShowing lets a later call add the
                    // banner again.
                    contentParent.removeView(bannerRateApp);        
                    popupCallback(thisPopupId, "cancel");
                    bannerShowing = false;
                }
            });
            
            // click me button
            Button bannerRateAppButton = view.findViewById(R.id.bannerRateAppButton);
            bannerRateAppButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    // remove the banner
                    bannerRateApp.setAnimation(AnimationFactory.outToTopAnimation(500, null));
                    contentParent.removeView(bannerRateApp); 
                    
                    // go to the play store
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("market://details?id=com.meetlocals.android"));
                    mContext.startActivity(i);
                    popupCallback(thisPopupId, "yes");
                    bannerShowing = false;
                }
            });
        }
    }
    
    private void displayWantsToMeetPopup(final int thisPopupId) {
        
        final CustomDialogBuilder cdb = new CustomDialogBuilder(this.mContext);
        cdb.setCancelable(false);
        cdb.setTitle(this.mContext.getString(R.string.PopupWantsToMeetTitle));
        cdb.setMessage(this.mContext.getString(R.string.PopupWantsToMeetMessage));
        
        // yes button
        cdb.addButton(Html.fromHtml("<b>" + this.mContext.getString(R.string.PopupWantsToMeetPositiveButton) + "</b>"), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                // Opens the match game screen before reporting "yes".
                mContext.startActivity(new Intent(mContext, MatchGameActivity.class));
                popupShowing = false;
                popupCallback(thisPopupId, "yes");
            }
        });
        
        // no thanks button
        cdb.addButton(this.mContext.getString(R.string.PopupWantsToMeetNegativeButton), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                popupShowing = false;
                popupCallback(thisPopupId, "no");
            }
        });
        
        cdb.display();
        this.popupShowing = true;
    }
    
    /**
     * Same two-button pattern as the other dialogs; the positive button opens the app's store
     * page.
     */
    private void upgradeAppPopup(final int thisPopupId) {
        
        final CustomDialogBuilder cdb = new CustomDialogBuilder(this.mContext);
        cdb.setCancelable(false);
        cdb.setTitle(this.mContext.getString(R.string.PopupUpgradeAppTitle));
        cdb.setMessage(this.mContext.getString(R.string.PopupUpgradeAppMessage));
        
        // yes button
        cdb.addButton(Html.fromHtml("<b>" + this.mContext.getString(R.string.PopupUpgradeAppPositiveButton) + "</b>"), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.meetlocals.android"));
                mContext.startActivity(i);
                popupShowing = false;
                popupCallback(thisPopupId, "yes");
            }
        });
        
        // no thanks button
        cdb.addButton(this.mContext.getString(R.string.PopupUpgradeAppNegativeButton), new OnClickListener() {
            public void onClick(View v) {
                cdb.cancel();
                popupShowing = false;
                popupCallback(thisPopupId, "no");
            }
        });
        
        cdb.display();
        this.popupShowing = true;
    }
    
    /**
     * False until the first showLoadingMessage has created the dialog.
     */
    public static boolean isLoadingMessageShowing() {
        if (pd == null) {
            return false;
        } else {
            return pd.isShowing();
        }        
    }
    
    public static void showLoadingMessage(Context context) {
        showLoadingMessage(context, R.string.LoadingMessage);
    }
    
    /**
     * Resolves the string resource and then uses the String overload, which does the counting.
     */
    public static void showLoadingMessage(Context context, int messageStringId) {
        String message = context.getString(messageStringId);
        if (message == null) {
            message = context.getString(R.string.LoadingMessage);
        }
        
        showLoadingMessage(context, message);
    }
    
    /**
     * Each call adds one to totalLoading. Example: two calls give 2 with one dialog, because the
     * second call only replaces the text of the dialog already showing.
     */
    public static void showLoadingMessage(Context context, String message) {

        totalLoading++;
        
        if (pd != null && pd.isShowing()) {
            pd.setMessage(message);            
        } else {
            // Indeterminate and not cancelable, so only hideLoadingMessage closes it.
            pd = ProgressDialog.show(context, null, message, true, false);            
        }
    }
    
    public static void hideLoadingMessage() {
        hideLoadingMessage(false);
    }
    
    /**
     * Example: from 2, one call leaves 1 and the dialog stays; the next leaves 0 and dismisses it.
     * forceClose dismisses at once but still subtracts only one, so a count of 3 drops to 2.
     */
    public static void hideLoadingMessage(boolean forceClose) {
        
        totalLoading--;
        
        // Clamped so that extra hide calls cannot leave a negative count that later show calls
        // would have to make up.
        if (totalLoading < 0) {
            totalLoading = 0;
        }
        
        if ((totalLoading == 0 || forceClose) && pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }
}
