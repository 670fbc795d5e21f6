/*
 * A ViewPager with swipe paging turned off by default; calling setScrollble(true) restores normal
 * touch handling. While disabled, it neither intercepts nor consumes touch events, so children
 * still receive them.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollViewPager extends ViewPager {

    /**
     * Starts disabled, so the pager ignores drags until setScrollble(true) is called.
     */
    private boolean scrollEnabled = false;

    public NoScrollViewPager(Context context) {
        super(context);
    }

    public NoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scrollEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Not intercepting while disabled lets child views keep every touch gesture.
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    public void setScrollble(boolean b) {
        scrollEnabled = b;
    }

}
