/*
 * Attaches to any View inside a CoordinatorLayout. Each hook it overrides covers layout
 * dependency, touch or nested scroll, and each one passes straight to the base Behavior, so it
 * acts like the default. The two-argument constructor is the one CoordinatorLayout calls when a
 * behavior is named in a layout attribute.
 */
package com.cmcm.user.account.behavior;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class BaseBehavior extends CoordinatorLayout.Behavior<View> {


    public BaseBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The base answers false, so no dependency is declared and the coordinator never calls
     * onDependentViewChanged for this child.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        return super.onInterceptTouchEvent(parent, child, ev);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        return super.onTouchEvent(parent, child, ev);
    }

    /**
     * The base declines, so the coordinator skips onNestedScroll for this behavior unless a
     * subclass accepts here.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }



}
