/*
 * Animates three rounded vertical bars by moving each bar's top edge between the view's top and a
 * point barHeight above the bottom. A Handler loop drives the motion. Each message moves every
 * bar's top 2 px in its current direction and reverses the direction at the limits, then requests
 * a redraw and posts the next message 60 ms later. A size change, attaching, or becoming visible
 * starts the loop; detaching or hiding removes pending messages.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

public class LivingView extends View {
    private RectF leftBar = new RectF();
    private RectF centerBar = new RectF();
    private RectF rightBar = new RectF();

    /**
     * The array holds the same RectF objects as the named fields, so updating bars[i] moves those
     * bars.
     */
    private RectF[] bars = {leftBar, centerBar, rightBar};

    private float centerX;

    private float barWidth;

    private float barHeight;

    private float bottomY;

    private Paint paint;

    private int width;
    private int height;

    /**
     * Direction 1 moves a bar's top up (the value decreases) and 2 moves it down. These values are
     * copied into barDirections, and only that array is changed afterwards.
     */
    private int leftBarDirection = 1;
    private int centerBarDirection = 2;
    private int rightBarDirection = 2;

    private int[] barDirections = {
            leftBarDirection,
            centerBarDirection,
            rightBarDirection
    };

    public LivingView(Context context) {
        super(context);
        initPaint();
    }

    public LivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public LivingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#FF00FEFF"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        centerX = width * 1f / 2;
        // Example: a 100x200 view gives barWidth 20.5, barHeight 20.5 and centerX 50. The left bar
        // starts 20.5 tall, the center bar at half height and the right bar at full height.
        barWidth = width * 1f / 5 + 0.5f;
        barHeight = height * 1f / 10 + 0.5f;
        bottomY = height;

        leftBar.set(0, bottomY - barHeight, barWidth, bottomY);
        centerBar.set(centerX - barWidth / 2, bottomY / 2, centerX + barWidth / 2, bottomY);
        rightBar.set(width - barWidth, 0, width, bottomY);

        // The loop starts once the size is known, and the hasMessages check keeps a second loop
        // from starting in parallel.
        if (handler != null && !handler.hasMessages(768)) {
            handler.sendEmptyMessage(768);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < bars.length; i++) {
            // The corner radius is a fixed 15 px whatever the bar size.
            canvas.drawRoundRect(bars[i], 15, 15,paint);
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            for (int i = 0; i < bars.length; i++) {
                // Bounce rule: a top at or above 0 turns the bar downward, and a top at or below
                // bottomY - barHeight turns it upward. Example: at height 200 the limit is 179.5,
                // so the right bar, starting at 0 and moving down, takes 90 ticks (about 5.4 s) to
                // reach 180 and reverse.
                if (bars[i].top <= 0 && barDirections[i] != 2) {
                    barDirections[i] = 2;
                } else if (bars[i].top >= (bottomY - barHeight) && barDirections[i] != 1) {
                    barDirections[i] = 1;
                }
                RectF rect = bars[i];
                // Only the top edge moves; left, right and bottom stay as set in onSizeChanged.
                bars[i].set(rect.left, barDirections[i] == 1 ? rect.top - 2 : rect.top + 2, rect.right, rect.bottom);
            }
            postInvalidate();
            if (handler != null) {
                // Rescheduling itself keeps the loop going until messages with code 768 are
                // removed.
                handler.sendEmptyMessageDelayed(768, 60);
            }
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (handler != null) {
            // Pending messages are removed first so that exactly one loop runs after the change;
            // when the view is not visible the loop stays stopped.
            handler.removeMessages(768);
            if (visibility == View.VISIBLE && !handler.hasMessages(768)) {
                handler.sendEmptyMessage(768);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (handler != null) {
            handler.removeMessages(768);
            // On reattach the loop restarts only if the view itself is VISIBLE.
            if (getVisibility() == View.VISIBLE && !handler.hasMessages(768)) {
                handler.sendEmptyMessage(768);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (handler != null) {
            // Removing pending messages stops the loop, so no further ticks run while detached.
            handler.removeMessages(768);
        }
    }
}
