/*
 * A RelativeLayout that offers the four standard constructors and can hold an ActionCallback. Its
 * size-change hook only passes through to the superclass.
 */
package com.cmcm.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativeLayoutWrapper extends RelativeLayout {
    private ActionCallback actionCallback;

    public RelativeLayoutWrapper(Context context) {
        super(context);
    }

    public RelativeLayoutWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeLayoutWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Calls the four-argument superclass constructor, which exists from API 21, so this
     * constructor is marked for Lollipop.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public RelativeLayoutWrapper(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

    }

    @Override
    protected void onSizeChanged(int self_width, int self_height, int oldw, int oldh) {
        super.onSizeChanged(self_width, self_height, oldw, oldh);
    }

    /**
     * Replaces any earlier callback; null is accepted and simply stored.
     */
    public void setActionCallback(ActionCallback actionCallback) {
        this.actionCallback = actionCallback;
    }

    /**
     * Declares no methods, so any object can be passed as a callback.
     */
    public interface ActionCallback {}
}
