/*
 * RecyclerView that forwards every scroll-state change to one listener. On each scroll it also
 * passes the first attached child and that child's adapter position. Only a single listener is
 * held, and setting a new one replaces it.
 */
package com.cmcm.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class MyRecyclerView extends RecyclerView {

    public interface OnItemScrollChangeListener {
        void onScrollStateChanged(int newState);// 滑动状态改变

        void onFirstItemScrolled(View view, int pos);// 第一个可见 item 及其位置
    }

    private OnItemScrollChangeListener scrollChangeListener;

    public void setOnItemScrollChangeListener(OnItemScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    private View firstChild;

    public MyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public final void onScrollStateChanged(int newState) {
        if (scrollChangeListener != null) {
            scrollChangeListener.onScrollStateChanged(newState);
        }
    }

    @Override
    public final void onScrolled(int dx, int dy) {
        // Child 0 is the first child in layout order and may not be the first adapter item.
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) when the child has no
        // valid position.
        firstChild = MyRecyclerView.this.getChildAt(0);
        if (scrollChangeListener != null && firstChild != null) {
            scrollChangeListener.onFirstItemScrolled(firstChild, getChildAdapterPosition(firstChild));
        }
    }
}
