/*
 * A frame layout that consumes every touch reaching its own onTouchEvent. The one exception
 * applies when the intercept attribute is on: touches inside a 40dp square at the top-right corner
 * go unconsumed so something else can handle them. Screen size is read once, at construction.
 */
package com.torrovex.cmvideo.chat.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class InterceptFrameLayout extends FrameLayout {

    private int screenWidth;
    private int screenHeight;

    /**
     * Starts false, and only the constructors that read attributes can turn it on, so a layout
     * made with the one-argument constructor consumes every touch.
     */
    private boolean interceptEnabled = false;

    public InterceptFrameLayout(Context context) {
        super(context);
        initScreenSize();
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScreenSize();
        readAttributes(context, attrs);
    }

    public InterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScreenSize();
        readAttributes(context, attrs);
    }

    @TargetApi(21)
    public InterceptFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initScreenSize();
        readAttributes(context, attrs);
    }

    private void initScreenSize() {
        screenWidth = DimenUtils.getScreenWidth();
        screenHeight = DimenUtils.getScreenHeight();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.interceptView);
            // Index 0 is the first attribute of the interceptView styleable, and a missing
            // attribute means false; after recycle the array must not be read.
            interceptEnabled = typedArray.getBoolean(0, false);
            typedArray.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (interceptEnabled) {
            // The coordinates are relative to this view while the bound uses the screen width, so
            // the test lines up with the screen corner only when the view begins at the screen's
            // left and top edges. Example: on a 1080px screen where 40dp is 120px, x from 960 to
            // 1080 with y from 0 to 120 passes through.
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            // touches in the top-right 40dp corner are not consumed
            boolean isLike = x >= screenWidth - DimenUtils.dpToPx(40.0F) && x <= screenWidth && y >= 0 && y <= DimenUtils.dpToPx(40.0F);
            if (isLike) {
                return false;
            }
        }
        // Returning true claims the gesture, so the parent does not get to handle it.
        return true;
    }
}
