/*
 * Both paints get the same stroke width in the constructor. The two setters only store a value and
 * call invalidate, so the change shows on the next onDraw, which works out the ring's bounds again
 * each time.
 */
package com.cmcm.homepage.view.card;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The upload progress ring on a short-video card: a faint full circle with an arc over it for
 * progress 0..100, drawn centred with the diameter set by setCircleWidth.
 */
public class CircularProgress extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int circleWidth;
    private int progress;

    public CircularProgress(Context context) {
        this(context, null);
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The 3dp stroke is scaled by screen density, so a density of 2 gives 6px.
        float stroke = 3 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(Color.argb(0x66, 0xFF, 0xFF, 0xFF));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.WHITE);
    }

    public void setCircleWidth(int width) {
        circleWidth = width;
        invalidate();
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped: -5 becomes 0 and 150 becomes 100.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If circleWidth is zero or negative, the ring fits the smaller side of the view.
        float size = circleWidth > 0 ? circleWidth : Math.min(getWidth(), getHeight());
        // The oval is inset by half the stroke so the stroke stays inside size. With size 100 and
        // stroke 6, half is 47 and the outer edge sits at radius 50.
        float half = (size - trackPaint.getStrokeWidth()) / 2;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - half, cy - half, cx + half, cy + half);
        canvas.drawOval(oval, trackPaint);
        // The arc starts at the top (-90°) and runs clockwise, so progress 25 sweeps 90°.
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }
}
