/*
 * A timeline-editor span view with a white handle at each end, each 15dp wide. Dragging a handle
 * resizes the view by editing its own RelativeLayout margins and width inside a parent
 * m_totalWidth pixels wide. After each drag step, the in and out points are recomputed from the
 * new left margin and width using the pixels-per-microsecond scale, and the listener receives the
 * left margin and the width. Callers must set the total width and scale before dragging, and the
 * view must already carry RelativeLayout params with a fixed pixel width.
 */
package com.meicam.nvcheez.utils.timelineeditor;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * A span on the timeline editor between an in and an out point (µs), with a handle at each end;
 * dragging a handle moves that end, and the margins left and right of the span are reported.
 */
public class NvsTimelineTimeSpan extends RelativeLayout {

    public interface OnMarginChangeListener {
        void onChange(int leftMargin, int rightMargin);
    }

    private static final int HANDLE_WIDTH_DP = 15;

    private long m_inPoint;
    private long m_outPoint;
    private double m_pixelPerMicrosecond;
    private int m_totalWidth;
    private final int m_handleWidth;
    private OnMarginChangeListener m_marginChangeListener;
    private View m_cursorView;
    private float m_lastRawX;

    public NvsTimelineTimeSpan(Context context) {
        super(context);
        // Converts dp to pixels, rounded: at density 3, 15*3+0.5 = 45.5, which truncates to 45.
        m_handleWidth = (int) (HANDLE_WIDTH_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        View leftHandle = new View(context);
        leftHandle.setBackgroundColor(Color.WHITE);
        // The handles fill the full height and are pinned to the left and right edges, so they
        // follow the view's edges as its width changes.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(m_handleWidth, LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(leftHandle, lp);
        View rightHandle = new View(context);
        rightHandle.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(m_handleWidth, LayoutParams.MATCH_PARENT);
        rp.addRule(ALIGN_PARENT_RIGHT);
        addView(rightHandle, rp);
        leftHandle.setOnTouchListener(new HandleTouch(true));
        rightHandle.setOnTouchListener(new HandleTouch(false));
    }

    public void setInPoint(long inPoint) {
        m_inPoint = inPoint;
    }

    public long getInPoint() {
        return m_inPoint;
    }

    public void setOutPoint(long outPoint) {
        m_outPoint = outPoint;
    }

    public long getOutPoint() {
        return m_outPoint;
    }

    public void setPixelPerMicrosecond(double pixelPerMicrosecond) {
        m_pixelPerMicrosecond = pixelPerMicrosecond;
    }

    public int getHandleWidth() {
        return m_handleWidth;
    }

    public void setTotalWidth(int totalWidth) {
        m_totalWidth = totalWidth;
    }

    public void setMarginChangeListener(OnMarginChangeListener listener) {
        m_marginChangeListener = listener;
    }

    /**
     * Marks the part of the span between the handles.
     */
    public void addSpanCursor(int start, int length, boolean trim) {
        if (m_cursorView == null) {
            m_cursorView = new View(getContext());
            m_cursorView.setBackgroundColor(0x40FFFFFF);
            RelativeLayout.LayoutParams cp = new RelativeLayout.LayoutParams(length, LayoutParams.MATCH_PARENT);
            cp.setMargins(m_handleWidth, 0, m_handleWidth, 0);
            addView(m_cursorView, cp);
        }
    }

    private class HandleTouch implements OnTouchListener {
        private final boolean mLeft;

        HandleTouch(boolean left) {
            mLeft = left;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen x is used because the handle moves with each relayout, so a
                    // view-relative x would shift under the finger.
                    m_lastRawX = event.getRawX();
                    // Keeps a scrolling parent from taking over the drag while a handle is held.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Takes the increment since the previous move and then resets the baseline, so
                    // each step applies only its own distance; casting to int drops the fractional
                    // pixels of each step.
                    int dx = (int) (event.getRawX() - m_lastRawX);
                    m_lastRawX = event.getRawX();
                    moveHandle(mLeft, dx);
                    return true;
                default:
                    // Up, cancel and any other action hand touch interception back to the parent.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return true;
            }
        }
    }

    /**
     * Moves one edge by dx pixels with clamping, writes the params back, then derives the time
     * points and notifies the listener.
     */
    private void moveHandle(boolean left, int dx) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        int minWidth = m_handleWidth * 2;
        int leftMargin = params.leftMargin;
        int width = params.width;
        if (left) {
            // Keeps the left edge within 0 and (right edge - two handles). Example: leftMargin
            // 100, width 200, handle 45 gives a minimum width of 90; dx 150 clamps to 210, leaving
            // width 90, and dx -150 clamps to 0, leaving width 300.
            int newLeft = Math.max(0, Math.min(leftMargin + dx, leftMargin + width - minWidth));
            width -= newLeft - leftMargin;
            leftMargin = newLeft;
        } else {
            // Keeps the right edge between two handle widths past the left edge and the parent's
            // total width.
            width = Math.max(minWidth, Math.min(width + dx, m_totalWidth - leftMargin));
        }
        params.width = width;
        params.leftMargin = leftMargin;
        // The right margin is derived so that left margin + width + right margin always equals
        // m_totalWidth.
        params.rightMargin = m_totalWidth - leftMargin - width;
        setLayoutParams(params);
        // When the scale is not yet set (0 or less), the time points are left unchanged, which
        // avoids dividing by zero.
        if (m_pixelPerMicrosecond > 0) {
            // Both points are rounded to the nearest microsecond. The out point uses the inner
            // width without the two handles. Example: 0.001 px/µs, leftMargin 100, width 290,
            // handles 45 gives in = 100000 and out = (100+290-90)/0.001 = 300000.
            m_inPoint = (long) Math.floor(leftMargin / m_pixelPerMicrosecond + 0.5);
            m_outPoint = (long) Math.floor((leftMargin + width - minWidth) / m_pixelPerMicrosecond + 0.5);
        }
        if (m_marginChangeListener != null) {
            m_marginChangeListener.onChange(leftMargin, width);
        }
    }
}
