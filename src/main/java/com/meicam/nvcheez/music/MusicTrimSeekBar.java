/*
 * Draws a track, the selected span between two round thumbs, and a tick at the play position, and
 * lets the user drag the nearer thumb. Values map to pixels through xOf and back through valueOf;
 * both work inside the padding, inset by the thumb radius, so a thumb at min or max is fully
 * visible. setValue and user drags both report through notifyChange, flagged by isFromUser.
 */
package com.meicam.nvcheez.music;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that pick a range (the trim in and out of a music) between min and max;
 * the thumbs stay at least the reserve value apart.
 */
public class MusicTrimSeekBar extends View {

    public interface OnRangeChangedListener {
        void onRangeChanged(MusicTrimSeekBar rangeSeekBar, float leftValue, float rightValue, boolean isFromUser);
    }

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mMin;
    /**
     * Until setRange and setValue are called, the range is 0..1 with all of it selected.
     */
    private float mMax = 1f;
    private float mLeft;
    private float mRight = 1f;
    private float mReserve;
    /** Where the music plays now, shown as a mark between the thumbs; below min: none. */
    private float mProgress = -1;
    private float mThumbRadius;
    /** 0 none, 1 left thumb, 2 right thumb. */
    private int mDragging;
    private OnRangeChangedListener mListener;

    public MusicTrimSeekBar(Context context) {
        this(context, null);
    }

    public MusicTrimSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // The radius (8 dp) also sets the track's inset and the half-height of the progress tick.
        mThumbRadius = 8 * density;
        mTrackPaint.setColor(Color.GRAY);
        mTrackPaint.setStrokeWidth(2 * density);
        mRangePaint.setColor(Color.WHITE);
        mRangePaint.setStrokeWidth(2 * density);
        mThumbPaint.setColor(Color.WHITE);
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        mListener = listener;
    }

    public void setRange(float min, float max) {
        mMin = min;
        mMax = max;
        invalidate();
    }

    public void setValue(float left, float right) {
        // Each end is only clamped to min..max; the reserve gap is applied only while dragging.
        mLeft = clamp(left);
        mRight = clamp(right);
        invalidate();
        notifyChange(false);
    }

    /**
     * The playing position (same unit as the range).
     */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setReserveValue(float reserve) {
        // Takes effect on the next drag; the thumbs are not moved now.
        mReserve = reserve;
    }

    private float clamp(float v) {
        return Math.max(mMin, Math.min(mMax, v));
    }

    private float xOf(float value) {
        // Example: width 216 px, no padding and radius 8 give a 200 px track; with range 0..100,
        // value 25 maps to 8 + 0.25 * 200 = 58.
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        // An empty or inverted range puts every value at the left end instead of dividing by zero.
        float ratio = mMax > mMin ? (value - mMin) / (mMax - mMin) : 0;
        return getPaddingLeft() + mThumbRadius + ratio * width;
    }

    private float valueOf(float x) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * mThumbRadius;
        float ratio = width > 0 ? (x - getPaddingLeft() - mThumbRadius) / width : 0;
        // This inverts xOf and clamps the result, so a finger past either end gives min or max; on
        // the bar above, x 58 gives 25.
        return clamp(mMin + ratio * (mMax - mMin));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cy = getHeight() / 2f;
        canvas.drawLine(xOf(mMin), cy, xOf(mMax), cy, mTrackPaint);
        canvas.drawLine(xOf(mLeft), cy, xOf(mRight), cy, mRangePaint);
        if (mProgress >= mMin) {
            float px = xOf(clamp(mProgress));
            canvas.drawLine(px, cy - mThumbRadius, px, cy + mThumbRadius, mTrackPaint);
        }
        canvas.drawCircle(xOf(mLeft), cy, mThumbRadius, mThumbPaint);
        canvas.drawCircle(xOf(mRight), cy, mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken, a tie going to the left one, so when the thumbs
                // overlap the left one moves.
                mDragging = Math.abs(x - xOf(mLeft)) <= Math.abs(x - xOf(mRight)) ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                float v = valueOf(x);
                if (mDragging == 1) {
                    // The left thumb stops reserve below the right one: with right 60, reserve 10
                    // and the finger at 55, left becomes 50; it then stays at or above min.
                    mLeft = Math.min(v, mRight - mReserve);
                    mLeft = Math.max(mMin, mLeft);
                } else if (mDragging == 2) {
                    mRight = Math.max(v, mLeft + mReserve);
                    mRight = Math.min(mMax, mRight);
                }
                invalidate();
                notifyChange(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = 0;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void notifyChange(boolean fromUser) {
        if (mListener != null) {
            mListener.onRangeChanged(this, mLeft, mRight, fromUser);
        }
    }
}
