/*
 * A RadioGroup that gives its child views segmented-control backgrounds. With rounded corners, the
 * first child gets a left piece, the last a right piece, those between a middle piece, and a lone
 * child a solo piece. Without rounded corners every child gets the middle piece. Backgrounds are
 * applied once the children are inflated and again each time setRoundedCorners is called.
 */
package com.bribevan.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

import com.bribevan.android.R;

/** Class for radio button group with custom radio button style */
public class SegmentedRadioButtonGroup extends RadioGroup
{
	private boolean roundedCorners;

	public SegmentedRadioButtonGroup(Context context)
	{
		super(context);
		// Both constructors start with square corners.
		this.roundedCorners = false;
	}
	
	public SegmentedRadioButtonGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.roundedCorners = false;
	}

	public void setRoundedCorners(boolean roundedCorners)
	{
		this.roundedCorners = roundedCorners;
		// The backgrounds assigned in onFinishInflate are reassigned for the new style.
		changeButtonsImages();
		// Invalidate and refresh so the view redraws with the new backgrounds.
		this.invalidate();
		this.refreshDrawableState();
	}
	
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		changeButtonsImages();
	}
	
	private void changeButtonsImages()
	{
		// Only the children present now are styled; children added later get no background until
		// this runs again.
		int childCount = super.getChildCount();
		
		if (this.roundedCorners) {
			if (childCount > 1) {
				super.getChildAt(0).setBackgroundResource(R.drawable.segmentedcontrolbutton_left);
				// With three children, index 0 gets left, index 1 middle and index 2 right; with
				// two children this loop does not run.
				for (int i = 1; i < childCount - 1; i++) {
					super.getChildAt(i).setBackgroundResource(R.drawable.segmentedcontrolbutton_middle);
				}
				super.getChildAt(childCount - 1).setBackgroundResource(R.drawable.segmentedcontrolbutton_right);
			}
			else if (childCount == 1) {
				super.getChildAt(0).setBackgroundResource(R.drawable.segmentedcontrolbutton_solo);
			}
		}
		else {
			for (int i = 0; i < childCount; i++) {
				super.getChildAt(i).setBackgroundResource(R.drawable.segmentedcontrolbutton_middle);
			}
		}
	}
}
