/*
 * A FrameLayout that offers each touch event to an optional TouchCallBack before its normal
 * dispatch. When the callback returns true, the event counts as handled and never reaches the
 * children. With no callback, or when the callback returns false, dispatch proceeds as usual.
 */
package com.torrovex.cmvideo.chat.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class ChatMsgFrameLayout extends FrameLayout {

    public interface TouchCallBack {
        boolean onTouchIntercept(View view, MotionEvent event);
    }

    private TouchCallBack touchCallBack;

    public ChatMsgFrameLayout(Context context) {
        super(context);
    }

    public ChatMsgFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatMsgFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ChatMsgFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isIntercept = false;

        if (touchCallBack != null) {
            isIntercept = touchCallBack.onTouchIntercept(this, ev);
        }

        if (isIntercept) {
            return isIntercept;
        }

        return super.dispatchTouchEvent(ev);
    }


    /**
     * Passing null removes the hook and restores plain dispatch.
     */
    public void setCallBack(TouchCallBack cb) {
        touchCallBack = cb;
    }

}
