/*
 * An ImageView that offers every touch event to an optional TouchCallback first. When the callback
 * returns true, the event counts as handled and the image's normal touch handling, such as click
 * listeners, is skipped for that event.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class HomePageTriviaImageView extends ImageView {
    public HomePageTriviaImageView(Context context) {
        super(context);
    }

    public HomePageTriviaImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomePageTriviaImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private TouchCallback touchCallback;

    public interface TouchCallback {
        boolean handleTouch(MotionEvent ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // With no callback set, every event goes through the standard ImageView dispatch.
        if (touchCallback != null && touchCallback.handleTouch(ev)) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setTouchCallback(TouchCallback touchCallback) {
        this.touchCallback = touchCallback;
    }
}
