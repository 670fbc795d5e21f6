/*
 * Passes every touch on unchanged while recording where each gesture starts and measuring travel
 * from that point on moves. It also stores an onScrollSearch listener set by the caller.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class SearhLinearLayout extends LinearLayout {

    private onScrollSearch scrollSearchListener;
    private float downX;
    private float downY;

    public interface onScrollSearch {
    }

    /**
     * Passes a null context to LinearLayout.
     */
    protected SearhLinearLayout() {
        super(null);
    }

    public SearhLinearLayout(Context context) {
        super(context);
    }

    public SearhLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final float curX = ev.getX();
        final float curY = ev.getY();
        // DOWN records the start point; each MOVE measures absolute travel from that point, not
        // from the previous event.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                final float offsetX = Math.abs(curX - downX);
                final float offsetY = Math.abs(curY - downY);
                break;
            }
            case MotionEvent.ACTION_DOWN:
                downX = curX;
                downY = curY;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setmOnScrollSearch(onScrollSearch mOnScrollSearch) {
        this.scrollSearchListener = mOnScrollSearch;
    }
}
