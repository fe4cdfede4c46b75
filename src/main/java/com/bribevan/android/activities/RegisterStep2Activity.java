/*
 * Collects optional profile choices on the second registration screen and sends them in one API
 * request. onCreate binds the views and uses the gender stored in the session to choose which
 * groups are shown: either the race, hair and body-type groups or the interested-in group. A tap
 * on the register button runs submitSecondStepRegistration, which turns the display name and each
 * checked box into server values. If nothing was entered, it skips the request and opens the
 * default activity at once. Otherwise it opens that activity only after the call reports success.
 */
package com.bribevan.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.bribevan.android.Constants;
import com.bribevan.android.R;
import com.bribevan.android.util.GPNicheApiCall;
import com.bribevan.android.util.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class RegisterStep2Activity extends BaseActivity
{
	/**
	 * Username read from the session when the screen opens. The edit box starts with it, and
	 * submission compares the trimmed box text with it to decide whether a new display name is
	 * sent.
	 */
	private String originalUsername;
	private EditText inputDisplayName;
	private TextView register2Subtitle;
	private ViewGroup registerRaceLayout;
	private CheckBox registerRaceAsian;
	private CheckBox registerRaceBlack;
	private CheckBox registerRaceLatin;
	private CheckBox registerRaceWhite;
	private ViewGroup registerHairColorLayout;
	private CheckBox registerHairBlonde;
	private CheckBox registerHairBrunette;
	private CheckBox registerHairRedhead;
	private CheckBox registerHairBlack;
	private ViewGroup registerBodyTypeLayout;
	private CheckBox registerBodyAthletic;
	private CheckBox registerBodyCurvy;
	private CheckBox registerBodyThin;
	private ViewGroup registerInterestedInLayout;
	private CheckBox registerInterestedInNewExperiences;
	private CheckBox registerInterestedInGroupFun;
	private CheckBox registerInterestedInCasualEncounters;
	private CheckBox registerInterestedInOnlineFlirting;
	private CheckBox registerInterestedInMeetInPerson;
	private CheckBox registerInterestedInOpenToRelationship;
	private CheckBox registerRequestGuys;
	private Button buttonRegister2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, true);
		setContentView(R.layout.register_step2);
		
		originalUsername = session.getString("username", null);

		inputDisplayName = findViewById(R.id.inputDisplayName);
		inputDisplayName.setText(originalUsername);
		
		register2Subtitle = findViewById(R.id.register2Subtitle);
		
		registerRaceLayout = findViewById(R.id.registerRaceLayout);
		registerRaceAsian = findViewById(R.id.registerRaceAsian);
		registerRaceBlack = findViewById(R.id.registerRaceBlack);
		registerRaceLatin = findViewById(R.id.registerRaceLatin);
		registerRaceWhite = findViewById(R.id.registerRaceWhite);
		
		registerHairColorLayout = findViewById(R.id.registerHairColorLayout);
		registerHairBlonde = findViewById(R.id.registerHairBlonde);
		registerHairBrunette = findViewById(R.id.registerHairBrunette);
		registerHairRedhead = findViewById(R.id.registerHairRedhead);
		registerHairBlack = findViewById(R.id.registerHairBlack);
		
		registerBodyTypeLayout = findViewById(R.id.registerBodyTypeLayout);
		registerBodyAthletic = findViewById(R.id.registerBodyAthletic);
		registerBodyCurvy = findViewById(R.id.registerBodyCurvy);
		registerBodyThin = findViewById(R.id.registerBodyThin);
		
		registerInterestedInLayout = findViewById(R.id.registerInterestedInLayout);
		registerInterestedInNewExperiences = findViewById(R.id.registerInterestedInNewExperiences);
		registerInterestedInGroupFun = findViewById(R.id.registerInterestedInGroupFun);
		registerInterestedInCasualEncounters = findViewById(R.id.registerInterestedInCasualEncounters);
		registerInterestedInOnlineFlirting = findViewById(R.id.registerInterestedInOnlineFlirting);
		registerInterestedInMeetInPerson = findViewById(R.id.registerInterestedInMeetInPerson);
		registerInterestedInOpenToRelationship = findViewById(R.id.registerInterestedInOpenToRelationship);
		
		registerRequestGuys = findViewById(R.id.registerRequestGuys);
		
		buttonRegister2 = findViewById(R.id.buttonRegister2);
		buttonRegister2.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				submitSecondStepRegistration();
			}
		});
		
		// Only one of the two preference areas is shown. A WOMAN gender shows just the
		// interested-in group, and any other value, MAN included, shows the race, hair and body
		// groups. Submission still reads every box, whether it is visible or not.
		if (session.getString("gender").equals("WOMAN"))
		{
			// User is a woman:
			register2Subtitle.setText(getString(R.string.IAmInterestedIn));
			registerRaceLayout.setVisibility(View.GONE);
			registerHairColorLayout.setVisibility(View.GONE);
			registerBodyTypeLayout.setVisibility(View.GONE);
			registerInterestedInLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// User is a man:
			register2Subtitle.setText(getString(R.string.IAmLookingFor));
			registerRaceLayout.setVisibility(View.VISIBLE);
			registerHairColorLayout.setVisibility(View.VISIBLE);
			registerBodyTypeLayout.setVisibility(View.VISIBLE);
			registerInterestedInLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds four lists of server values and a changed-name flag from the form. Each list keeps
	 * the order in which the checks below run.
	 */
	private void submitSecondStepRegistration()
	{
		boolean displayNameChanged = false;
		List<String> seekingRace = new ArrayList<String>();
		List<String> seekingHairColor = new ArrayList<String>();
		List<String> seekingBodyType = new ArrayList<String>();
		List<String> interestedIn = new ArrayList<String>();
		
		// Both sides are trimmed, so adding only spaces counts as unchanged: "  user1 " against
		// "user1" leaves the flag false.
		if (!inputDisplayName.getText().toString().trim().equals(originalUsername.trim()))
		{
			displayNameChanged = true;
		}
		
		// Checking Asian and White gives seekingRace = [ASIAN, WHITE], in that order.
		if (registerRaceAsian.isChecked())
		{
			seekingRace.add("ASIAN");
		}
		
		if (registerRaceBlack.isChecked())
		{
			seekingRace.add("BLACK");
		}
		
		if (registerRaceLatin.isChecked())
		{
			// The sent value can differ from the checkbox name: Latin becomes HISPANIC, Brunette
			// becomes BROWN and Thin becomes SLIM. The string literal is what reaches the server.
			seekingRace.add("HISPANIC");
		}
		
		if (registerRaceWhite.isChecked())
		{
			seekingRace.add("WHITE");
		}

		if (registerHairBlonde.isChecked())
		{
			seekingHairColor.add("BLONDE");
		}
		
		if (registerHairBrunette.isChecked())
		{
			seekingHairColor.add("BROWN");
		}
		
		if (registerHairRedhead.isChecked())
		{
			seekingHairColor.add("RED");
		}
		
		if (registerHairBlack.isChecked())
		{
			seekingHairColor.add("BLACK");
		}
		
		if (registerBodyAthletic.isChecked())
		{
			seekingBodyType.add("ATHLETIC");
		}
		
		if (registerBodyCurvy.isChecked())
		{
			seekingBodyType.add("CURVY");
		}
		
		if (registerBodyThin.isChecked())
		{
			seekingBodyType.add("SLIM");
		}
		
		// These six boxes make up the interested-in group, which is visible only for the WOMAN
		// gender.
		if (registerInterestedInNewExperiences.isChecked())
		{
			interestedIn.add("FETISH");
		}
		
		if (registerInterestedInGroupFun.isChecked())
		{
			interestedIn.add("GROUPSEX");
		}
		
		if (registerInterestedInCasualEncounters.isChecked())
		{
			interestedIn.add("SEXUAL RELATIONS");
		}
		
		if (registerInterestedInOnlineFlirting.isChecked())
		{
			interestedIn.add("ONLINE FLIRTING");
		}
		
		if (registerInterestedInMeetInPerson.isChecked())
		{
			interestedIn.add("MEET IN PERSON");
		}
		
		if (registerInterestedInOpenToRelationship.isChecked())
		{
			interestedIn.add("OTHER");
		}
		
		// The server is not contacted at all when the name is unchanged, all four lists are empty
		// and the request box is unchecked.
		if (!displayNameChanged &&
			seekingRace.isEmpty() &&
			seekingHairColor.isEmpty() &&
			seekingBodyType.isEmpty() &&
			interestedIn.isEmpty() &&
			!registerRequestGuys.isChecked()
		)
		{
			// No optional data was entered, so there is nothing to send.
			
			// Go to the default activity and clear the back stack
			Intent i = new Intent(this.getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
			// With FLAG_ACTIVITY_CLEAR_TOP, if the default activity is already in the task, the
			// activities above it are removed. finish() then closes this screen so Back cannot
			// return to it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		else
		{
			// Each parameter is added only when it has content, so an unchanged name or an empty
			// group is left out of the request rather than sent blank.
			GPNicheApiCall api = new GPNicheApiCall("user.register_step_2", session.getApiAuth());
			
			if (displayNameChanged)
			{
				api.setParam("username", inputDisplayName.getText().toString().trim());
			}
			
			if (!seekingRace.isEmpty())
			{
				// Several selections are merged into a single parameter value by
				// Utils.createStringFromCollection.
				api.setParam("race", Utils.createStringFromCollection(seekingRace));
			}
			
			if (!seekingHairColor.isEmpty())
			{
				api.setParam("hair_color", Utils.createStringFromCollection(seekingHairColor));
			}
			
			if (!seekingBodyType.isEmpty())
			{
				api.setParam("body_type", Utils.createStringFromCollection(seekingBodyType));
			}
			
			if (!interestedIn.isEmpty())
			{
				api.setParam("interested_in", Utils.createStringFromCollection(interestedIn));
			}
			
			if (registerRequestGuys.isChecked())
			{
				// The request-pic flag is sent as Y only when the box is checked. When it is
				// unchecked, no parameter is sent at all.
				api.setParam("request_pic", "Y");
			}
			
			api.setResponseHandler(new GPNicheApiCall.ApiResponseHandler()
			{
				public void onResponse(boolean success, JSONObject jsonResponse)
				{
					// On failure nothing happens here. The screen stays open with the user's
					// choices, so the button can be pressed again.
					if (success)
					{
						// Go to the default activity and clear the back stack
						Intent i = new Intent(getApplicationContext(), Constants.DEFAULT_ACTIVITY_CLASS);
						i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						finish();
					}
				}
			});
			api.call();
		}
	}
}
