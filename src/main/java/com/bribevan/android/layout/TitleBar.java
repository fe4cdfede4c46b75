package com.bribevan.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bribevan.android.MyApplication;
import com.bribevan.android.R;

/**
 * Title bar with left, center and right slots for caller-supplied views, plus an unread-message
 * badge and pulse on the menu button.
 */
public class TitleBar extends RelativeLayout {
	
	private LinearLayout titlebarCenterLayout;
	private LinearLayout titlebarLeftLayout;
	private LinearLayout titlebarRightLayout;
	private TextView titlebarTitle;
	private View titlebarBackButton;
	private View titlebarMenuButton;
	private TextView titlebarNewMessages;
	private LayoutInflater mInflater;
	
	private View devModeIndicator;

	// Layout justification...
	public static final int LEFT = 0;
	public static final int CENTER = 1;
	public static final int RIGHT = 2;

	// Default divider layout used by getDivider
	private int titlebarDividerId = R.layout.titlebar_divider;
	
	// Listeners for the menu button
	private View.OnClickListener menuClickListener = null;
	
	// Data to track message notifications
	private static int numNewMessages = 0;
	private Animation myFadeInAnimation;

	
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Initialize the titlebar layout file
		LayoutInflater.from(context).inflate(R.layout.titlebar, this, true);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Identify various titlebar elements
		titlebarTitle = findViewById(R.id.titlebar_title);
		titlebarCenterLayout = findViewById(R.id.titlebar_center_layout);
		titlebarLeftLayout = findViewById(R.id.titlebar_left_layout);
		titlebarRightLayout = findViewById(R.id.titlebar_right_layout);
		titlebarMenuButton = findViewById(R.id.titlebar_menu_button);
		titlebarMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pulse is cleared only when a listener is set; with none, a tap leaves it
				// running.
				if (menuClickListener != null) {
					titlebarMenuButton.clearAnimation();
					menuClickListener.onClick(v);
				}
			}
		});
		titlebarNewMessages = findViewById(R.id.titlebar_new_messages);
		titlebarBackButton = findViewById(R.id.titlebar_back_button);
		devModeIndicator = findViewById(R.id.devModeIndicator);
		// Read once at construction; later changes to dev mode do not update the indicator.
		devModeIndicator.setVisibility(MyApplication.isDevMode() ? View.VISIBLE : View.GONE);
		
		// Initialize the tween animation for unread messages
		myFadeInAnimation = AnimationUtils.loadAnimation(context, R.anim.tween);
		// numNewMessages is static, so a newly built bar shows the count left by any earlier
		// instance, without pulsing.
		updateMessageView(false);
		
	}
	
	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TitleBar(Context context) {
		this(context, null);
	}
	

	public void setTitle(CharSequence title) {
		titlebarTitle.setText(title);
	}
	
	public void setTitle(CharSequence title, int textSize) {
		titlebarTitle.setText(title);
		titlebarTitle.setTextSize(textSize);
	}
	
	public void setLogo(int resourceId) {
		titlebarTitle.setText(null);
		titlebarTitle.setCompoundDrawablesWithIntrinsicBounds(resourceId, 0, 0, 0);
	}
	
	/**
	 * Pulses only when the count rises: 3 then 5 animates the menu button, but 5 then 2 only
	 * updates the badge. The count is static and shared by every title bar.
	 */
	public void setNewMessageAlert(int newMessageCount) {
		boolean hasNewMessages = newMessageCount > numNewMessages; 
		numNewMessages = newMessageCount;
		updateMessageView(hasNewMessages);
	}

	public void updateMessageView(boolean showNewMessages) {
		if (numNewMessages > 0) {
			// Any count of 99 or more shows "99+".
			if (numNewMessages >= 99) {
				titlebarNewMessages.setText("99+");
			} else {
				titlebarNewMessages.setText(String.valueOf(numNewMessages));
			}
			titlebarNewMessages.setVisibility(View.VISIBLE);

			if (showNewMessages) {
				titlebarMenuButton.startAnimation(myFadeInAnimation);				
			}
		} else {
			// A count of zero or less hides the badge and stops any pulse.
			titlebarMenuButton.clearAnimation();
			titlebarNewMessages.setText(null);
			titlebarNewMessages.setVisibility(View.GONE);
		}

		titlebarNewMessages.invalidate();
		titlebarMenuButton.invalidate();
	}
	

	public void setMenuButtonClickListener(OnClickListener clickListener) {
		menuClickListener = clickListener;
	}
	
	public void setBackButtonClickListener(OnClickListener clickListener) {
		titlebarBackButton.setOnClickListener(clickListener);
	}
	
	public View getMenuButton() {
		return titlebarMenuButton;
	}
	
	public View getDivider(ViewGroup rootView) {
		return getDivider(titlebarDividerId, rootView);
	}
	
	/**
	 * rootView only supplies layout params; the divider is not attached, so the caller must add
	 * it.
	 */
	public View getDivider(int xmlId, ViewGroup rootView) {
		return mInflater.inflate(xmlId, rootView, false);
	}
	
	public void showMenuButton() {
		titlebarMenuButton.setVisibility(View.VISIBLE);
	}
	
	public void hideMenuButton() {
		titlebarMenuButton.setVisibility(View.GONE);
	}

	public void showBackButton() {
		titlebarBackButton.setVisibility(View.VISIBLE);
	}
	
	public void hideBackButton() {
		titlebarBackButton.setVisibility(View.GONE);
	}
	
	public void hide() {
		this.setVisibility(View.GONE);
	}
	
	public void show() {
		this.setVisibility(View.VISIBLE);
	}
	
	
	public void add(View view) {
		_addView(view, LEFT, null);
	}
	
	public void add(View view, int justifyLayout) {
		_addView(view, justifyLayout, null);
	}

	public void add(View view, int justifyLayout, OnClickListener conditionalClickListener) {
		_addView(view, justifyLayout, conditionalClickListener);
	}
	
	public void addWithDivider(View view) {
		_addView(view, LEFT, null);
		_addView(getDivider(titlebarLeftLayout), LEFT, null);
	}

	/**
	 * The divider goes on the inner side: after the view on the left, before it on the right.
	 * CENTER gets no divider.
	 */
	public void addWithDivider(View view, int justifyLayout) {
		if (justifyLayout == RIGHT) {
			_addView(getDivider(titlebarRightLayout), justifyLayout, null);
		}
		_addView(view, justifyLayout, null);
		if (justifyLayout == LEFT) {
			_addView(getDivider(titlebarLeftLayout), justifyLayout, null);
		}
	}
	
	/**
	 * Here the listener is also set on the divider, so tapping it acts like tapping the view.
	 */
	public void addWithDivider(View view, int justifyLayout, OnClickListener conditionalClickListener) {
		if (justifyLayout == RIGHT) {
			_addView(getDivider(titlebarRightLayout), justifyLayout, conditionalClickListener);
		}
		_addView(view, justifyLayout, conditionalClickListener);
		if (justifyLayout == LEFT) {
			_addView(getDivider(titlebarLeftLayout), justifyLayout, conditionalClickListener);
		}
	}
	
	private void _addView(View view, int justifyLayout, OnClickListener conditionalClickListener) {
		if (conditionalClickListener != null) {
			view.setOnClickListener(conditionalClickListener);
		}
		// Values other than LEFT, CENTER and RIGHT add nothing, though the listener has already
		// been set.
		switch (justifyLayout) {
			case LEFT:
				titlebarLeftLayout.addView(view);
				break;
			case CENTER:
				titlebarCenterLayout.addView(view);
				break;
			case RIGHT:
				titlebarRightLayout.addView(view);
		}
	}
}
