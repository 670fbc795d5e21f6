/*
 * Watches touches before the children get them and treats a mostly horizontal drag of more than
 * 200 px from the press point as a swipe. A rightward swipe is offered to
 * OnMoveListener.onSwipeRight. A leftward swipe is consumed without any callback. While a swipe is
 * being detected, move events are swallowed, and when the swipe was consumed the next up event is
 * swallowed too, so children never see a click.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class HomePageFrameLayout extends FrameLayout {
    /**
     * Set when a swipe is taken; the next ACTION_UP clears it and is not passed to the children.
     */
    private boolean swipeConsumed = false;
    /**
     * Throttle: for 200 ms after a swipe, further qualifying moves are swallowed without calling
     * the listener again. Example: a swipe at t=1000 means moves at 1100 are only swallowed, while
     * a move at 1201 fires again.
     */
    private long lastSwipeTime;
    private float downX;
    private float downY;

    private OnMoveListener moveListener;

    public interface OnMoveListener {
        boolean onSwipeRight();
    }

    public HomePageFrameLayout(Context context) {
        super(context);
    }

    public HomePageFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePageFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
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
                // Example: a press at (100,500) and a move to (350,540) give deltaX 250 and deltaY
                // 40, so this counts as a right swipe.
                if(Math.abs(deltaX) > Math.abs(deltaY) && deltaX > 200){
                    if (System.currentTimeMillis() - lastSwipeTime <= 200) {
                        return true;
                    }
                    // The listener's answer decides whether the up event is suppressed; with no
                    // listener the move is still swallowed but the up event passes through.
                    swipeConsumed = moveListener != null && moveListener.onSwipeRight();
                    lastSwipeTime = System.currentTimeMillis();
                    return true;
                } else if(Math.abs(deltaX) > Math.abs(deltaY) && deltaX < -200){
                    if (System.currentTimeMillis() - lastSwipeTime <= 200) {
                        return true;
                    }
                    // A left swipe always marks the gesture as consumed.
                    swipeConsumed = true;
                    lastSwipeTime = System.currentTimeMillis();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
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
