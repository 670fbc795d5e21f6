/*
 * A ScrollView that shows a separate pinned view once the header has scrolled out of sight. It
 * also stretches an AnchorHeaderLayout header while the user pulls down past the top, and springs
 * it back on release. onScrollChanged compares the scroll offset with header height minus title
 * height to toggle the pinned view, notifying Callback only when the state flips, and records in
 * atBottom whether the content's first inner child has been scrolled past. onInterceptTouchEvent
 * stops intercepting while atBottom is set or canScroll is cleared, letting children take the
 * gesture, and canScroll returns to true at every down, up and cancel. overScrollBy grows the
 * header by a third of each downward overscroll step, and restoreHeaderHeight animates it back to
 * the resting height captured in setHeaderView.
 */
package com.cmcm.dynamic.view.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.cmcm.user.view.AnchorHeaderLayout;

public class PinnedScrollView extends ScrollView {
    private final int defaultFlag = 1;
    private View pinnedView = null;
    private View headerView = null;
    private View titleView = null;
    /**
     * The owner can clear this through setIsCanScroll during a gesture to stop interception and
     * report later moves as unhandled; touch handling sets it back to true on down, up and cancel.
     */
    private boolean canScroll = true;
    private boolean atBottom;
    private int headerHeight;//headerview恢复时的高度
    private int headerHeightOnTouch;//滚动时的headerview高度

    private Callback callback = null;
    public interface Callback {
        void onPinnedStateChanged(boolean show);
    }

    public void setIsCanScroll(boolean scroll) {
        this.canScroll = scroll;
    }

    public PinnedScrollView(Context context) {
        super(context);
    }

    public PinnedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Example: with a 600 px header and a 100 px title, the pinned view appears once t reaches
        // 500 and hides below that. The visibility checks make the callback fire once per
        // transition, not on every scroll step.
        if (headerView != null && pinnedView != null) {
            int height = headerView.getMeasuredHeight();
            if (titleView != null) {
                height -= titleView.getMeasuredHeight();
            }
            if (t >= height) {
                if (pinnedView.getVisibility() == View.GONE) {
                    pinnedView.setVisibility(View.VISIBLE);

                    if (callback != null) {
                        callback.onPinnedStateChanged(true);
                    }
                }
            }
            else {
                if (pinnedView.getVisibility() == View.VISIBLE) {
                    pinnedView.setVisibility(View.GONE);
                    if (callback != null) {
                        callback.onPinnedStateChanged(false);
                    }
                }
            }
        }
        // Example: if the content's first inner child measures 800 px, atBottom becomes true at t
        // of 799 or more, and false again when scrolled back above that.
        ViewGroup linearLayout = (ViewGroup) getChildAt(0);
        if (linearLayout != null) {
            int measuredHeight = linearLayout.getChildAt(0)
                    .getMeasuredHeight();
            // 滚到底部
            if (t + 1 >= measuredHeight) {
                atBottom = true;
            } else {
                atBottom = false;
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        int action = ev.getAction();

        // Down is never blocked, so ScrollView keeps its own gesture tracking. Resetting canScroll
        // here makes every gesture start out scrollable.
        if (action == MotionEvent.ACTION_DOWN) {
            this.canScroll = true;
            return result;
        }
        // Returns false when ScrollView would not intercept anyway, when scrolled to the bottom,
        // or when scrolling is disabled, which leaves the gesture to children. Up or cancel also
        // re-enable scrolling for the next gesture.
        if (!result || atBottom || !canScroll) {
            if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
                this.canScroll = true;
            }
            result = false;
        }

        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // super runs first, so ScrollView sees every event even when the return value is
        // overridden below.
        boolean result = super.onTouchEvent(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.canScroll = true;
                break;
            // If the gesture ends while disabled, scrolling is re-enabled and true is returned.
            // Otherwise the stretched header springs back to its resting height.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!canScroll) {
                    this.canScroll = true;
                    return canScroll;
                }
                else {
                    restoreHeaderHeight();
                    return result;
                }
            default:
                // While disabled, move events are reported as unhandled.
                if (!canScroll) {
                    return canScroll;
                }
                break;
        }
        return result;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        if (headerView != null && headerView instanceof AnchorHeaderLayout) {//是headerview可以移动的区域的view
            // A negative deltaY during touch means pulling past the top. The header grows by a
            // third of it, so deltaY of -30 adds 10 px. headerHeightOnTouch keeps the latest
            // height as the starting point for the spring-back.
            if (isTouchEvent && deltaY < 0) {
                ViewGroup.LayoutParams headerParams = headerView.getLayoutParams();
                headerParams.height = (int) (headerParams.height + Math.abs(deltaY / 3f));
                int w = headerView.getLayoutParams().width;
                int h = headerView.getLayoutParams().height;
                headerView.requestLayout();
                headerHeightOnTouch = h;
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }


    /**
     * Runs at gesture end. headerView must already be set, because it is read here without a null
     * check; nothing animates when the header is at its resting height or is not an
     * AnchorHeaderLayout.
     */
    private void restoreHeaderHeight() {
        if (headerView.getLayoutParams().height != headerHeight//不等于恢复状态尺寸
                && headerView instanceof AnchorHeaderLayout) {//是headerview可以移动的区域的view
            // Animates from the last stretched height down to the resting height over 200 ms,
            // writing the height and requesting layout on each frame.
            ValueAnimator va = ValueAnimator.ofInt(headerHeightOnTouch, headerHeight);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    headerView.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                    headerView.requestLayout();
                    int w = headerView.getLayoutParams().width;
                    int h = headerView.getLayoutParams().height;
                }
            });
            va.setDuration(200);
            va.start();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 重置是否滚动到最底部的状态
     */
    public final void resetAtBottom() {
        // Clears the flag, then nudges the scroll up by 1 px so onScrollChanged can work out
        // atBottom again from the new offset.
        atBottom = false;
        smoothScrollBy(0, -1);
    }

    private OnScrollListener scrollListener = null;
    public interface OnScrollListener {}
    /**
     * 设置滚动监听
     */
    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    /**
     * 设置HeaderView
     */
    public void setHeaderView(@NonNull View headerView) {
        this.headerView = headerView;
        // A header that is not laid out yet reports 0. In that case the height is read again in a
        // posted runnable, which runs after the current pass; restoreHeaderHeight uses this value
        // as the resting height.
        headerHeight = this.headerView != null ? this.headerView.getHeight() : 0;
        if (headerHeight == 0 && this.headerView != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    headerHeight = PinnedScrollView.this.headerView.getHeight();
                }
            });
        }
    }

    public void setTitleView(@NonNull View view) {
        this.titleView = view;
    }

    /**
     * 设置PinnedView
     */
    public void setPinnedView(@NonNull View pinnedView) {
        this.pinnedView = pinnedView;
    }


}
