/*
 * Lets the user swipe this layout's content horizontally to the right, off the screen and back,
 * while children keep taps and vertical gestures. onInterceptTouchEvent claims a move that is
 * mostly horizontal. onTouchEvent then follows the finger with scrollBy. On release, settleScroll
 * starts a Scroller that computeScroll plays frame by frame, ending at scrollX 0 or at
 * -maxScrollX. Touches inside the bands built by setLandScreen, inside the video-call rectangles
 * of VCallAudienceView or inside the mask rect are left to the children. setLandScreen has to run
 * before the first touch, since the exclusion test reads topRect and bottomRect.
 */
package com.cmcm.view;

import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountManager;
import com.torrovex.cmvideo.chat.vcall.VCallAudienceView;

public class ScrollFrameLayout extends FrameLayout {

    private VelocityTracker velocityTracker;
    private Scroller scroller;
    /**
     * downX and downY are overwritten at the end of every onTouchEvent call, so during a move they
     * hold the previous event's position, not where the finger first went down.
     */
    float downX;
    float downY;
    /**
     * Position of the last event seen by onInterceptTouchEvent, used to judge whether a move is
     * horizontal enough to intercept.
     */
    float lastX;
    float lastY;
    private int activePointerId;
    private float flingThreshold;
    private float maxVelocity;
    private int touchSlop;
    private boolean isDragging;
    /**
     * Full scroll distance in pixels; the settled open state sits at scrollX equal to minus this
     * value. Only setLandScreen sets it.
     */
    private float maxScrollX;
    /**
     * Direction of the most recent drag step: true after a rightward step that scrolled toward
     * -maxScrollX, false after a leftward one. It picks which release rule onTouchEvent applies.
     */
    private boolean isOpen;
    private float landscapeWidth;
    private float portraitWidth;

    private float contentHeight;
    private ViewScrollListener viewScrollListener;
    private boolean giftFragmentShow;
    private boolean shareFragmentShow;
    private boolean taskListShow;
    /**
     * When canClear is false or any panel flag is set, onInterceptTouchEvent never claims a
     * gesture. disabledClear instead makes onInterceptTouchEvent, onTouchEvent and computeScroll
     * defer to FrameLayout.
     */
    private boolean canClear;
    private boolean disabledClear;

    public void setGiftFragmentShow(boolean giftFragmentShow) {
        this.giftFragmentShow = giftFragmentShow;
    }

    public void setShareFragmentShow(boolean shareFragmentShow) {
        this.shareFragmentShow = shareFragmentShow;
    }

    public void setTaskListShow(boolean taskListShow) {
        this.taskListShow = taskListShow;
    }

    public void setCanClear(boolean canClear) {
        this.canClear = canClear;
    }

    public void setDisabledClear(boolean disabledClear) {
        this.disabledClear = disabledClear;
    }

    /**
     * Top and bottom bands, in view coordinates, where touches are excluded; setLandScreen
     * rebuilds them, and they stay null until it runs.
     */
    Rect topRect;
    Rect bottomRect;

    public interface ViewScrollListener {

    }

    public void setViewScrollListener(ViewScrollListener viewScrollListener) {
        this.viewScrollListener = viewScrollListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (disabledClear) {
            return super.onInterceptTouchEvent(ev);
        }
        final float x = ev.getX();
        final float y = ev.getY();

        // Excluded touches return false before any position is recorded, so lastX and lastY keep
        // their previous value.
        final boolean inExcludedArea = isTouchInExcludedArea(ev);

        if (inExcludedArea) {
            return false;
        }

        // While clearing is blocked the position is still tracked, so a later move is measured
        // from a fresh point rather than a stale one.
        if (!canClear || giftFragmentShow || shareFragmentShow || taskListShow) {
            lastX = x;
            lastY = y;
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                final float moveDx = Math.abs(x - lastX);
                final float moveDy = Math.abs(y - lastY);
                // At scrollX 0 the content cannot move further left, so a leftward move (x smaller
                // than lastX) is not intercepted and goes to the children.
                if (getScrollX() == 0 && lastX - x > 0) {
                    break;
                }

                // Intercept only when the horizontal step since the last event exceeds touchSlop
                // while the vertical step stays under it, e.g. dx 12 and dy 3 with a slop of 8.
                // Returning true routes the rest of the gesture to onTouchEvent.
                if (!isDragging && (moveDx > touchSlop) && (moveDy < touchSlop)) {
                    return true;
                }
                break;
            default:
                break;
        }

        lastX = x;
        lastY = y;
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * True when the point lies in topRect or bottomRect. When VCallAudienceView reports enabled,
     * it is also true inside its local or remote rectangle if that rectangle is not null. Last, it
     * is true inside vCallSmallMask when that is set. Coordinates are truncated to int before the
     * checks.
     */
    private boolean isTouchInExcludedArea(MotionEvent ev) {
        final int x = (int) ev.getX();
        final int y = (int) ev.getY();

        boolean inExcludedArea = topRect.contains(x, y) || bottomRect.contains(x, y);

        if (!inExcludedArea && VCallAudienceView.getInstance().enabled) {
            Rect rect = VCallAudienceView.getInstance().localRect;
            // 小窗排除区域
            inExcludedArea = rect != null && rect.contains(x, y);
            if (!inExcludedArea) {
                rect = VCallAudienceView.getInstance().remoteRect;
                inExcludedArea = rect != null && rect.contains(x, y);
            }
        }

        if (!inExcludedArea) {
            if (vCallSmallMask != null) {
                return vCallSmallMask.contains(x, y);
            }
        }

        return inExcludedArea;
    }

    Rect vCallSmallMask;

    public void setVCallSmallMask(Rect vCallSmallMask) {
        this.vCallSmallMask = vCallSmallMask;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disabledClear) {
            return super.onTouchEvent(event);
        }
        // Inside an excluded area, down and move events are refused so the gesture is not consumed
        // here; up and cancel still fall through, so the dragging state gets reset.
        if (isTouchInExcludedArea(event)) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    return false;
            }
        }
        final float x = event.getX();
        final float y = event.getY();
        // The tracker is obtained lazily and recycled by resetTouch at the end of each gesture, so
        // each gesture gets a new one.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(event, 0);

                break;

            case MotionEvent.ACTION_MOVE:
                // Because downX holds the previous event's x, dx and dy are the step since the
                // last event, not the total distance from the down point.
                final float dx = Math.abs(x - downX);
                final float dy = Math.abs(y - downY);

                if (!isDragging
                        && (dx > touchSlop)
                        && (dy < touchSlop)) {
                    isDragging = true;
                }

                // A rightward step scrolls by a negative amount, pushing scrollX below 0, and this
                // step has no clamp. A leftward step is clamped at 0: with scrollX -20 and a step
                // of 50 the view snaps to 0; otherwise it scrolls by the step.
                if (dx > dy && isDragging) {
                    if (x - downX > 0) {
                        scrollBy((int) (downX - x), 0);
                        isOpen = true;
                    } else if (x - downX < 0) {
                        isOpen = false;
                        final int destX = (int) (downX - x);
                        if (getScrollX() + destX > 0) {
                            scrollTo(0, 0);
                        }
                        if (getScrollX() < 0) {
                            scrollBy(destX, 0);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetTouch();
                break;

            case MotionEvent.ACTION_UP:
                velocityTracker.computeCurrentVelocity(1000, maxVelocity);
                final int xVelocity = (int) VelocityTrackerCompat.getXVelocity(
                        velocityTracker, activePointerId);
                // With maxScrollX 1080 and a rightward last step, a release at scrollX -400 opens
                // (400 > 360) and the Scroller moves by -680 to -1080, while a release at -200
                // returns to 0. After a leftward last step, a release at -900 gives 1080 - 900 =
                // 180, under 360, so it reopens; at -600 (480 > 360) it closes. A fast fling
                // follows the last direction.
                if (isDragging) {
                    if (isOpen) { // open
                        if (Math.abs(xVelocity) > (flingThreshold * 3)
                                || Math.abs(getScrollX()) > (maxScrollX / 3)) {
                            settleScroll(true);
                        } else {
                            settleScroll(false);
                        }
                    } else { // close
                        if (Math.abs(xVelocity) > (flingThreshold * 3)
                                || maxScrollX + getScrollX() > (maxScrollX / 3)) {
                            settleScroll(false);
                        } else {
                            settleScroll(true);
                        }

                    }
                    // The reported kid reads the isOpen field, which records the last drag
                    // direction; settleScroll's parameter shadows that field and does not change
                    // it.
                    BaseTracerImpl baseTracer =  new BaseTracerImpl("shorts_gestures");
                    baseTracer.putInt("kid", isOpen ? 4 : 3).putInt("errorcode", 0)
                            .putString("hostid", "")
                            .putString("hostid", "")
                            .putString("liveid2", "")
                            .putString("userid2", AccountManager.getInstance().getUid())
                            .putInt("data", 0)
                            .report();

                }
                resetTouch();
                break;
        }
        // Saved on every event handled here, which makes the next move's dx and dy relative to
        // this event.
        downX = x;
        downY = y;
        return true;
    }

    @Override
    public void computeScroll() {
        if (disabledClear) {

            super.computeScroll();
            return;
        }
        // Each frame applies the Scroller's position and requests another frame, until
        // computeScrollOffset reports that the animation has finished.
        if (scroller != null && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    private void resetTouch() {
        isDragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Opening moves by -(maxScrollX + scrollX), so the animation ends at -maxScrollX; closing
     * moves by |scrollX| to end at 0. The Scroller is created on first use and then reused.
     */
    private void settleScroll(boolean isOpen) {
        if (scroller == null) {
            scroller = new Scroller(getContext());
        }
        if (isOpen) {
            scroller.startScroll(
                    getScrollX(),
                    0,
                    (int) -(maxScrollX + getScrollX()), 0);

        } else {
            scroller.startScroll(
                    getScrollX(),
                    0,
                    Math.abs(getScrollX()),
                    0
            );
        }
        invalidate();
        if (viewScrollListener != null) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewScrollListener listener = viewScrollListener;
                }
            }, 1000L);
        }
    }


    /**
     * Picks the scroll width and the usable height for the orientation, then rebuilds the
     * exclusion bands. The top band spans 8dp to 46dp from the top, and the bottom band covers the
     * last 48dp above contentHeight; both are maxScrollX wide.
     */
    public void setLandScreen(boolean isLand) {
        int statusBarHeight = DimenUtils.getStatusBarHeight();
        if (isLand) {
            maxScrollX = landscapeWidth;
            contentHeight = portraitWidth - statusBarHeight;
        } else {
            maxScrollX = portraitWidth;
            contentHeight = landscapeWidth - statusBarHeight;
        }

        topRect = new Rect(0, DimenUtils.dpToPx(8.0F), (int)maxScrollX, DimenUtils.dpToPx(46.0F));
        bottomRect = new Rect(0, (int)contentHeight - DimenUtils.dpToPx(48.0F), (int)maxScrollX, (int)contentHeight);
    }

    protected ScrollFrameLayout() {
        super(null);
    }
}
