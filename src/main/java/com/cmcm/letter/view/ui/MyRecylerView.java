package com.cmcm.letter.view.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyRecylerView extends RecyclerView {
    public MyRecylerView(Context context) {
        super(context);
    }

    public MyRecylerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MyRecylerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        new StringBuilder("dispatchTouchEvent =").append(handled).append(" move=").append(ev.getAction());
        return handled;
    }

    /**
     * Intercepting DOWN and UP sends them to onTouchEvent below, while MOVE still reaches the
     * children. onTouchEvent declines them, so a tap on the member grid goes to the row that
     * holds it (GroupInfoAdapter's member row opens the member list).
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
               return true;
            case MotionEvent.ACTION_MOVE:
            return false;
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Declining every event here means the list never scrolls by touch and unhandled gestures
        // go to the parent.
        return false;
    }
}
