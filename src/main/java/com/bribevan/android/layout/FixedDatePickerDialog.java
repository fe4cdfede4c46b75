package com.bribevan.android.layout;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * A DatePickerDialog that calls onDateSet once, and only for the positive button: the listener is
 * kept here instead of in the platform dialog, which on some versions also calls it when the
 * dialog is cancelled or stopped.
 */
public class FixedDatePickerDialog extends DatePickerDialog {

	private final OnDateSetListener listener;

	public FixedDatePickerDialog(Calendar cal, Context context, OnDateSetListener listener) {
		// Passing a null listener to super keeps the platform dialog from calling onDateSet
		// itself.
		super(context, null, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == BUTTON_POSITIVE && listener != null) {
			DatePicker picker = getDatePicker();
			// clearFocus commits a value still being typed into a picker field before it is read.
			picker.clearFocus();
			listener.onDateSet(picker, picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
		}
		// super still runs for every button, so the dialog closes as usual.
		super.onClick(dialog, which);
	}
}
