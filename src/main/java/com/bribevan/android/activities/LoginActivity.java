/*
 * Login screen that checks the email format and password length locally before calling
 * AuthHelper.loginEmailPass. On success it clears the activity stack, opens the default activity
 * and finishes itself. On failure it shows a modal error dialog. Two extra buttons open the
 * registration and forgot-password screens.
 */
package com.bribevan.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.util.AuthHelper;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	
	//UI references
	private EditText inputEmail;
	private EditText inputPassword;
	private Button buttonLogin;
	private TextView buttonRegister;
	private TextView buttonForgotPassword;
	
	/** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, true);
        setContentView(R.layout.login);
        
        // An "email" intent extra, if present, prefills the email field.
        String email = getIntent().getStringExtra("email");
        
        //set view references
        inputEmail = findViewById(R.id.inputEmail);
        inputEmail.setText(email);
        
        inputPassword = findViewById(R.id.inputPassword);
        
        buttonLogin = findViewById(R.id.buttonLogin);
        buttonRegister = findViewById(R.id.buttonRegister);
        buttonForgotPassword = findViewById(R.id.buttonForgotPassword);
        
        // The typeface is set before the password mask is applied, so the masked field keeps the
        // default font.
        inputPassword.setTypeface(Typeface.DEFAULT);
        inputPassword.setTransformationMethod(new PasswordTransformationMethod());

        //add listeners
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	validateLogin();
            }
        });

        buttonRegister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
            }
        });
        
        buttonForgotPassword.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            	startActivity(new Intent(getApplicationContext(), ForgotPasswordActivity.class));
            }
        });
    }
	
	/**
	 * Both checks always run, so both field errors can show at the same time; each error is
	 * cleared first so that a fixed field loses its old message.
	 */
	private void validateLogin() {
		boolean hasError = false;
		
		//check valid email
		inputEmail.setError(null);
		if(!Patterns.EMAIL_ADDRESS.matcher(inputEmail.getText().toString()).matches()) {
			inputEmail.setError(getString(R.string.EmailRequired));
			hasError = true;
		}

		//check password should be of minimum 6 characters
		inputPassword.setError(null);
		// Example: "abc12" has 5 characters and fails, while "abc123" passes.
		if(!(inputPassword.getText().toString().length() >= 6)) {
			inputPassword.setError(getString(R.string.PasswordRequired));
			hasError = true;
		}
		
		//if there are no errors, attempt login
		if (!hasError) {
			// The loading message stays up until the login callback hides it, whether the login
			// succeeds or fails.
			showLoadingMessage(R.string.LoggingIn);
			
			AuthHelper.loginEmailPass(this,
				inputEmail.getText().toString(),
				inputPassword.getText().toString(),
				new AuthHelper.LoginListener() {
					public void onLogin(boolean success, JSONObject jsonResponse) {	    					
						hideLoadingMessage();
				    	
						if(success) {
		    				//On success, clear the stack and open the default activity.
		    				clearStack();
		    				// FLAG_ACTIVITY_CLEAR_TOP together with finish() means the back button
		    				// does not return to the login screen.
		    				Intent intent = new Intent(getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
		    				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    				startActivity(intent);
		    				finish();
		    				
						} else {
							// The dialog cannot be dismissed by tapping outside it; only its OK
							// button closes it, and the entered fields stay unchanged.
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity.this);
							AlertDialog alertDialog = alertDialogBuilder
									.setTitle(getString(R.string.Error))
									.setMessage(getString(R.string.UnableToLogin))
									.setCancelable(false)
									.setNeutralButton(getString(R.string.OK),new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
										}
									})
									.create();
					 
								alertDialog.show();		
						}
					}
				});
		}
	}
}
