package com.bribevan.android.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * The frame of every menu screen: the side menu lies behind the page, and showMenu slides the page
 * to the right to uncover the menu; hideMenu slides it back. The state (isOpen, the menu's
 * visibility, the page's position) is set at once; the slide and the fade are only drawn over it.
 */
public class FanView extends FrameLayout {
	// Share of the width the open menu takes; the page's left edge, with its menu button, stays in view.
	private static final float MENU_SHARE = 0.8f;

	private View mainView;
	private View menuView;
	private boolean open = false;
	private boolean fadeOnMenuToggle = false;
	private int animationDuration = 0;

	public FanView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Inflates the menu layout as the first child (behind) and the main layout as the second (on
	 * top), so the activity finds the ids of both. The menu starts closed and INVISIBLE.
	 */
	public void setViews(int mainLayout, int menuLayout) {
		// Clearing first lets setViews be called again without stacking children.
		removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		menuView = inflater.inflate(menuLayout, this, false);
		mainView = inflater.inflate(mainLayout, this, false);
		// Child order sets drawing order: the menu, added first, lies under the page.
		addView(menuView);
		addView(mainView);
		menuView.setVisibility(View.INVISIBLE);
		open = false;
	}

	public void setFadeOnMenuToggle(boolean fade) {
		fadeOnMenuToggle = fade;
	}

	public void setAnimationDuration(int millis) {
		animationDuration = millis;
	}

	public boolean isOpen() {
		return open;
	}

	public void showMenu() {
		// Repeated calls are ignored, so a second showMenu does not restart the slide.
		if (open) {
			return;
		}
		open = true;
		menuView.setVisibility(View.VISIBLE);
		slidePage(0, menuWidth());
		animateMenu(0f, 1f);
	}

	public void hideMenu() {
		if (!open) {
			return;
		}
		open = false;
		slidePage(menuWidth(), 0);
		// The animation keeps the INVISIBLE menu drawn until the page covers it again.
		animateMenu(1f, 0f);
		menuView.setVisibility(View.INVISIBLE);
	}

	private int menuWidth() {
		// E.g. a 1080 px wide view gives an 864 px menu and page offset; it is 0 before the first
		// measure.
		return (int) (getMeasuredWidth() * MENU_SHARE);
	}

	private void slidePage(float from, float to) {
		// The final position is set first; the animation starts (from - to) away and ends at 0,
		// e.g. opening at 800 px runs from -800 to 0, so no end listener is needed.
		mainView.setTranslationX(to);
		// A duration of 0, the default, moves the page with no animation.
		if (animationDuration > 0) {
			Animation slide = new TranslateAnimation(from - to, 0, 0, 0);
			slide.setDuration(animationDuration);
			mainView.startAnimation(slide);
		}
	}

	private void animateMenu(float fromAlpha, float toAlpha) {
		if (animationDuration > 0) {
			// Without fading, a constant-alpha animation still runs, which keeps the hidden menu
			// drawn while the page slides back.
			Animation fade = fadeOnMenuToggle ? new AlphaAnimation(fromAlpha, toAlpha) : new AlphaAnimation(1f, 1f);
			fade.setDuration(animationDuration);
			menuView.startAnimation(fade);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The menu is as wide as the part of the screen the open page uncovers.
		if (menuView != null) {
			// The menu is remeasured to exactly the menu width, whatever its own layout params
			// say.
			menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth(), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// After a resize or rotation, an open page's offset is recomputed from the new width.
		if (open) {
			mainView.setTranslationX(menuWidth());
		}
	}
}
