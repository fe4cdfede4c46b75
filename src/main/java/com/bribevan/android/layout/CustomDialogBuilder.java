/*
 * Collects a title, a message, a cancelable flag and buttons, then builds and shows a Dialog from
 * a layout resource in display(). The layout must contain views with the ids customDialogMessage,
 * customDialogButtonHolder and customDialogButton. The last one serves only as a template: its
 * layout params and text size are copied onto each added button, and it is removed from the
 * holder. cancel and dismiss act on the dialog from the latest display call, so display must have
 * run first.
 */
package com.bribevan.android.layout;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bribevan.android.R;

import java.util.ArrayList;
import java.util.List;

/** Dialog helper class which allows more customization than the default */
public class CustomDialogBuilder {
	private int customLayout;
	private Context mContext;
	private Dialog dialog;
	private String title;
	private String message;
	private int customLayoutMessage;
	private int customLayoutButtonHolder;
	private int customLayoutButton;
	private List<Button> buttons;
	private boolean cancelable;
	
	public CustomDialogBuilder(Context context) {
		init(context);
		// Vertical layout is the default when no layout resource is given.
		customLayout = R.layout.custom_dialog_vertical;
	}
	public CustomDialogBuilder(Context context, int customLayout) {
		init(context);
		this.customLayout = customLayout;
	}
	
	/**
	 * Shared by both constructors: the button list starts empty and the dialog is cancelable
	 * unless changed.
	 */
	private void init(Context context) {
		mContext = context;
		customLayoutMessage = R.id.customDialogMessage;
		customLayoutButtonHolder = R.id.customDialogButtonHolder;
		customLayoutButton = R.id.customDialogButton;
		buttons = new ArrayList<Button>();
		cancelable = true;
	}
	
	public void setTitle(String s) {
		title = s;
	}
	public void setMessage(String s) {
		message = s;
	}
	public void setCancelable(boolean b) {
		cancelable = b;
	}
	/**
	 * Buttons are built with the builder's context and appear in the dialog in the order they were
	 * added.
	 */
	public void addButton(CharSequence text, View.OnClickListener listener) {
		Button b = new Button(mContext);
		b.setText(text);
		b.setOnClickListener(listener);
		buttons.add(b);
	}
	
	public void display() {
		try {
			dialog = new Dialog(mContext);
			dialog.setContentView(customLayout);
			if (title != null) {
				dialog.setTitle(title);
			}
			dialog.setCancelable(cancelable);
			
			TextView dialogMessage = dialog.findViewById(customLayoutMessage);
			dialogMessage.setText(message);
			
			LinearLayout dialogButtonHolder = dialog.findViewById(customLayoutButtonHolder);
			Button defaultButton = dialog.findViewById(customLayoutButton);
			// The template is removed so only the added buttons show in the holder.
			dialogButtonHolder.removeView(defaultButton);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) defaultButton.getLayoutParams();
			float pixelSizeValue = defaultButton.getTextSize();
			// getTextSize returns pixels, so dividing by scaledDensity converts back to sp for
			// setTextSize: 42px at a scaledDensity of 3.0 gives 14sp.
			float spSizeValue = pixelSizeValue / mContext.getResources().getDisplayMetrics().scaledDensity;
			for (int i = 0; i < buttons.size(); i++) {
				Button b = buttons.get(i);
				// Every added button shares this one params object taken from the template.
				b.setLayoutParams(lp);
				b.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSizeValue);
				dialogButtonHolder.addView(b);
			}
			// Copying the current window attributes means only width and height change, which
			// stretches the dialog to full width.
			WindowManager.LayoutParams lpw = new WindowManager.LayoutParams();
			lpw.copyFrom(dialog.getWindow().getAttributes());
			lpw.width = WindowManager.LayoutParams.MATCH_PARENT;
			lpw.height = WindowManager.LayoutParams.WRAP_CONTENT;
			
			dialog.show();
			dialog.getWindow().setAttributes(lpw);
		}
		catch (Exception e) {
			
		}
	}
	public void cancel() {
		dialog.cancel();
	}
	public void dismiss() {
		dialog.dismiss();
	}
}
