/*
 * A ScrollView that reports its new vertical scroll offset to one optional listener each time the
 * scroll position changes. The horizontal offset and the old offsets are not passed on.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

    private OnMyScrollChangedListener scrollListener;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // Only the new top offset t is forwarded; the listener runs after ScrollView has
            // finished its own handling.
            scrollListener.onScrolled(t);
        }
    }

    public void setOnMyScrollChangedListener(OnMyScrollChangedListener listener) {
        this.scrollListener = listener;
    }

    public interface OnMyScrollChangedListener {

        void onScrolled(int y);
    }
}
