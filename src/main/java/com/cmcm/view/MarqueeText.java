/*
 * Scrolls a TextView's content sideways by scrolling the view itself. The view is its own
 * Runnable: each tick moves it 2 dp and reposts after 100 ms while paused is false. The text width
 * is measured on the first draw after each setText, and when the scroll passes it the text wraps
 * in from the right edge.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cmcm.shorts.utils.DimenUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class MarqueeText extends TextView implements Runnable {
    public int textWidth;
    public int scrollOffset = 0;
    /**
     * While this is true, run moves one step and does not repost. stop resets the counters only
     * when it is the call that sets this flag to true.
     */
    public AtomicBoolean paused = new AtomicBoolean(true);
    private boolean widthMeasured = false;
    public int loopCount = -1; // disabled when -1
    /**
     * run stops when this exceeds textWidth.
     */
    public int scrollLimit = -1; // disabled when -1
    public int loopsDone = 0;
    private int scrollStep = DimenUtils.dpToPx(2.0f);

    public MarqueeText(Context context) {
        super(context);
    }

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Measured at draw time, after setText has cleared the flag.
        if (!widthMeasured) {
            getTextWidth();
            widthMeasured = true;
        }
    }

    public void getTextWidth() {
        textWidth = (int) getPaint().measureText(getText().toString());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        widthMeasured = false;
    }

    @Override
    public void run() {
        // The step is applied before the pause check, so a paused tick still moves one step.
        scrollOffset += scrollStep;
        scrollTo(scrollOffset, 0);
        if (paused.get()) {
            return;
        }
        // Wraps to minus the view width. For example, a 300 px view restarts at -300 and scrolls
        // the text in from the right.
        if (getScrollX() >= textWidth) {
            scrollTo(-getWidth(), 0);
            scrollOffset = -getWidth();
            if (loopCount > 0) {
                loopsDone++;
                if (loopsDone >= loopCount) {
                    stop();
                }
            }
        }
        if (scrollLimit > textWidth) {
            stop();
        }
        postDelayed(this, 100);
    }

    public final void stop() {
        if (paused.compareAndSet(false, true)) {
            scrollOffset = 0;
            loopsDone = 0;
        }
    }

}
