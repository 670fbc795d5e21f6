/*
 * Reports the vertical scroll position of a ScrollView to one optional listener.
 * setScrollListerner stores the listener, and each scroll change that reaches onScrollChanged is
 * passed on after the base class has handled it.
 */
package com.cmcm.user.vip;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that tells a listener how far it is scrolled.
 */
public class MyScrollView extends ScrollView {

    public interface OnScrollListerner {
        void onScrolled(int dy);
    }

    /**
     * Null until setScrollListerner is called; while it is null, scrolling reports nothing.
     */
    private OnScrollListerner scrollListerner;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollListerner(OnScrollListerner listener) {
        this.scrollListerner = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListerner != null) {
            // Passes t, the new absolute top offset in pixels, not the change since the last call:
            // scrolling from 100 to 130 reports 130.
            scrollListerner.onScrolled(t);
        }
    }
}
