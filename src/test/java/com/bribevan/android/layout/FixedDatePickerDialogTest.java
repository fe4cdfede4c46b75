/*
 * Shows a FixedDatePickerDialog preset to 14 May 2000 and checks that OK hands the listener that
 * date exactly once. The negative button and cancel hand it nothing.
 */
package com.bribevan.android.layout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.DatePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FixedDatePickerDialogTest {

	/**
	 * Each listener call is kept as {year, month, day}, shared by every dialog a test shows.
	 */
	private final List<int[]> dates = new ArrayList<int[]>();

	private FixedDatePickerDialog showDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Calendar cal = Calendar.getInstance();
		// Calendar months start at 0, so MAY is 4, and the listener's month is compared in the
		// same form.
		cal.set(2000, Calendar.MAY, 14);
		FixedDatePickerDialog dialog = new FixedDatePickerDialog(cal, activity, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				dates.add(new int[] { year, month, day });
			}
		});
		dialog.show();
		return dialog;
	}

	@Test
	public void okDeliversTheDateOnce() {
		FixedDatePickerDialog dialog = showDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted, so the dismissal and the listener
		// call have happened before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(1, dates.size());
		assertArrayEquals(new int[] { 2000, Calendar.MAY, 14 }, dates.get(0));
	}

	@Test
	public void cancelDeliversNothing() {
		FixedDatePickerDialog dialog = showDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		dialog = showDialog();
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The count is zero after both dialogs: the one closed by its button and the one
		// cancelled.
		assertEquals(0, dates.size());
	}
}
