/*
 * Feeds an auto-complete list with GeoLocationObject suggestions. Each time the filter runs, it
 * builds a GeoLocation query from the typed text and the current country code and registration
 * flag, then replaces the adapter's contents with the results.
 */
package com.bribevan.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.bribevan.android.R;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<GeoLocationObject> implements Filterable {
	private Context mContext; 
	private LayoutInflater mInflater;
	private String country_code;
	private boolean isRegistration = false;

	public AutoCompleteAdapter(Context context) {
		// The resource id is unused because getView inflates its own row.
		super(context, -1);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public void setCountryCode(String code) {
		country_code = code;
	}

	public String getCountryCode() {
		return country_code;
	}

	public void setIsRegistration(boolean isRegistration) {
		this.isRegistration = isRegistration;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv;

		// A recycled row is cast straight to TextView, so the list item layout's root must be a
		// TextView.
		if(convertView != null) 
			tv = (TextView) convertView; 
		else
			tv = (TextView) mInflater.inflate(R.layout.autocomplete_list_item, parent, false);

		tv.setText(getItem(position).toString());

		return tv;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Runs on the Filter's background thread, so a blocking query here doesn't stall
				// the UI; a null constraint or failed query yields an empty list, never null.
				ArrayList<GeoLocationObject> addressList = null;

				if (constraint != null) {
					String searchString = constraint.toString();

					GeoLocation gl = new GeoLocation(mContext);
					gl.setIsRegistration(isRegistration);
					gl.setCountryCode(country_code);
					gl.setSearchString(searchString);
					if (gl.query()) {
						addressList = gl.getResults();
					}
				}

				if (addressList == null) {
					addressList = new ArrayList<GeoLocationObject>();
				}

				FilterResults filterResults = new FilterResults();
				filterResults.values = addressList;
				filterResults.count = addressList.size();

				return filterResults;
			}
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// publishResults runs on the UI thread and clears before adding, so old
				// suggestions never mix with new ones.
				clear();
				for (GeoLocationObject address : (ArrayList<GeoLocationObject>) results.values) {
					add(address);
				}
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
			@Override
			public CharSequence convertResultToString(Object resultValue) {
				return resultValue == null ? "" : resultValue.toString();
			}
		};
	}
}
