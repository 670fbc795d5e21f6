/*
 * A live preview view that keeps the parent's width spec but replaces the height spec with an
 * exact one equal to the value returned by Util.getScreenHeight.
 */
package com.meicam.nvcheez.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.meicam.sdk.NvsLiveWindow;

public class LiveWindow extends NvsLiveWindow {

    private int mScreenHeight;

    public LiveWindow(Context context) {
        this(context, null);
    }

    public LiveWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Read once when the view is constructed; onMeasure keeps using this stored value even if
        // the screen height later changes.
        mScreenHeight = Util.getScreenHeight(getContext());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // always as tall as the screen
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mScreenHeight, MeasureSpec.EXACTLY));
    }
}
