/*
 * Sends free-text feedback to the "user.email_support" API with the app's version name and a fixed
 * type of "google", then reports the result in a dialog. A successful send closes the screen once
 * the dialog is dismissed. After a failure the typed text stays in place for another try. The
 * title bar shows a back button that finishes the activity, and onResume marks the "settings" menu
 * item as selected.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bribevan.android.R;
import com.bribevan.android.util.GPNicheApiCall;

import org.json.JSONObject;

public class FeedbackActivity extends MenuActivity
{
  /* private Members */
  private Context mContext;

  private EditText feedbackText;
  private Button   feedbackButton;

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // When isPageBlocked returns true, onCreate sets up nothing else: no layout, no button
    // listener and no title bar.
    if (!isPageBlocked(true, false))
    {
      // The activity is kept here because inside the anonymous listeners "this" is the listener,
      // and the response dialog needs the activity as its context.
      mContext = this;

      setContentView(R.layout.feedback);

      // Get references to all controls
      feedbackText = findViewById(R.id.feedbackText);
      feedbackButton = findViewById(R.id.feedbackButton);

      // Setup our button press listener
      feedbackButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          // Pull the version name to send back to the server
          String version = "";
          // If the package lookup fails, version stays as the empty string and the feedback is
          // still sent.
          try
          {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
          }
          catch (PackageManager.NameNotFoundException ex) {}

          // The loading message stays up until the response handler hides it, whether or not the
          // call succeeds.
          showLoadingMessage(R.string.SendingMessage);

          // Perform the API call
          GPNicheApiCall remoteApiCall = new GPNicheApiCall("user.email_support", session.getApiAuth());
          remoteApiCall.setParam("type",    "google");
          remoteApiCall.setParam("version", version);
          // The message text is read when the button is pressed, so it is whatever the field holds
          // at that moment, empty text included.
          remoteApiCall.setParam("message", feedbackText.getText().toString());

          remoteApiCall.setResponseHandler(new GPNicheApiCall.ApiResponseHandler()
          {
            // success is final so the dialog's button listener, created later inside this method,
            // can read it.
            @Override
            public void onResponse(final boolean success, JSONObject jsonResponse)
            {
              hideLoadingMessage();

              // Build the response message
              String alertTitle   = getString(R.string.Error);
              // Both texts default to the error versions and are replaced only when success is
              // true.
              String alertMessage = getString(R.string.UnableToSendMessage);

              // Set response messages
              if (success)
              {
                alertTitle   = getString(R.string.menu_item_feedback);
                alertMessage = getString(R.string.FeedbackSent);
              }

              AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
              AlertDialog alertDialog = alertDialogBuilder.setTitle(alertTitle)
                                                          .setMessage(alertMessage)
                                                          .setCancelable(false)
                                                          .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                                                          {
                                                            public void onClick(DialogInterface dialog, int id)
                                                            {
                                                              dialog.cancel();
                                                              
                                                              // Only a successful send closes the screen; after a
                                                              // failure the user returns to the unchanged text
                                                              // field.
                                                              if (success) finish();
                                                            }
                                                          })
                                                          .create();
              alertDialog.show();
            }
          });

          remoteApiCall.call();
        }
      });

      // Set the title bar
      titleBar.setTitle(getString(R.string.menu_item_feedback));
      // Back simply finishes this activity, with no prompt about unsent text.
      titleBar.setBackButtonClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          FeedbackActivity.this.finish();
        }
      });

      // The menu button is hidden and replaced by the back button for this screen.
      titleBar.hideMenuButton();
      titleBar.showBackButton();
    }
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Runs on every resume, not only the first, so the "settings" selection is reapplied whenever
    // the screen returns to view.
    setSelectedMenuItem("settings");
  }
}
