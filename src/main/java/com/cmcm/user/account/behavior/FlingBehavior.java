/*
 * Collapses or expands an AppBarLayout with a short animation when a list is flung. Touches seen
 * in onInterceptTouchEvent go to an optional listener and to a GestureDetector. The detector's
 * onFling stores the last vertical velocity in mVelocityY. onNestedPreFling gives the nested fling
 * velocity that stored sign, and past a threshold it calls handleCollapse or handleExpand. These
 * check the RecyclerView target and pass an offset to animateOffsetTo, which drives one shared
 * ValueAnimator.
 */
package com.cmcm.user.account.behavior;

import android.animation.ValueAnimator;
import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;

import java.util.Arrays;

public class FlingBehavior extends AppBarLayout.Behavior {

    /**
     * Every offset animation lasts this many milliseconds, whatever its distance.
     */
    private static final int DEFAULT_APPBAR_ANIM_DURATION = 100;

    /**
     * Used as a child index: 0 picks the RecyclerView's first laid-out child.
     */
    private static final int TOP_CHILD_FLING_THRESHOLD = 0;


    private boolean isPositive;

    /**
     * Created by the first animateOffsetTo call that moves the bar, then reused and cancelled
     * before each later move, so only one offset animation runs at a time.
     */
    ValueAnimator mAnimator;

    private OnMotionEventListener mListener;

    /**
     * Every callback returns false, so it never claims an event; only onFling acts, by recording
     * velocityY.
     */
    GestureDetector detector = new GestureDetector(new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mVelocityY = velocityY;
            return false;
        }
    });

    /**
     * Starts at 0, which the sign alignment treats as non-negative. It is never reset, so a later
     * nested fling reuses the sign of the last detector fling.
     */
    float mVelocityY;


    public FlingBehavior() {
    }

    public FlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onNestedFling(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, View target, float velocityX, float velocityY, boolean consumed) {

        new StringBuilder("onNestedFling   coordinatorLayout ").append(coordinatorLayout).append(" child = ")
                .append(child).append(" target =  velocityX = ").append(velocityX).append(" velocityY = ").append(velocityY).append(" consumed = ").append(consumed);

        // align the fling direction with the one reported by the gesture detector
        if (mVelocityY < 0.f) {
            if (velocityY > 0.f) {
                velocityY = velocityY * -1;
            }
        } else {
            if (velocityY < 0.f) {
                velocityY = velocityY * -1;
            }
        }

        if (target instanceof RecyclerView && velocityY < 0) {
            final RecyclerView recyclerView = (RecyclerView) target;
            final View firstChild = recyclerView.getChildAt(TOP_CHILD_FLING_THRESHOLD);
            int childAdapterPosition = recyclerView.getChildAdapterPosition(firstChild);
        }
        // Always returns false, so this hook never consumes the fling.
        return false;
    }

    @Override
    public boolean onNestedPreFling(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, View target, float velocityX, float velocityY) {

        // Keeps the size of velocityY but takes the sign of mVelocityY: 1200 with mVelocityY -900
        // becomes -1200.
        float adjustedVelocityY = velocityY;
        if (mVelocityY < 0.f) {
            if (velocityY > 0.f) {
                adjustedVelocityY = velocityY * -1;
            }
        } else {
            if (velocityY < 0.f) {
                adjustedVelocityY = velocityY * -1;
            }
        }

        // An aligned -1200 collapses, 800 tries to expand, and anything from -500 to 500 does
        // neither. Only an expand that starts animating returns true; otherwise the base class
        // gets the original velocityY.
        if (adjustedVelocityY < -500) {
            handleCollapse(coordinatorLayout, child, target);
        } else if (adjustedVelocityY > 500) {
            if (handleExpand(coordinatorLayout, child, target, velocityX, adjustedVelocityY)) return true;
        }

        return super.onNestedPreFling(coordinatorLayout, child, target, velocityX, velocityY);
    }

    private void handleCollapse(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target) {
        // Strict check, so a fully collapsed bar is left alone. With range 300 and offset -120,
        // the bar animates to -300.
        if (Math.abs(getTopAndBottomOffset()) < child.getTotalScrollRange()) {
            if (target instanceof RecyclerView) {
                int topAdapterPosition = ((RecyclerView) target).getChildAdapterPosition(((RecyclerView) target).getChildAt(0));
                // A child with no adapter position gives -1 and blocks the collapse.
                if (topAdapterPosition >= 0) {
                    animateOffsetTo(coordinatorLayout, child, -child.getTotalScrollRange());
                }
            }
        }
    }

    /**
     * Returns true, consuming the fling, only when it starts the animation to offset 0. That needs
     * the bar offset within the scroll range and RecyclerView.d of the target's first child equal to 0.
     */
    private boolean handleExpand(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, float velocityX, float velocityY) {
        // Uses <=, so a bar already at 0 passes; animateOffsetTo then only cancels any running
        // animation, yet the fling is still consumed.
        if (Math.abs(getTopAndBottomOffset()) <= child.getTotalScrollRange()) {
            if (target instanceof RecyclerView) {
                int topAdapterPosition = ((RecyclerView) target).getChildAdapterPosition(((RecyclerView) target).getChildAt(0));
                if (topAdapterPosition == 0) {
                    animateOffsetTo(coordinatorLayout, child, 0);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // Events go to the listener, then to the detector, then to the base behaviour unchanged,
        // so neither step affects interception.
        if (mListener != null) {
            mListener.onMotionEvent(ev);
        }

        if (detector != null) {
            detector.onTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(parent, child, ev);
    }

    public void animateOffsetTo(final CoordinatorLayout coordinatorLayout, final AppBarLayout child, final int offset) {
        final int currentOffset = getTopAndBottomOffset();
        // Already at the target: stop any running animation and start none.
        if (currentOffset == offset) {
            if (mAnimator != null && mAnimator.isRunning()) {
                mAnimator.cancel();
            }
            return;
        }
        if (mAnimator == null) {
            mAnimator = new ValueAnimator();
            mAnimator.setInterpolator(new LinearInterpolator());
            // Attached once, this listener keeps the coordinatorLayout of the first call. Each
            // frame sets the animated Integer as the offset and requests layout so that dependent
            // views follow.
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setTopAndBottomOffset((Integer) animation.getAnimatedValue());
                    coordinatorLayout.requestLayout();
                }
            });
        } else {
            mAnimator.cancel();
        }
        mAnimator.setDuration(DEFAULT_APPBAR_ANIM_DURATION);
        mAnimator.setIntValues(currentOffset, offset);
        mAnimator.start();

    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child, View target, int dx, int dy, int[] consumed) {

        new StringBuilder(" onNestedPreScroll  coordinatorLayout =  child = ").append(child).append(" target = ").append(target).append(" dx= ").append(dx).append(" dy= ").append(dy).append(Arrays.toString(consumed));

        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
        isPositive = dy > 0;
    }


    public void setOnMotionEventListener(OnMotionEventListener listener) {
        this.mListener = listener;
    }

    public interface OnMotionEventListener {
        void onMotionEvent(MotionEvent ev);
    }
}
