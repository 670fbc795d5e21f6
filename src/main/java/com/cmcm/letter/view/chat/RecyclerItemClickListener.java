/*
 * Item touch listener for a RecyclerView that finds the child under each intercepted event and, if
 * a listener is set, feeds the event to the gesture detector and reads the child's adapter
 * position, returning false on every path.
 */
package com.cmcm.letter.view.chat;

import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;
    private GestureDetector gestureDetector;

    /**
     * Declares no methods; a non-null listener only enables the gesture check.
     */
    public interface OnItemClickListener {
    }

    @Override
    public final boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // A tap on a child item; the touch is never intercepted
        if (childView != null) {
            if (listener != null && gestureDetector.onTouchEvent(e)) {
                rv.getChildAdapterPosition(childView);
                return false;
            }
        }
        return false;
    }

    @Override
    public final void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}

    @Override
    public final void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

}
