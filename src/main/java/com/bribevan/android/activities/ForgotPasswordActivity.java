/*
 * Asks the server to send a password reset for an email address. The button runs
 * sendForgotPassword, which checks the field against Android's email pattern. If the check fails,
 * it only marks the field with an error and makes no call. A valid address is sent to
 * "user.forgot_password" on a call built without session auth, and the reply is shown in a dialog.
 * Only a successful reply closes the screen.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bribevan.android.R;
import com.bribevan.android.util.GPNicheApiCall;

import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity
{
  /* Private Members */
  private Context mContext;

  private EditText inputEmail;
  private Button buttonResetPassword;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState, true);

    setContentView(R.layout.forgot_password);

    // Kept for the response dialog, which is built inside an anonymous handler where "this" is not
    // the activity.
    mContext = this;

    // Get references to all controls
    inputEmail = findViewById(R.id.inputEmail);
    buttonResetPassword = findViewById(R.id.buttonResetPassword);

    // Setup the button press listener
    buttonResetPassword.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        sendForgotPassword();
      }
    });
  }


  /**
   * Sends the forgotten password request to the api
   */
  private void sendForgotPassword()
  {
    // Validate all of the fields
    boolean hasError = false;
    // Clears any earlier error first, so a corrected address no longer shows the old message.
    inputEmail.setError(null);
    if (!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText().toString()).matches()) {
      inputEmail.setError(getString(R.string.EmailRequired));
      hasError = true;
    }

    // Execute the request
    if (!hasError) {
      showLoadingMessage(R.string.SendingPasswordReset);

      // Send the request
      GPNicheApiCall remoteApi = new GPNicheApiCall("user.forgot_password");
      remoteApi.setParam("email", inputEmail.getText().toString());
      remoteApi.setResponseHandler(new GPNicheApiCall.ApiResponseHandler() {
        @Override
        public void onResponse(boolean success, JSONObject response)
        {
          hideLoadingMessage();

          // A failure shows the server's first error, or the connection error, and keeps the screen.
          AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
          // Failure text is chosen in order. A response with an "errors" array shows its first
          // entry, for example {"errors":["Unknown email"]} gives "Unknown email". A null
          // response, or one with no array, shows NoConnectionError.
          AlertDialog alertDialog = alertDialogBuilder.setTitle(getString(success ? R.string.ResetPassword : R.string.Error))
                                                      .setMessage(success ? getString(R.string.ResetPasswordSent) : response != null && response.optJSONArray("errors") != null
                                                          ? response.optJSONArray("errors").optString(0) : getString(R.string.NoConnectionError))
                                                      .setCancelable(false)
                                                      .setNeutralButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                                                      {
                                                        public void onClick(DialogInterface dialog, int id)
                                                        {
                                                          dialog.cancel();
                                                          // On failure the screen stays open so the user can
                                                          // correct the address and press the button again.
                                                          if (success) finish();
                                                        }
                                                      })
                                                      .create();
          alertDialog.show();
        }
      });
      remoteApi.call();

    }
  }
}
