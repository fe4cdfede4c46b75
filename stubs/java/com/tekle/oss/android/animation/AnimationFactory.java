// Stand-in for com.tekle.oss.android.animation.AnimationFactory (a small animation helper library no
// registry serves): slide-in/out TranslateAnimations relative to the parent, and a right-to-left
// transition of a ViewAnimator to its next child. Own code; only the members the app calls.
package com.tekle.oss.android.animation;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ViewAnimator;

public final class AnimationFactory {

	public enum FlipDirection {
		RIGHT_LEFT
	}

	private AnimationFactory() {
	}

	public static Animation inFromTopAnimation(long duration, Interpolator interpolator) {
		return translate(0, 0, -1, 0, duration, interpolator);
	}

	public static Animation outToTopAnimation(long duration, Interpolator interpolator) {
		return translate(0, 0, 0, -1, duration, interpolator);
	}

	public static Animation inFromRightAnimation(long duration, Interpolator interpolator) {
		return translate(1, 0, 0, 0, duration, interpolator);
	}

	public static Animation outToRightAnimation(long duration, Interpolator interpolator) {
		return translate(0, 1, 0, 0, duration, interpolator);
	}

	public static Animation outToLeftAnimation(long duration, Interpolator interpolator) {
		return translate(0, -1, 0, 0, duration, interpolator);
	}

	/** Shows the animator's next child, the current one leaving to the left as the next comes in from the right. */
	public static void flipTransition(ViewAnimator viewAnimator, FlipDirection direction, long duration) {
		// The direction is ignored and the step is a slide; the library's flipTransition turns the
		// views in a 3D flip that way.
		viewAnimator.setOutAnimation(outToLeftAnimation(duration, null));
		viewAnimator.setInAnimation(inFromRightAnimation(duration, null));
		viewAnimator.showNext();
	}

	private static Animation translate(float fromX, float toX, float fromY, float toY, long duration, Interpolator interpolator) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, fromY, Animation.RELATIVE_TO_PARENT, toY);
		animation.setDuration(duration);
		if (interpolator != null) {
			animation.setInterpolator(interpolator);
		}
		return animation;
	}
}
