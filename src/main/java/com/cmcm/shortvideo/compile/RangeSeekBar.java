/*
 * Keeps the two thumbs as fractions from 0 to 1 and converts them to pixels for drawing and
 * hit-testing, and to values from 0 to 10000 for the listener. A touch down picks the nearer
 * thumb, and moves drag it within the bounds and the minimum gap. Up or cancel applies the last
 * position and reports it. setSelectedMinValue and setSelectedMaxValue set positions from code
 * without any touch.
 */
package com.cmcm.shortvideo.compile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Two thumbs over the frame strip that pick the kept window of a section. Values run from 0 to
 * 10000 (fractions of the section); the thumbs stay at least min_cut_time apart. The listener gets
 * the values with the touch action: 0 down, 1 up, 2 move (while dragging, when asked for).
 */
public class RangeSeekBar extends View {

    public enum Thumb {
        MIN, MAX
    }

    public interface OnRangeSeekBarChangeListener {
        void onRangeSeekBarValuesChanged(long minValue, long maxValue, int action, Thumb pressedThumb);
    }

    private static final long ABSOLUTE_MIN = 0;
    private static final long ABSOLUTE_MAX = 10000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Thumb width in pixels, 12 dp; the value track starts and ends half a thumb in from each
     * edge.
     */
    private final float thumbWidth;
    public double normalizedMinValue = 0d;
    public double normalizedMaxValue = 1d;
    /**
     * Minimum gap between the thumbs, in the same 0..10000 units as the values; it is zero until
     * set, so the thumbs may then meet.
     */
    private long minCutTime;
    private boolean notifyWhileDragging;
    private Thumb pressedThumb;
    private OnRangeSeekBarChangeListener listener;

    public RangeSeekBar(Context context) {
        super(context);
        thumbWidth = 12 * getResources().getDisplayMetrics().density;
    }

    public void setMin_cut_time(long minCutTime) {
        this.minCutTime = minCutTime;
    }

    public void setNotifyWhileDragging(boolean notify) {
        notifyWhileDragging = notify;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setSelectedMinValue(long value) {
        // Clamped only against 0 and the max thumb; the min_cut_time gap applies only while
        // dragging.
        normalizedMinValue = Math.max(0d, Math.min(valueToNormalized(value), normalizedMaxValue));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        normalizedMaxValue = Math.min(1d, Math.max(valueToNormalized(value), normalizedMinValue));
        invalidate();
    }

    private long getSelectedMinValue() {
        return normalizedToValue(normalizedMinValue);
    }

    private long getSelectedMaxValue() {
        return normalizedToValue(normalizedMaxValue);
    }

    private static double valueToNormalized(long value) {
        return (double) (value - ABSOLUTE_MIN) / (ABSOLUTE_MAX - ABSOLUTE_MIN);
    }

    private static long normalizedToValue(double normalized) {
        // Truncates: 0.12345 gives 1234, not 1235.
        return (long) (ABSOLUTE_MIN + normalized * (ABSOLUTE_MAX - ABSOLUTE_MIN));
    }

    private float normalizedToScreen(double normalized) {
        // Example at density 2 on a 1000 px view: thumbWidth is 24, so 0.5 maps to 12 + 0.5 * 976
        // = 500 px.
        return (float) (thumbWidth / 2 + normalized * (getWidth() - thumbWidth));
    }

    private double screenToNormalized(float x) {
        float width = getWidth() - thumbWidth;
        // Before layout, or when the view is narrower than a thumb, every touch maps to 0 instead
        // of dividing by zero or by a negative width.
        if (width <= 0) {
            return 0d;
        }
        return Math.min(1d, Math.max(0d, (x - thumbWidth / 2) / width));
    }

    private Thumb thumbAt(float x) {
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        // A thumb is hit within two thumb widths of its centre; when both are in reach the nearer
        // one wins, and a tie goes to MIN.
        if (Math.abs(x - minX) <= thumbWidth * 2 && Math.abs(x - minX) <= Math.abs(x - maxX)) {
            return Thumb.MIN;
        }
        if (Math.abs(x - maxX) <= thumbWidth * 2) {
            return Thumb.MAX;
        }
        return null;
    }

    private void trackTouch(float x) {
        // Example: minCutTime 1000 gives a gap of 0.1, so with max at 0.6 the min thumb cannot
        // pass 0.5.
        double gapNormalized = valueToNormalized(ABSOLUTE_MIN + minCutTime);
        double value = screenToNormalized(x);
        if (pressedThumb == Thumb.MIN) {
            normalizedMinValue = Math.max(0d, Math.min(value, normalizedMaxValue - gapNormalized));
        } else if (pressedThumb == Thumb.MAX) {
            normalizedMaxValue = Math.min(1d, Math.max(value, normalizedMinValue + gapNormalized));
        }
        invalidate();
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(getSelectedMinValue(), getSelectedMaxValue(), action, pressedThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = thumbAt(event.getX());
                if (pressedThumb == null) {
                    // A touch away from both thumbs is left to the default View handling and moves
                    // neither thumb.
                    return super.onTouchEvent(event);
                }
                setPressed(true);
                // Keeps a scrolling parent from taking over the drag once a thumb is held.
                getParent().requestDisallowInterceptTouchEvent(true);
                notifyListener(MotionEvent.ACTION_DOWN);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                    if (notifyWhileDragging) {
                        notifyListener(MotionEvent.ACTION_MOVE);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb != null) {
                    trackTouch(event.getX());
                    setPressed(false);
                    // Up and cancel report MOVE first and then UP, so a listener that only reacts
                    // to moves still sees the final values even with notifyWhileDragging off.
                    notifyListener(MotionEvent.ACTION_MOVE);
                    notifyListener(MotionEvent.ACTION_UP);
                    // Cleared only after notifying, so the UP callback still names the thumb that
                    // was released.
                    pressedThumb = null;
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float minX = normalizedToScreen(normalizedMinValue);
        float maxX = normalizedToScreen(normalizedMaxValue);
        int height = getHeight();
        // The cut-away parts are dimmed.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#99000000"));
        // Each dimmed area stops at the outer edge of its thumb.
        canvas.drawRect(0, 0, minX - thumbWidth / 2, height, paint);
        canvas.drawRect(maxX + thumbWidth / 2, 0, getWidth(), height, paint);
        // The kept window is framed, with a thumb at each end.
        paint.setColor(Color.parseColor("#FFFFD500"));
        float border = thumbWidth / 4;
        canvas.drawRect(minX, 0, maxX, border, paint);
        canvas.drawRect(minX, height - border, maxX, height, paint);
        canvas.drawRect(minX - thumbWidth / 2, 0, minX + thumbWidth / 2, height, paint);
        canvas.drawRect(maxX - thumbWidth / 2, 0, maxX + thumbWidth / 2, height, paint);
    }
}
