/*
 * A LinearLayout that hides itself on the first touch reaching its own handler, and never consumes
 * or intercepts events.
 */
package com.cmcm.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class VideoGuideLayout extends LinearLayout {
    public VideoGuideLayout(Context context) {
        super(context);
    }

    public VideoGuideLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoGuideLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false after hiding leaves the event unconsumed, so it passes on to the parent.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.setVisibility(GONE);
        return false;
    }

    /**
     * Never intercepting lets children see touches first; onTouchEvent runs only for touches no
     * child consumes.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }
}
