/*
 * Detects horizontal swipes past 200 px on a RelativeLayout and sends them to
 * OnMoveListener.onSwipeLeft or onSwipeRight. Qualifying moves are swallowed, and after a consumed
 * swipe the following up event is swallowed as well. interceptTouch is consulted first for every
 * event. When it returns true, that event skips swipe tracking entirely and goes to normal
 * dispatch.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class HomePageRelativeLayout extends RelativeLayout {
    public HomePageRelativeLayout(Context context) {
        super(context);
    }

    public HomePageRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePageRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean swipeConsumed = false;
    private long lastSwipeTime;
    private float downX;
    private float downY;

    private OnMoveListener moveListener;

    public interface OnMoveListener {
        boolean onSwipeLeft();
        boolean interceptTouch(MotionEvent event);
        boolean onSwipeRight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If this returns true for ACTION_DOWN, downX and downY keep the previous gesture's
        // values, and later moves are measured from those.
        if (moveListener != null && moveListener.interceptTouch(ev)) {
            return super.dispatchTouchEvent(ev);
        }
        float x = ev.getX();
        float y = ev.getY();
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                if (null != moveListener) {

                }
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX =  x - downX;
                float deltaY = y - downY;
                // A swipe needs horizontal travel that beats vertical travel and exceeds 200 px.
                // Example: deltaX 250 with deltaY 40 counts as a right swipe, but deltaX 250 with
                // deltaY 260 does not.
                if(Math.abs(deltaX) > Math.abs(deltaY) && deltaX > 200){
                    // Within 200 ms of the last handled swipe, moves are swallowed without calling
                    // the listener again.
                    if (System.currentTimeMillis() - lastSwipeTime <= 200) {
                        return true;
                    }
                    swipeConsumed = moveListener != null && moveListener.onSwipeRight();
                    lastSwipeTime = System.currentTimeMillis();
                    return true;
                } else if(Math.abs(deltaX) > Math.abs(deltaY) && deltaX < -200){
                    if (System.currentTimeMillis() - lastSwipeTime <= 200) {
                        return true;
                    }
                    // For either direction, the listener's boolean decides whether the matching
                    // ACTION_UP is withheld from the children.
                    swipeConsumed = moveListener != null && moveListener.onSwipeLeft();
                    lastSwipeTime = System.currentTimeMillis();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // After a consumed swipe this up event is swallowed once and the flag resets for
                // the next gesture.
                if (swipeConsumed) {
                    swipeConsumed = false;
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnMoveListener(OnMoveListener listener) {
        moveListener = listener;
    }
}
