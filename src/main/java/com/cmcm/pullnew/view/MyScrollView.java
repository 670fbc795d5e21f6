/*
 * Extends ScrollView so that each scroll change is passed on, as the new vertical offset, to one
 * optional callback registered with setOnScrollCallback.
 */
package com.cmcm.pullnew.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its vertical scroll position to a callback
 */
public class MyScrollView extends ScrollView {
    private OnScrollCallback scrollCallback;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollCallback != null) {
            // Only the new top offset t is passed, not its difference from oldt; for example,
            // scrolling from 120 to 150 reports 150.
            scrollCallback.onScroll(t);
        }
    }

    /**
     * A later call replaces the earlier callback, and passing null stops the reporting.
     */
    public void setOnScrollCallback(OnScrollCallback scrollCallback) {
        this.scrollCallback = scrollCallback;
    }

    public interface OnScrollCallback {
        void onScroll(int dt);
    }
}
