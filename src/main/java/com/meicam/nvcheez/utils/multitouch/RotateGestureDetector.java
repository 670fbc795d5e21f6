/*
 * Turns raw multi-touch events into rotation steps for a listener. When a second finger comes
 * down, it records the angle of the line from pointer 0 to pointer 1 and asks onRotateBegin
 * whether to track. Each move while tracking computes the turn since the stored angle and calls
 * onRotate. Lifting any finger, or a cancel, ends tracking with onRotateEnd. The stored angle only
 * advances when onRotate returns true, so a listener that declines lets the turn build up into the
 * next delta.
 */
package com.meicam.nvcheez.utils.multitouch;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detects a two-finger rotation: while two fingers are down it reports by how many degrees the
 * line between them turned since the last move.
 */
public class RotateGestureDetector {

    public interface OnRotateGestureListener {
        boolean onRotate(RotateGestureDetector detector);

        boolean onRotateBegin(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    /**
     * With these defaults, begin accepts the gesture but onRotate returns false, so the base angle
     * never moves and each delta is measured from where the gesture began.
     */
    public static class SimpleOnRotateGestureListener implements OnRotateGestureListener {
        @Override
        public boolean onRotate(RotateGestureDetector detector) {
            return false;
        }

        @Override
        public boolean onRotateBegin(RotateGestureDetector detector) {
            return true;
        }

        @Override
        public void onRotateEnd(RotateGestureDetector detector) {
        }
    }

    private final Context mContext;
    private final OnRotateGestureListener mListener;
    private boolean mInProgress;
    private double mLastAngle;
    private float mDelta;

    public RotateGestureDetector(Context context, OnRotateGestureListener listener) {
        mContext = context;
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only going from one to exactly two pointers starts a gesture; a third finger
                // landing does not restart or reset it.
                if (event.getPointerCount() == 2) {
                    mLastAngle = angle(event);
                    mDelta = 0;
                    mInProgress = mListener.onRotateBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mInProgress && event.getPointerCount() >= 2) {
                    double angle = angle(event);
                    // atan2 yields -180..180 degrees, so crossing that seam gives a jump: from a
                    // stored 170 to a new -170 the raw difference is 340, which the lines below
                    // wrap to -20.
                    double delta = Math.toDegrees(mLastAngle - angle);
                    // Keep the turn in -180..180 when the angle wraps around.
                    if (delta > 180) {
                        delta -= 360;
                    } else if (delta < -180) {
                        delta += 360;
                    }
                    mDelta = (float) delta;
                    if (mListener.onRotate(this)) {
                        mLastAngle = angle;
                    }
                }
                break;
            // Lifting any one finger ends the gesture even if two or more remain; tracking
            // restarts only when a later pointer-down leaves exactly two pointers.
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mInProgress) {
                    mInProgress = false;
                    mListener.onRotateEnd(this);
                }
                break;
            default:
                break;
        }
        // Every event is reported as consumed, whether or not a gesture is running.
        return true;
    }

    private static double angle(MotionEvent event) {
        // Works on pointer indices 0 and 1, not pointer ids, so it follows whichever pointers
        // currently hold those indices.
        return Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
    }

    public boolean isInProgress() {
        return mInProgress;
    }

    /**
     * Degrees turned since the last reported move, positive counter-clockwise on screen.
     */
    public float getRotationDegreesDelta() {
        return mDelta;
    }
}
