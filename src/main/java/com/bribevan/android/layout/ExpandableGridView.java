package com.bribevan.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The dashboard's scrolling photo grid; DashboardActivityOld grows it by sliding the header away
 * while the grid is at its first row.
 */
public class ExpandableGridView extends GridView {

	/**
	 * Only the constructor that layout inflation uses is defined, so this view is created from
	 * XML.
	 */
	public ExpandableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
