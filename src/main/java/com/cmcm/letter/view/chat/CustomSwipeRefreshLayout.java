/*
 * SwipeRefreshLayout that refuses nested scrolling during a refresh and does not pass
 * near-stationary taps to the refresh handling. onTouchEvent records the raw position on down and
 * compares it on up.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CustomSwipeRefreshLayout extends SwipeRefreshLayout{
    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Nested scrolls are refused while refreshing. Otherwise SwipeRefreshLayout decides.
     */
    @Override
    public boolean onStartNestedScroll(View child, View target, int nestedScrollAxes) {
        return !isRefreshing() && super.onStartNestedScroll(child, target, nestedScrollAxes);
    }

    /**
     * Raw screen coordinates, so the distance check is unaffected if the layout itself moves
     * during the gesture.
     */
    float downX = 0;
    float downY  = 0;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                // 几乎没有移动的点击不交给下拉刷新处理
                if (Math.abs(ev.getRawY() - downY) < 10
                        && Math.abs(ev.getRawX() - downX) < 10) {
                    return false;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }
}
