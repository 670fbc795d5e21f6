/*
 * A RecyclerView that never intercepts touch events, so a gesture that a child view is handling
 * stays with that child.
 */
package com.cmcm.pullnew.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class WheelBalanceRecyclerView extends RecyclerView {

    public WheelBalanceRecyclerView(Context context) {
        super(context);
    }

    public WheelBalanceRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelBalanceRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Always returns false, so the view never takes over a gesture from its children; it scrolls
     * only from touches that no child consumes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return false;
    }
}
