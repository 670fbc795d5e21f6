/*
 * A ViewPager whose swipe paging can be switched off with setScanScroll. It is enabled by default.
 * When disabled, it neither intercepts nor consumes touches, so child views still get touch
 * events.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoDragViewPager extends ViewPager {
    private boolean scrollEnabled;

    public NoDragViewPager(Context context) {
        super(context);
        scrollEnabled = true;
    }

    public NoDragViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollEnabled = true;
    }

    public void setScanScroll(boolean f) {
        this.scrollEnabled = f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false when disabled keeps the pager from taking over a drag gesture from its
        // children.
        if (scrollEnabled) {
            return super.onInterceptTouchEvent(ev);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled) {
            return super.onTouchEvent(ev);
        } else {
            // Returning false means the pager does not consume the touch, so the touch stays
            // unhandled here.
            return false;
        }
    }

}
