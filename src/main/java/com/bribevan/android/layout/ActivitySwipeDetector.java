/*
 * Turns a touch gesture on a view into one of four swipe directions reported to a SwipeInterface
 * callback. ACTION_DOWN stores the start point in fields; ACTION_UP measures the displacement from
 * it and calls onSwipe if the gesture moved more than MIN_DISTANCE. A shorter gesture is passed on
 * as a click. The up handling relies on a prior down on the same listener to have set the start
 * fields.
 */
package com.bribevan.android.layout;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swipe detector class
 */
public class ActivitySwipeDetector implements View.OnTouchListener
{
    static final String logTag = "ActivitySwipeDetector";
    
    private SwipeInterface activity;
    static final int MIN_DISTANCE = 100;
    private float downX, downY, upX, upY;

    public ActivitySwipeDetector(SwipeInterface activity){
         this.activity = activity;
    }

    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                downX = event.getX();
                downY = event.getY();
                // Returning true on down keeps the view receiving the rest of the gesture,
                // including the ACTION_UP that this method handles.
                return true;
            }
            case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // The delta is start minus end, so moving the finger right gives a negative
                // deltaX: down at x=50 and up at x=200 gives -150, beyond 100, reported as left to
                // right.
                float deltaX = downX - upX;
                // The horizontal check comes first, so a diagonal move past 100 on both axes is
                // reported as horizontal.
                float deltaY = downY - upY;

                // swipe horizontal?
                if(Math.abs(deltaX) > MIN_DISTANCE){
                    // left or right
                    if(deltaX < 0){
                        this.activity.onSwipe(v, SwipeInterface.SWIPE_LEFT_TO_RIGHT);
                        return true;
                    }
                    if(deltaX > 0){
                        this.activity.onSwipe(v, SwipeInterface.SWIPE_RIGHT_TO_LEFT);
                        return true;
                    }
                }
                else {
                    // swipe vertical?
                    if(Math.abs(deltaY) > MIN_DISTANCE){
                        // top or down
                        if(deltaY < 0){
                            this.activity.onSwipe(v, SwipeInterface.SWIPE_TOP_TO_BOTTOM);
                            return true;
                        }
                        if(deltaY > 0){
                            this.activity.onSwipe(v, SwipeInterface.SWIPE_BOTTOM_TO_TOP);
                            return true;
                        }
                    }
                    else{
                        // Only a gesture within 100 on both axes is treated as a click, and the
                        // method then returns false.
                        v.performClick();
                    }
                }
                return false;
            }
        }
        // Other actions, such as ACTION_MOVE, are not consumed.
        return false;
    }

}
