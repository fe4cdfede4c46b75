/*
 * Rows are collected through addItem into three lists that share one index per row. createMenu
 * wraps them in an AlertDialog whose adapter draws each row as one text view with the icon on its
 * left. A tap gives the row's position, which is mapped back to the action id given when the row
 * was added.
 */
package com.bribevan.android.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list dialog of icon and text rows; a tap on a row passes that row's action id to the listener.
 * The dialog id belongs to the activity's managed dialogs: the caller removes the dialog itself in
 * onClick, so the menu never dismisses it by id.
 */
public class IconContextMenu {

	public interface IconContextMenuOnClickListener {
		void onClick(int menuId);
	}

	private final Activity parent;
	/**
	 * titles, icons and actions are added together in addItem, so the same index names one row in
	 * all three.
	 */
	private final List<CharSequence> titles = new ArrayList<CharSequence>();
	private final List<Drawable> icons = new ArrayList<Drawable>();
	private final List<Integer> actions = new ArrayList<Integer>();
	private IconContextMenuOnClickListener listener;

	public IconContextMenu(Activity parent, int dialogId) {
		this.parent = parent;
	}

	public void addItem(Resources res, int titleResId, int iconResId, int actionId) {
		titles.add(res.getString(titleResId));
		icons.add(res.getDrawable(iconResId));
		actions.add(actionId);
	}

	public void setOnClickListener(IconContextMenuOnClickListener listener) {
		this.listener = listener;
	}

	public Dialog createMenu(String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setTitle(title);
		// The builder's context carries the dialog theme, so rows drawn with it match the dialog.
		final Context context = builder.getContext();
		// 12 dp in pixels: at density 2 this is 24 px, used both for padding and for the gap
		// between icon and text.
		final int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		// Resource id 0 is never inflated, since getView below builds each row itself.
		builder.setAdapter(new ArrayAdapter<CharSequence>(context, 0, titles) {
			@Override
			public View getView(int position, View convertView, ViewGroup group) {
				// A new row is built for every call; convertView is not reused.
				TextView row = new TextView(context);
				row.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(padding, padding, padding, padding);
				row.setCompoundDrawablePadding(padding);
				row.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), null, null, null);
				row.setText(titles.get(position));
				return row;
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					// which is the tapped row's position; a row added with action 0, such as
					// Cancel, still reaches the listener with 0.
					listener.onClick(actions.get(which));
				}
			}
		});
		return builder.create();
	}
}
