/*
 * Binds a date picker to an EditText: focusing or tapping the field opens a date dialog, and the
 * chosen date is written into the field's hint using a format pattern kept in the field's tag. The
 * fragment's Calendar is the shared state. The newInstance methods and setDate seed it,
 * onCreateDialog builds the dialog from it, onDateSet overwrites it, and getDate reads it back.
 * setFragmentManager must be called before the field is clicked, because the click shows the
 * dialog through that manager.
 */
package com.bribevan.android.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.InputType;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.bribevan.android.layout.FixedDatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	/**
	 * Holds the selected date. It starts at the current moment and is then overwritten by setDate
	 * or the picker.
	 */
	private Calendar cal;
	private EditText editText;
	private FragmentManager manager;
	
	public DatePickerFragment() {
		cal = Calendar.getInstance();
	}
	
	public static final DatePickerFragment newInstance(FragmentManager manager, EditText editText) {
		return newInstance(manager, editText, "MMMM dd, yyyy");
	}
	
	public static final DatePickerFragment newInstance(FragmentManager manager, EditText editText, String format) {
        final Calendar cal = Calendar.getInstance();
		// The default date is eighteen years before today, with the same month and day.
		cal.add(Calendar.YEAR, -18);
        return newInstance(manager, editText, format, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * month is zero-based, as Calendar and DatePicker use it, so 0 is the first month.
	 */
	public static final DatePickerFragment newInstance(FragmentManager manager, EditText editText, String format, int year, int month, int day) {
		DatePickerFragment f = new DatePickerFragment();
		f.setFragmentManager(manager);
		f.setEditText(editText, format);
		f.setDate(year, month, day);
		return f;
	}

	public void setDate(int year, int month, int day) {
		// Only year, month and day change; the time-of-day fields keep whatever the Calendar
		// already held.
		cal.set(year, month, day);
	}
	
	public void setFragmentManager(FragmentManager manager) {
		this.manager = manager;
	}

	public void setEditText(final EditText editText, String format) {
        // TYPE_NULL keeps the soft keyboard away, so the field is filled only through the picker.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus arriving without a tap, such as from moving to the next field, is turned
                // into a click so the same path opens the dialog.
                if (hasFocus) {
                    editText.performClick();
                }
            }
        });
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
				show(manager, "datePicker");
			}
        });
		// The format travels in the view's tag; updateEditText reads it back when a date is
		// chosen.
		editText.setTag(format);
		editText.setError(null);
		// The date is shown as a hint, not as text, so the field's text is cleared here and stays
		// empty.
		editText.setText(null);
		this.editText = editText;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new FixedDatePickerDialog(cal, getActivity(), this);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		cal.set(year, month, day);
		updateEditText();
	}

	public void updateEditText() {
		if (editText != null) {
			editText.setError(null);
			editText.setText(null);
			// The hint is drawn in black so that a chosen date does not look like placeholder
			// text.
			editText.setHintTextColor(Color.BLACK);
			editText.setHint(new SimpleDateFormat(editText.getTag().toString()).format(new Date(cal.getTimeInMillis())));
		}
	}

	public String getDate() {
		// MM is one-based while Calendar months start at zero, so month index 4 prints as "05".
		return getDate("yyyy-MM-dd");
	}

	public String getDate(String format) {
		return new SimpleDateFormat(format).format(new Date(cal.getTimeInMillis()));
	}

}
