/*
 * Callback for swipe receivers, with the direction codes ActivitySwipeDetector passes to onSwipe
 * along with the touched view.
 */
package com.bribevan.android.layout;

import android.view.View;

/**
 * Swipe interface class
 */
public interface SwipeInterface {
         public static final int SWIPE_LEFT_TO_RIGHT = 1;
         public static final int SWIPE_RIGHT_TO_LEFT = 2;
         public static final int SWIPE_TOP_TO_BOTTOM = 3;
         public static final int SWIPE_BOTTOM_TO_TOP = 4;

         public void onSwipe(View view, int direction);
}
