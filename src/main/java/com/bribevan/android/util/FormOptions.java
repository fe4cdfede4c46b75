/*
 * Holds a list of options parsed from "key|value" strings, tracks either one chosen index or a
 * flag per option, and shows dialogs that let the user change that choice. There are four dialogs:
 * a choice list, a free-text box, a location search with a country spinner and autocomplete, and a
 * date picker that checks age limits. The text, location and date dialogs store their result
 * through setSelectedExact, which replaces all options with the single chosen entry. Each dialog
 * reports the outcome to the FormOptionsListener. The location dialog leaves dialog, textField and
 * mAutoCompleteAdapter in fields, and locationAutocompleteAdapterOnResume depends on them, so it
 * only acts after buildLocationDialog has run.
 */
package com.bribevan.android.util;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.bribevan.android.R;

import java.util.ArrayList;
import java.util.Calendar;

public class FormOptions {

    /**
     * keys and values are parallel lists: index i of each comes from the same option string, and
     * multiSelected holds one flag per index for multi-select mode.
     */
    private ArrayList<String> keys, values;
    private ArrayList<Boolean> multiSelected;
    /**
     * Index of the current single choice, or -1 for none; getKey and getValue return null for -1.
     */
    private int singleSelected;
    private boolean isMultiSelect;

    /**
     * Style codes for buildDialog; any other value makes it show nothing.
     */
    public static final int FORMTYPE_STANDARD  = 1;
    public static final int FORMTYPE_EDITTEXT  = 2;
    public static final int FORMTYPE_LOCATION  = 3;
    public static final int FORMTYPE_DATE      = 4;

    private AutoCompleteAdapter mAutoCompleteAdapter;
    private String[] countryOptions;
    private FormOptionsListener listener;
    private boolean dialogOpen = false;
   	/**
   	 * Package-visible and written by buildLocationDialog; the location listeners and
   	 * locationAutocompleteAdapterOnResume read these instead of locals.
   	 */
   	AlertDialog dialog;
   	AutoCompleteTextView textField;
    /**
     * Set only when the user taps an autocomplete suggestion, and read by the location dialog's OK
     * handler.
     */
    private GeoLocationObject selectedGeo;

    public FormOptions(String[] options) {
        init(options);
        setIsMultiSelect(false);
    }

    public FormOptions(String[] options, String selected) {
        init(options);
        setIsMultiSelect(false);
        // The mode is set before setSelected because it decides whether the string is read as one
        // key or a comma list.
        setSelected(selected);
    }

    public FormOptions(String[] options, boolean isMultiSelect) {
        init(options);
        setIsMultiSelect(isMultiSelect);
    }

    public FormOptions(String[] options, boolean isMultiSelect, String selected) {
        init(options);
        setIsMultiSelect(isMultiSelect);
        setSelected(selected);
    }

    private void init(String[] options) {
        keys = new ArrayList<String>();
        values = new ArrayList<String>();
        multiSelected = new ArrayList<Boolean>();
        singleSelected = -1;

        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                // split takes a regex, so the pipe is escaped; "xx|Some Name" gives key "xx" and
                // value "Some Name". An option without a pipe yields a one-element array, and
                // kvpair[1] throws ArrayIndexOutOfBoundsException. Text after a second pipe is
                // dropped.
                String[] kvpair = options[i].split("\\|");
                keys.add(kvpair[0]);
                values.add(kvpair[1]);
                // Each option starts unchecked so multiSelected stays the same length as keys;
                // null options leave all three lists empty.
                multiSelected.add(false);
            }
        }

        listener = null;
        dialogOpen = false;
    }

    /** Set Callback Listener
     * @param listener  Listener called when form is submitted
     */
    public void setChangeListener(FormOptionsListener listener) {
        this.listener = listener;
    }

    /** Set MultiSelect option
     * @param isMultiSelect  Can we select multiple options?
     */
    public void setIsMultiSelect(boolean isMultiSelect) {
        this.isMultiSelect = isMultiSelect;
    }

    public boolean isMultiSelect() {
        return isMultiSelect;
    }

    /** Wipes existing options and sets selection to KEY and VALUE specified
     * @param key    KEY
     * @param value  VALUE
     */
    public void setSelectedExact(String key, String value)  {
        // Forces single mode because the result is exactly one entry at index 0.
        setIsMultiSelect(false);
        keys.clear();
        values.clear();
        keys.add(key);
        values.add(value);
        singleSelected = 0;
    }

    /* set Selected Items (comma seperated list) */
    public void setSelected(String selectedString) {

        if (isMultiSelect) {
            // Each comma-separated key is looked up, and keys not found (index -1) are skipped.
            // Flags are only ever set here, never cleared, so earlier selections remain; with keys
            // a,b the string "a,x" checks only index 0.
            String [] selectedItems = selectedString.split(",");
            for (int i = 0; i < selectedItems.length; i++) {
                int keyPos = findIndexByKey(selectedItems[i]);
                if (keyPos >= 0) {
                    multiSelected.set(keyPos, true);
                }
            }
        } else {
            // In single mode findIndexByKey returns 0 for an unknown key, so an unmatched string
            // selects the first option.
            int keyPos = findIndexByKey(selectedString);
            if (keyPos >= 0) {
                singleSelected = keyPos;
            }
        }

    }

    public String getSelectedKey()  {
        String s;
        if (isMultiSelect)  {
            // Joins the keys of checked options with commas; keys a,b,c with flags true,false,true
            // give "a,c", and no checks give "".
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < multiSelected.size(); i++) {
                if (multiSelected.get(i)) {
                    sb.append(getKey(i)).append(",");
                }
            }
            if (sb.length() > 0) {
                // Removes the trailing comma left by the loop.
                sb.deleteCharAt(sb.length() - 1);
            }
            s = sb.toString();
        } else {
            // Returns null when nothing is selected (-1).
            s = getKey(singleSelected);
        }

        return s;
    }

    public String getSelectedValue()   {
        String s;

        if (isMultiSelect)  {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < multiSelected.size(); i++) {
                if (multiSelected.get(i)) {
                    // Values are joined with a comma and a space, unlike the keys, which get a
                    // bare comma.
                    sb.append(getValue(i)).append(", ");
                }
            }
            if (sb.length() > 0) {
                // Drops the trailing comma and space: "x, y, " becomes "x, y".
                sb.setLength(sb.length() - 2);
            }
            s = sb.toString();
        } else {
            s = getValue(singleSelected);
        }

        return s;
    }

    public GeoLocationObject getSelectedGeoObject() {
        return selectedGeo;
    }

    /** Find Index of KEY requested
     * @param key  KEY
     * @return     Index of KEY requested, defaults to 0 if not found as single select
     */
    public int findIndexByKey(String key) {
        int index = keys.indexOf(key);
        // The fallback to 0 applies only in single mode; multi-select keeps -1, which setSelected
        // uses to skip unknown keys.
        if (index == -1 && !isMultiSelect) {
            index = 0;
        }
        return index;
    }

    /** Find Index of VALUE requested
     * @param value  VALUE
     * @return       Index of VALUE requested, -1 if not found
     */
    public int findIndexByValue(String value) {
        return values.indexOf(value);
    }

    /** Get KEY at specified index
     * @param position Index of KEY requested
     * @return         KEY at index requested
     */
    public String getKey(int position) {
        // A negative position gives null; a position past the end throws IndexOutOfBoundsException
        // from the list.
        return (position >= 0) ? keys.get(position) : null;
    }

    /** Get VALUE at specified index
     * @param position Index of VALUE requested
     * @return         VALUE at index requested
     */
    public String getValue(int position) {
        return (position >= 0) ? values.get(position) : null;
    }

    /** Get Array of KEYS currently set
     * @return         Array of KEYS
     */
    public String[] getKeys() {
        return keys.toArray(new String[keys.size()]);
    }

    /** Get Array of VALUES currently set
     * @return         Array of VALUES
     */
    public String[] getValues() {
        return values.toArray(new String[values.size()]);
    }

    /** Method called to bring up dialog on associated view
     * @param context  Context view dialog will be built off of
     * @param style    Custom style of this Dialog instance
     * @param title    Title of dialog
     */
    public void buildDialog(Context context, int style, String title) {
        switch (style) {
            case FORMTYPE_STANDARD:
                buildStandardDialog(context, title);
                break;
            case FORMTYPE_EDITTEXT:
                buildEditTextDialog(context, title);
                break;
            case FORMTYPE_LOCATION:
                buildLocationDialog(context, title);
                break;
            case FORMTYPE_DATE:
                // Passing 0 for both ages turns off both age checks in the date dialog.
                buildDateDialog(context, title, 0, 0);
                break;
        }
    }

    /**
     * Standard Dialog
     */
    public void buildStandardDialog(Context context, String title) {

    	// Create backup of current selection if user clicks Cancel button
        final int _singleBackup = singleSelected;
        // A separate copy of the flags, because the list's click handler edits multiSelected in
        // place while the dialog is open; Cancel swaps this copy back in.
        final ArrayList<Boolean> _multiBackup = new ArrayList<Boolean>();

        // The builder takes a primitive boolean[] for the initial check marks, so the Boolean list
        // is unboxed here.
        boolean[] _selected = new boolean[multiSelected.size()];
        int index = 0;
        for (Boolean checked : multiSelected)  {
            _selected[index++] = checked;
            _multiBackup.add(checked);
        }
        
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);

        // Build Dialog
        if (isMultiSelect()) {

            alert.setMultiChoiceItems(getValues(), _selected, new DialogInterface.OnMultiChoiceClickListener() {
                public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                    // Each tick is written straight into multiSelected, so the selection changes
                    // before OK is pressed.
                    multiSelected.set(which, isChecked);
                }
            });

        } else {

            alert.setSingleChoiceItems(getValues(), singleSelected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The single choice is likewise stored on every tap; an initial -1 shows no
                    // item checked.
                    singleSelected = which;
                }
            });

        }

 	   // Accept selections
        alert.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    // OK only notifies, since the choices were already stored as the user tapped
                    // them.
                    listener.selectionsUpdated();
                }
            }
        });
        
        // Cancel selections
        final DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// Restore selection to before dialog was opened
                if (isMultiSelect())
                    multiSelected = _multiBackup;
                else
                    singleSelected = _singleBackup;
                
                if (listener != null)  {
                    listener.selectionsCancelled();
                }
            }
        };
        alert.setNegativeButton(context.getString(R.string.Cancel), cancel);
        // The back key or a touch outside the dialog cancels as the Cancel button does
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancel.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        });
        
        alert.show();
    }

    /**
     * EditText Dialog
     */
    public void buildEditTextDialog(Context context, String title) {

        // Create backup of current selection if user clicks Cancel button
        final int _singleBackup = singleSelected;
         
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);
        
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // This local EditText shadows the textField field, which stays untouched by this dialog.
        final EditText textField = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(20, 0, 20, 0);
        textField.setLayoutParams(lp);
        // Prefills with the current value, which is null when nothing is selected.
        textField.setText(getValue(singleSelected));
        textField.setGravity(Gravity.TOP);
        textField.setLines(8);
        layout.addView(textField);
        
        alert.setView(layout);
     	   
	    // Accept selections
	    alert.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
                // The typed text becomes both key and value and replaces every existing option.
                setSelectedExact(textField.getText().toString(), textField.getText().toString());
                if (listener != null) {
	                listener.selectionsUpdated();
	            }
	        }
	    });
	    
	    // Cancel selections
	    alert.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	        	// Restore selection to before dialog was opened
                singleSelected = _singleBackup;
                if (listener != null) {
	                listener.selectionsCancelled();
	            }
	        }
	    });
	    
	    alert.show(); 
        
    }

    /**
     * Call this from your CALLER's onResume() method to refresh and re-show the location auto-complete drop-down.
     */
    public void locationAutocompleteAdapterOnResume() {
        // Refreshes the suggestion list and reopens the drop-down, which only makes sense while
        // the location dialog is on screen.
        if (mAutoCompleteAdapter != null && dialog.isShowing()) {
            mAutoCompleteAdapter.notifyDataSetChanged();
            textField.showDropDown();
        }
    }

    /**
     * Location Dialog
     */
    public void buildLocationDialog(Context context, String title) {

        final int _singleBackup = singleSelected;

        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(title);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // A new adapter and field are made on each build and stored in fields, so onResume and the
        // listeners always act on the latest location dialog.
        mAutoCompleteAdapter = new AutoCompleteAdapter(context);
        textField = new AutoCompleteTextView(context);
        // The drop-down height of 120 dp is converted to pixels for this screen.
        textField.setDropDownHeight((int) Utils.convertDpToPixel(120, context));
        textField.setSingleLine(true);
        textField.setLines(1);
        textField.setMaxLines(1);

        // Spinner
        final Spinner countrySpinner = new Spinner(context);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        slp.setMargins(20, 0, 20, 0);
        countrySpinner.setLayoutParams(slp);

        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        Resources res = context.getResources();
        // Each entry is "code|name"; the spinner shows only the names.
        countryOptions = res.getStringArray(R.array.countryOptions);
        // The location key has the form "countryCode:locationId", the same form written on OK.
        // With nothing selected the key is empty, and the first country is preselected.
        String[] selectedInfo = (singleSelected >= 0 ? getKey(singleSelected) : "").split(":");
        final int initialCountryIndex;
        int selectedIndex = 0;
        // With the key "xx:42", selectedInfo[0] is "xx", and the spinner preselects the country
        // whose code is "xx", or index 0 when none matches.
        for (int i = 0; i < countryOptions.length; i++) {
            String[] countryOpts = countryOptions[i].split("\\|");
            adapter.add(countryOpts[1]);
            if (countryOpts[0].equals(selectedInfo[0])) {
                selectedIndex = i;
            }
        }
        // Copied into a final local so the spinner listener can compare against it.
        initialCountryIndex = selectedIndex;

        countrySpinner.setAdapter(adapter);
        countrySpinner.setSelection(selectedIndex);
        countrySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The spinner holds only display names, so the country is found again by name to
                // get its code for the adapter's searches.
                for (int i = 0; i < countryOptions.length; i++) {
                    String[] countryOpts = countryOptions[i].split("\\|");
                    if (countryOpts[1].equals(parent.getItemAtPosition(position).toString())) {
                        mAutoCompleteAdapter.setCountryCode(countryOpts[0]);
                        // Moving away from the original country clears the text, because the
                        // stored location belongs to another country. Coming back to it sets the
                        // text to itself, which refilters the suggestions and fires the
                        // TextWatcher, and then shows the drop-down.
                        if (position != initialCountryIndex) {
                            textField.setText("");
                        } else {
                            textField.setText(textField.getText().toString());
                            textField.showDropDown();
                        }
                        textField.requestFocus();
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Before any spinner event, the adapter searches in the country taken from the stored key.
        mAutoCompleteAdapter.setCountryCode(selectedInfo[0]);

        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tlp.setMargins(20, 0, 20, 0);
        textField.setLayoutParams(tlp);
        textField.setHint(context.getString(R.string.ZipCodeHint));
        textField.setText(getValue(singleSelected));
        // Puts the cursor after the prefilled text.
        textField.setSelection(textField.getText().length());
        textField.setAdapter(mAutoCompleteAdapter);
        textField.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Tapping a suggestion is the only place selectedGeo is set and OK is enabled.
                selectedGeo = (GeoLocationObject) parent.getItemAtPosition(position);
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });
        textField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Any edit disables OK again, so typed text cannot be accepted without picking a
                // suggestion.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
                // Both hooks keep the cursor at the end of the text while it changes.
                textField.setSelection(textField.getText().length());
            }

            @Override
            public void afterTextChanged(Editable s) {
                textField.setSelection(textField.getText().length());
            }
        });

        // Build interface
        layout.addView(countrySpinner);
        layout.addView(textField);
        alert.setView(layout);

        // Accept selections
        alert.setPositiveButton(context.getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (selectedGeo != null) {
                    // The key is "countryCode:locationId", so code "xx" and id 42 give "xx:42",
                    // which buildLocationDialog splits again on the next open. With no geo picked,
                    // OK does nothing and the listener is not called.
                    setSelectedExact(selectedGeo.getCountryCode() + ":" + selectedGeo.getLocationId(), selectedGeo.toString());
                    if (listener != null) {
                        listener.selectionsUpdated();
                    }
                }
            }
        });

        // Cancel selections
        alert.setNegativeButton(context.getString(R.string.Cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Restore selection to before dialog was opened
                singleSelected = _singleBackup;
                if (listener != null)  {
                    listener.selectionsCancelled();
                }
            }
        });

        // The dialog is created rather than shown at once, so the show listener can be attached
        // and the listeners above can reach the dialog through the field.
        dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The buttons exist only once the dialog is shown, so OK starts disabled from
                // inside onShow.
                Button okButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setEnabled(false);
            }
        });
        dialog.show();
        // When the field gains focus, the window is asked to keep the soft keyboard visible.
        textField.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
    }

    /**
     * Age Picker Dialog
     */
    public void buildDateDialog(final Context context, String title, int minAge, int maxAge) {

        // The dialogOpen flag stops a second picker from opening while one is already showing. It
        // is cleared when the picker is dismissed.
        if (!dialogOpen) {

        	// Dates to calculate current age
        	final Calendar today = Calendar.getInstance();
            // dob starts as the current date and is replaced by the stored date when one exists.
            final Calendar dob = Calendar.getInstance();

            // Load pre-selected date and default day picker to it
            if (getKey(singleSelected) != null) {
                String date[] = getKey(singleSelected).split("-");
                // The stored key is year-month-day with a one-based month, so one is subtracted
                // for Calendar's zero-based months. A part that is not a number throws
                // NumberFormatException.
                dob.set(Integer.parseInt(date[0]), Integer.parseInt(date[1]) - 1, Integer.parseInt(date[2]));
            }
            
            // The picker opens on these values.
            final int cyear = dob.get(Calendar.YEAR);
            final int cmonth = dob.get(Calendar.MONTH);
            final int cday = dob.get(Calendar.DAY_OF_MONTH);
                        
            DatePickerDialog alert = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                    // Only a call made while the flag is set is handled; the flag is cleared at
                    // the end, so any repeated onDateSet is ignored.
                    if (dialogOpen) {

                        dob.set(year, monthOfYear, dayOfMonth);
                        // The month is made one-based again and written without padding, the form
                        // parsed above.
                        String dateSelected = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);

                        // Calculate age selected
                        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
                        // The age is the year difference, minus one if this year's birthday has
                        // not come yet. For a 30-year difference with today at month index 3, day
                        // 10, a birth date at index 3, day 15 gives 29, and one at index 2 gives
                        // 30.
                        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH))  {
                            age--;
                        } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
                            age--;
                        }

                        // See if selected age matches our requirements
                        if (minAge != 0 && age < minAge) {

                            if (listener != null) {
                                listener.selectionsError(context.getString(R.string.FormOptionsMinAgeError).replace("{age}", String.valueOf(minAge)));
                            }

                        } else if (maxAge != 0 && age > maxAge) {

                            if (listener != null) {
                                listener.selectionsError(context.getString(R.string.FormOptionsMaxAgeError).replace("{age}", String.valueOf(maxAge)));
                            }

                        } else {

                            // The key is the date string and the value is the age as text.
                            setSelectedExact(dateSelected, Integer.valueOf(age).toString());

                            if (listener != null) {
                                listener.selectionsUpdated();
                            }

                        }

                        dialogOpen = false;

                    }    

                }
                
            }, cyear, cmonth, cday);
            
            alert.setTitle(title);
            // Dismissing clears the flag even when no date was set, so the next call can open a
            // picker.
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    dialogOpen = false;
                }
            });
            alert.show();
            // Set after show so that the guard in onDateSet accepts the user's pick from this
            // picker.
            dialogOpen = true;

        } 

    }

    /** Class used as a "hook" to get a callback when dialog selections are updated or cancelled
     */
    public static abstract class FormOptionsListener {

        /**
         * Called when user modifies and accepts selections in dialog (click 'OK')
         */
        public abstract void selectionsUpdated();
        
        /**
         * Called when user modifies and cancels modifications to selection in dialog (click 'Cancel')
         */
        public abstract void selectionsCancelled();

        /**
         * Called when an error occurs specific to form submitted (such as min age not met)
         */
        public abstract void selectionsError(String message);

    }
	
}
