/*
 * A horizontal row that slides left to reveal a delete button and snaps fully open or shut when
 * the finger lifts. The button is looked up once on first measure. Each layout reads its width and
 * scrolls the row back to closed. The touch handler uses that width as the snap target and tells
 * the listener about sliding and opening.
 */
package com.cmcm.letter.view.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * @describe 侧滑菜单View
 */
public class SlidingMessageView extends HorizontalScrollView {
    private TextView deleteButton = null;

    private boolean isOpen = false;
    private boolean buttonFound = false;

    private OnSlidingMessageListener slidingListener = null;

    public interface OnSlidingMessageListener {
        //当菜单已经打开时。
        public void onMenuOpened(View slidingView);

        //侧滑事件进行时。
        public void onSlidingProgress(SlidingMessageView slidingView);
    }

    public SlidingMessageView(Context context) {
        this(context, null);
    }

    public SlidingMessageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingMessageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // 取消掉水波纹效果
        this.setOverScrollMode(OVER_SCROLL_NEVER);
    }

    /**
     * 首次测量时查找删除按钮
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!buttonFound) {
            deleteButton = (TextView) findViewById(R.id.txt_delete);
            buttonFound = true;
        }
    }

    private int deleteWidth = 0;

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        //滚动回初始位置。
        scrollTo(0, 0);

        // deleteButton is found by onMeasure, which runs before layout; its width is both the
        // fully open scroll offset and, halved, the snap threshold.
        deleteWidth = deleteButton.getWidth();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The listener is called without a null check, so it must be set before the view
                // receives touches.
                slidingListener.onSlidingProgress(this);

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Snaps open when dragged at least half the button width: with a 200-pixel button,
                // lifting at scrollX 100 or more opens to 200, and anything less closes to 0.
                // Returning true keeps the default scroll handling from acting on this release.
                if (getScrollX() >= (deleteWidth / 2)) {
                    smoothScrollTo(deleteWidth, 0);
                    isOpen = true;

                    slidingListener.onMenuOpened(this);

                } else {
                    this.smoothScrollTo(0, 0);
                    isOpen = false;
                }
                return true;
        }

        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

    }

    /**
     * 关闭删除View的时候，将参数重置。
     */
    public final void close() {
        // Does nothing when already closed, so callers may call it on any row.
        if (!isOpen) return;

        this.smoothScrollTo(0, 0);
        isOpen = false;
    }

    /**
     * 设置滑动事件的触发。
     */
    public void setSlidingButtonListener(OnSlidingMessageListener listener) {
        this.slidingListener = listener;
    }

}
