package com.bribevan.android.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.bribevan.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One settings row: a checkbox that enables it, and either a spinner of preset options or a custom
 * text message, toggled by the customize label. State is read and written as JSON with "setting"
 * and optional "custom_text".
 */
public class WywaSettingsItemView extends LinearLayout {
	
	private CheckBox wywa_settings_item_checkbox;
	private TextView wywa_settings_item_title;
	private Spinner wywa_settings_item_options;
	private EditText wywa_settings_item_custom_message;
	private TextView wywa_settings_item_customize;
	
	private List<KeyValuePair> options;
	private String selectedOption;
	
	public static final String WYWA_SETTING_OFF = "off";
	public static final String WYWA_SETTING_RANDOM = "random";
	public static final String WYWA_SETTING_CUSTOM = "custom";
	public static final String WYWA_OBJECT_SETTING = "setting";
	public static final String WYWA_OBJECT_CUSTOM_TEXT = "custom_text";

	public WywaSettingsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);	
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WywaItems, 0 ,0);
		String item_title = a.getString(R.styleable.WywaItems_wywaLabel);
		boolean is_checked = a.getBoolean(R.styleable.WywaItems_wywaSelected, false);
		a.recycle();
		
		this.setOrientation(LinearLayout.VERTICAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.wywa_settings_item, this, true);
		
		wywa_settings_item_checkbox = findViewById(R.id.wywa_settings_item_checkbox);
		wywa_settings_item_checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// CompoundButton does not fire again for an unchanged state, so calling back into
				// the checkbox does not loop.
				setChecked(isChecked);
			}
		});		
		wywa_settings_item_title = findViewById(R.id.wywa_settings_item_title);
		wywa_settings_item_options = findViewById(R.id.wywa_settings_item_options);
		wywa_settings_item_options.setVisibility(View.VISIBLE);
		wywa_settings_item_custom_message = findViewById(R.id.wywa_settings_item_custom_message);
		wywa_settings_item_custom_message.setVisibility(View.GONE);
		wywa_settings_item_custom_message.setText(null);
		wywa_settings_item_customize = findViewById(R.id.wywa_settings_item_customize);
		wywa_settings_item_customize.setClickable(true);
		wywa_settings_item_customize.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (wywa_settings_item_custom_message.getVisibility() == View.VISIBLE) {
						showCustomMessage(false);
					} else {
						showCustomMessage(true);
					}
				}
			}
		);
		
		options = new ArrayList<KeyValuePair>();
		
		setTitle(item_title);
		setChecked(is_checked);
	}
	
	public WywaSettingsItemView(Context context) {
		this(context, null);
	}
	
	public void setChecked(boolean checked) {
		wywa_settings_item_checkbox.setChecked(checked);
		wywa_settings_item_options.setEnabled(checked);
		// There is no selected view until the spinner has an adapter and has been laid out.
		if (wywa_settings_item_options.getSelectedView() != null) {
			wywa_settings_item_options.getSelectedView().setEnabled(checked);
		}
		wywa_settings_item_custom_message.setEnabled(checked);
		wywa_settings_item_customize.setEnabled(checked);
	}
	
	public void setTitle(String title) {
		wywa_settings_item_title.setText(title);
	}
	
	public void showCustomMessage(boolean show) {
		showCustomMessage(show, null);
	}	
	
	/**
	 * Hiding the message also clears its text when message is null. getSelectedSetting treats
	 * empty text as not custom, so toggling back drops any typed text.
	 */
	public void showCustomMessage(boolean show, String message) {
		wywa_settings_item_options.setVisibility(show ? View.GONE : View.VISIBLE);
		wywa_settings_item_custom_message.setVisibility(show ? View.VISIBLE : View.GONE);
		wywa_settings_item_custom_message.setText(message);
	}
	
	public void setOptions(JSONObject options) {
        // A null argument keeps the previous list, which is still re-sorted and re-bound.
        if(options != null) {
        	this.options.clear();
        	// The null key stands for the random choice and sorts as 0.
        	this.options.add(new KeyValuePair(null, "Select for me"));

            for (Iterator<String> iter = options.keys(); iter.hasNext();) {
                String key = iter.next();
                String value = options.optString(key);
                this.options.add(new KeyValuePair(key, value));
            }
        }
        // Keys must parse as decimal integers, or sorting throws NumberFormatException. For
        // example, keys "10" and "2" sort as null (0), 2, 10. Negative keys sort ahead of "Select
        // for me".
        Collections.sort(this.options);

		ArrayAdapter<KeyValuePair> adapter = new ArrayAdapter<KeyValuePair>(getContext(), android.R.layout.simple_spinner_item, this.options);
		adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_wrap);
		wywa_settings_item_options.setAdapter(adapter);
	}
	
	public void setSetting(JSONObject setting) {
		if (setting != null) {
			// A missing "setting" value reads as random.
			String option = setting.optString(WYWA_OBJECT_SETTING, WYWA_SETTING_RANDOM);
			if (option.equals(WYWA_SETTING_OFF)) {
				setChecked(false);
				showCustomMessage(false);
			} else if (option.equals(WYWA_SETTING_CUSTOM)) {
				setChecked(true);
				showCustomMessage(true, setting.optString(WYWA_OBJECT_CUSTOM_TEXT));
			} else if (option.equals(WYWA_SETTING_RANDOM)) {
				setChecked(true);
				showCustomMessage(false);
				wywa_settings_item_options.setSelection(0);
			} else {
				setChecked(true);
				showCustomMessage(false);
				// A key not in the list falls back to index 0.
				wywa_settings_item_options.setSelection(findSelectedIndex(option));
			}
		}
	}
	
	public JSONObject getSelectedSetting() {
		JSONObject setting = new JSONObject();
		try {
			if (wywa_settings_item_checkbox.isChecked()) {
				// Non-empty custom text wins over the spinner choice.
				if (wywa_settings_item_custom_message.getText().toString().isEmpty()) {
					KeyValuePair selected_option = (KeyValuePair) wywa_settings_item_options.getSelectedItem();
					// A null or empty key, which is "Select for me", is saved as random.
					if (selected_option.getKey() != null && !selected_option.getKey().isEmpty()) {
						setting.put(WYWA_OBJECT_SETTING, selected_option.getKey());
					} else {
						setting.put(WYWA_OBJECT_SETTING, WYWA_SETTING_RANDOM);
					}
				} else {
					setting.put(WYWA_OBJECT_SETTING, WYWA_SETTING_CUSTOM);
					setting.put(WYWA_OBJECT_CUSTOM_TEXT, wywa_settings_item_custom_message.getText().toString());
				}
			} else {
				setting.put(WYWA_OBJECT_SETTING, WYWA_SETTING_OFF);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return setting;
	}
	
	/**
	 * Returns the first index whose key equals key, or 0 when none match.
	 */
	private int findSelectedIndex(String key) {
		int retval = 0;				
		for (int i = 0; i < this.options.size(); i++) {
			KeyValuePair kv = this.options.get(i);
			if (kv.getKey() != null && kv.getKey().equals(key)) {
				retval = i;
				break;
			}
		}
		return retval;
	}
	
	/**
	 * Shown in the spinner by value and ordered numerically by key.
	 */
	public class KeyValuePair implements Comparable<KeyValuePair> {
		private String key;
		private String value;
		
		public KeyValuePair(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String getKey() {
			return this.key;
		}
		
		public String getValue() {
			return this.value;
		}
		
		@Override
		public String toString() {
			return this.getValue();
		}
		
		// A null key (the "Select for me" option) sorts as 0
		@Override
		public int compareTo(KeyValuePair another) {
			int m = this.key == null ? 0 : Integer.valueOf(this.key);
			int n = another.getKey() == null ? 0 : Integer.valueOf(another.getKey());
			
			if (m == n) {
				return 0;
			}
			return m < n ? -1 : 1;
		}
		
	}
	

}
