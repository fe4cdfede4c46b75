/*
 * Tests the edit profile screen against the API replacement, seeded with one member, Ben, with a
 * birth date, location, height, about me, race and languages. Each test starts as Ben and opens
 * EditProfileActivity, then drives one kind of field dialog: a single-choice list, a multi-choice
 * list, free text, a place with suggestions, or the date picker. It checks the row text on the
 * screen and, through profile(), the full profile the server then holds. The last tests cover the
 * title bar's preview button and a load that fails after the session's auth is replaced.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bribevan.android.activities.EditProfileActivity;
import com.bribevan.android.activities.ProfileActivity;
import com.bribevan.android.util.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.Period;

/** Edit profile: the load, each kind of field dialog with its save, the birth date and the preview. */
public class EditProfileTest extends AppTestBase {
	@Override
	protected String seed() {
		return "{\"members\": [{\"duid\": 1000, \"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"seeking\": \"WOMAN\", \"birth_date\": \"1990-05-17\","
				+ " \"location_id\": \"60601\", \"height\": \"70\", \"about_me\": \"I cook.\", \"race\": \"ASIAN\", \"languages\": \"ENGLISH,FRENCH\"}]}";
	}

	@Test
	public void theLoadFillsEveryRow() throws Exception {
		Activity screen = edit();

		// The expected age is whole years since 17 May 1990 as of today, so the assertion follows
		// the calendar.
		assertEquals("Ben, " + Period.between(LocalDate.of(1990, 5, 17), LocalDate.now()).getYears(), text(screen, R.id.ageEdit));
		assertEquals("Seeking Women", text(screen, R.id.seekingEdit));
		// Height 70 inches shows as 5' 10".
		assertEquals("Height 5' 10\"", text(screen, R.id.heightEdit));
		assertEquals("I cook.", text(screen, R.id.aboutMeEdit));
		// The seed's location_id 60601 is shown as its place name.
		assertEquals("Chicago, IL", text(screen, R.id.locationEdit));
		assertEquals("Asian", text(screen, R.id.raceEdit));
		// Stored as "ENGLISH,FRENCH" and shown title-cased, joined with ", ".
		assertEquals("English, French", text(screen, R.id.languageEdit));
	}

	@Test
	public void aListChoiceIsSavedWithEveryFieldAndCancelKeepsTheOld() throws Exception {
		Activity screen = edit();

		// Negative button: the row keeps 5' 10", and nothing is saved.
		choose(screen, R.id.heightContainer, 3, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Height 5' 10\"", text(screen, R.id.heightEdit));
		// Option 3 is 60 inches, shown as 5' 0".
		choose(screen, R.id.heightContainer, 3, DialogInterface.BUTTON_POSITIVE);

		assertEquals("Height 5' 0\"", text(screen, R.id.heightEdit));
		// A save sends every field, so the untouched languages, about me and location must come
		// back unchanged.
		JSONObject saved = profile();
		assertEquals("60", saved.getString("height"));
		assertEquals("ENGLISH,FRENCH", saved.getString("languages"));
		assertEquals("I cook.", saved.getString("about_me"));
		assertEquals("60601", saved.getString("location_id"));
	}

	@Test
	public void aListChoiceClosedWithTheBackKeyIsNotSaved() throws Exception {
		Activity screen = edit();
		tap(screen, R.id.heightContainer);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(3);
		// Cancelling as the back key does, after picking option 3. Saving eye colour next would
		// carry a height of 60 if that pick had been kept.
		list.cancel();

		choose(screen, R.id.eyeColorContainer, 1, DialogInterface.BUTTON_POSITIVE);

		assertEquals("70", profile().getString("height"));
	}

	@Test
	public void aMultiChoiceIsSaved() throws Exception {
		Activity screen = edit();

		// Ticking option 1 adds Spanish. It is shown between English and French, so the order
		// follows the list, not the order of picking.
		choose(screen, R.id.languageContainer, 1, DialogInterface.BUTTON_POSITIVE);

		assertEquals("English, Spanish, French", text(screen, R.id.languageEdit));
		assertEquals("ENGLISH,SPANISH,FRENCH", profile().getString("languages"));
	}

	@Test
	public void seekingOffersNoCouplesAndTheServerRefusesNone() throws Exception {
		Activity screen = edit();

		AlertDialog list = choose(screen, R.id.seekingContainer, 1, DialogInterface.BUTTON_POSITIVE);

		// The seeking list offers only two genders.
		assertEquals(2, list.getListView().getCount());
		// The server refuses the save, so the app shows its error, and the server keeps "WOMAN".
		assertEquals(app.getString(R.string.UnableToSaveProfile), dialogText());
		assertEquals("WOMAN", profile().getString("seeking_gender"));
	}

	@Test
	public void aboutMeIsSaved() throws Exception {
		Activity screen = edit();
		tap(screen, R.id.aboutMeContainer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		// The about me dialog holds one EditText, prefilled with the current text.
		EditText field = find(dialog.getWindow().getDecorView(), EditText.class);
		assertEquals("I cook.", field.getText().toString());
		field.setText("I cook and hike.");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals("I cook and hike.", text(screen, R.id.aboutMeEdit));
		assertEquals("I cook and hike.", profile().getString("about_me"));
	}

	@Test
	public void aPlacePickedFromTheSuggestionsIsSaved() throws Exception {
		Activity screen = edit();
		tap(screen, R.id.locationContainer);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		AutoCompleteTextView place = find(dialog.getWindow().getDecorView(), AutoCompleteTextView.class);

		place.setText("Hous");
		settle();
		// While only typed text is present, the save button stays disabled; a suggestion has to be
		// picked.
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertEquals("Houston, TX", place.getAdapter().getItem(0).toString());
		place.setListSelection(0);
		// Picks the first suggestion, Houston, TX, which is saved as location_id 77002.
		place.performCompletion();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals("Houston, TX", text(screen, R.id.locationEdit));
		assertEquals("77002", profile().getString("location_id"));
	}

	@Test
	public void aBirthDateIsSavedOnlyWithinTheAgeLimits() throws Exception {
		Activity screen = edit();

		pickDate(screen, LocalDate.now().minusYears(10));
		// A birth date ten years ago is under the limit; the message fills {age} with 18.
		assertEquals(app.getString(R.string.FormOptionsMinAgeError).replace("{age}", "18"), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		pickDate(screen, LocalDate.of(1985, 1, 2));

		// The second date passes, and the age row and the server both take it.
		assertEquals("Ben, " + Period.between(LocalDate.of(1985, 1, 2), LocalDate.now()).getYears(), text(screen, R.id.ageEdit));
		assertEquals("1985-01-02", profile().getString("birth_date"));
	}

	@Test
	public void theBirthDateRowOpensAgainAfterACancel() throws Exception {
		Activity screen = edit();
		tap(screen, R.id.ageContainer);
		DatePickerDialog first = (DatePickerDialog) ShadowDialog.getLatestDialog();
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();

		tap(screen, R.id.ageContainer);

		// Each tap on the row builds a new picker rather than reusing the cancelled one.
		assertNotSame(first, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void thePreviewOpensTheMembersOwnProfile() throws Exception {
		Activity screen = edit();
		ViewGroup right = screen.findViewById(R.id.titlebar_right_layout);
		Button preview = null;
		// Keeps the last Button in the title bar's right layout, which must be the preview.
		for (int i = 0; i < right.getChildCount(); i++) {
			if (right.getChildAt(i) instanceof Button) {
				preview = (Button) right.getChildAt(i);
			}
		}
		assertEquals(app.getString(R.string.Preview), preview.getText().toString());
		preview.performClick();

		Activity shown = settle();
		assertEquals(ProfileActivity.class, shown.getClass());
		// The preview opens ProfileActivity on Ben's own duid, 1000.
		assertEquals("1000", shown.getIntent().getStringExtra("duid"));
	}

	@Test
	public void aProfileThatCannotBeLoadedOffersToGoBack() throws Exception {
		startAs("ben-md5");
		// Replacing the session's auth makes the profile load fail, so the screen offers to go
		// back.
		Session.getInstance(app).setApiAuth("ended");
		EditProfileActivity screen = open(EditProfileActivity.class);

		assertEquals(app.getString(R.string.error_loading_profile), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		// The neutral button finishes the screen.
		assertTrue(screen.isFinishing());
	}

	private Activity edit() throws Exception {
		startAs("ben-md5");
		return open(EditProfileActivity.class);
	}

	/** Opens a list field, taps the option at the position, and closes the list with the button. */
	private AlertDialog choose(Activity screen, int row, int position, int button) {
		tap(screen, row);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(list).clickOnItem(position);
		list.getButton(button).performClick();
		settle();
		// Returned so callers can inspect the list, for example its option count.
		return list;
	}

	private void pickDate(Activity screen, LocalDate date) {
		tap(screen, R.id.ageContainer);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so May is 4.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	private JSONObject profile() throws Exception {
		// The full profile as the server stores it, with raw values such as "ENGLISH,FRENCH" and
		// "60".
		return apiAs("ben-md5", "user.full_profile").getJSONObject("result");
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
