/*
 * Adapter changes set dataChanged and ask for a layout; onLayout then builds one child per adapter
 * item, in adapter order, measures each at its own width, clamps scrollOffset to the row's
 * overflow and places the children left to right, starting at minus the offset. Drags change
 * scrollOffset and ask for another layout, so scrolling is just a re-layout at a new offset. Taps
 * find the child under the finger, and its index is its adapter position.
 */
package com.bribevan.android.layout;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays out its adapter's views side by side in one row that scrolls sideways with a drag; a tap
 * on a view is an item click.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	private boolean dataChanged = false;
	/**
	 * Pixels of the row scrolled past the left edge; kept between 0 and total child width minus
	 * view width by onLayout.
	 */
	private int scrollOffset = 0;
	private final GestureDetector gestures;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector go on to report the drag or the tap.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX is positive when the finger moves left, so the offset grows and the
				// row moves left; bounds are applied in onLayout.
				scrollOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
						// Child index equals adapter position, since onLayout adds one child per
						// item in order.
						return performItemClick(child, i, adapter.getItemId(i));
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		// A new adapter starts at the row's left end and is rebuilt on the next layout.
		scrollOffset = 0;
		dataChanged = true;
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		if (position >= 0 && position < getChildCount()) {
			// A child's left is relative to the current scroll, so adding it brings that child to
			// the left edge: offset 100 and left 250 give 350, and the child lands at 0, unless
			// the clamp stops short.
			scrollOffset += getChildAt(position).getLeft();
			requestLayout();
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (dataChanged) {
			removeAllViewsInLayout();
			// Every child is rebuilt from getView with no view to reuse, so each change costs one
			// new view per item.
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				View child = adapter.getView(i, null, this);
				LayoutParams params = child.getLayoutParams();
				if (params == null) {
					params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				}
				addViewInLayout(child, -1, params, true);
			}
			dataChanged = false;
		}
		int height = bottom - top;
		int total = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			// Width is unspecified so each child takes its own width; height is exact at the row's
			// height, narrowed by the child's params.
			child.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0, params.width),
					getChildMeasureSpec(MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0, params.height));
			total += child.getMeasuredWidth();
		}
		// With 900 px of children in a 400 px row the offset runs from 0 to 500, so 600 becomes
		// 500; when the children are narrower than the row, the min goes negative and the max
		// makes it 0.
		scrollOffset = Math.max(0, Math.min(scrollOffset, total - (right - left)));
		int x = -scrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	// Touches go to the row itself: a drag scrolls it, a tap clicks the item under it.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children never see touches; a tap on them arrives only through onSingleTapUp.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return gestures.onTouchEvent(ev);
	}
}
