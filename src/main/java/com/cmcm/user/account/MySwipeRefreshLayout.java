/*
 * Swipe-to-refresh layout that decides whether a pull may start by checking a target view named by
 * a layout attribute. The view id comes from the ImprovedSwipeLayoutAttrs styleable. The view
 * itself is looked up again lazily, because the children may not exist yet when the constructor
 * runs. Nested scrolling is declined, and setEnabled is gated by a separate flag that
 * setRefreshEnable controls.
 */
package com.cmcm.user.account;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.cmcm.shorts.R;

/**
 * 自定义下拉  子view检测
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * 进行判断是否拦截子view的手势
     */
    private View targetView;
    /**
     * 当mTarget是ListView或ScrollView时，判断ListView或ScrollView是否滚动到顶部会用到
     */
    private int targetViewId;


    /**
     * When false, setEnabled always passes false to the parent; a change here only takes effect at
     * the next setEnabled call.
     */
    private boolean refreshEnabled = true;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.ImprovedSwipeLayoutAttrs);
        // Index 0 is the first attribute of the styleable, and 0 is the fallback when the
        // attribute is not set.
        targetViewId = typedArray.getResourceId(0, 0);
        // Children are inflated after the parent's constructor, so this lookup is normally null;
        // canChildScrollUp retries it.
        targetView = findViewById(targetViewId);

        typedArray.recycle();
    }

    public MySwipeRefreshLayout(Context context) {
        this(context, null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onStartNestedScroll(View child, View target,int nestedScrollAxes) {
        // Returning false refuses every nested scroll started by descendants.
        return false;
    }

    /**
     * 判断目标view是否还能向上滚动
     */
    @Override
    public final boolean canChildScrollUp() {
        if (targetView == null) {
            targetView = findViewById(targetViewId);
        }
        if (targetView == null) {
            return super.canChildScrollUp();
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (targetView instanceof AbsListView) {
                final AbsListView absListView = (AbsListView) targetView;
                // The list counts as scrolled when the first visible item is past position 0 or
                // the first child's top sits above the top padding. An empty list counts as at the
                // top.
                return absListView.getChildCount() > 0
                        && (absListView.getFirstVisiblePosition() > 0 || absListView
                        .getChildAt(0).getTop() < absListView.getPaddingTop());
            } else {
                return targetView.getScrollY() > 0;
            }
        } else {
            // Direction -1 asks whether the view can still scroll toward its top.
            return ViewCompat.canScrollVertically(targetView, -1);
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    public void setRefreshEnable(boolean refreshEnable) {
        this.refreshEnabled = refreshEnable;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(refreshEnabled && enabled);
    }
}
