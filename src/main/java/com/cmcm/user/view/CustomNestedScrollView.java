/*
 * A NestedScrollView that takes over drags that have moved further vertically than horizontally,
 * and that reports it can always scroll vertically.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomNestedScrollView extends NestedScrollView {

    private float              totalDy;
    private float              totalDx;
    private float                              downX;
    private float                              downY;

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomNestedScrollView(Context context) {
        super(context);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean ret = false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture resets both totals; after this, downX and downY hold the last seen
                // position rather than the down point.
                totalDx = totalDy = 0;
                downX = ev.getX();
                downY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                float x = ev.getX();
                float y = ev.getY();
                // Adds the distance since the previous event on each axis. Example: moves of (3,
                // 1) then (2, 5) give totals of 5 and 6, so the second move is intercepted.
                totalDx += Math.abs(x - downX);
                totalDy += Math.abs(y - downY);
                downX = x;
                downY = y;
                // Intercept mostly vertical drags
                if (totalDx < totalDy) {
                    ret = true;
                }
                break;
        }
        // When not intercepted here, NestedScrollView's own logic decides.
        return ret ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }
}
