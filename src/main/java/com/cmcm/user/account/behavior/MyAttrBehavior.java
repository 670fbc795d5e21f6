/*
 * Scrolling-view behaviour that tells an optional listener when a touch on the child ends with
 * ACTION_UP or ACTION_CANCEL, then lets the base class handle the event as usual.
 */
package com.cmcm.user.account.behavior;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MyAttrBehavior extends AppBarLayout.ScrollingViewBehavior {

    OnMotionEventListener mListener;

    public void setOnMotionEventListener(OnMotionEventListener listener) {
        this.mListener = listener;
    }

    interface OnMotionEventListener {
        public void onActionUpOrCancel();
    }

    public MyAttrBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {

        // The raw action is compared, so a secondary pointer lifting (ACTION_POINTER_UP) does not
        // trigger the listener.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onActionUpOrCancel();
                }
        }
        return super.onTouchEvent(parent, child, ev);
    }
}
