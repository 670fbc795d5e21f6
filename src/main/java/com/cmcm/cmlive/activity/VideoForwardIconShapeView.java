/*
 * Draws a thin ring centred in the view, its white stroke fading to transparent around the circle.
 * The public animator field is shared with PulseEndListener and FadeEndListener, which replace,
 * release and clear it as each animation stage ends.
 */
package com.cmcm.cmlive.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

public class VideoForwardIconShapeView extends View {
    private int radius = DimenUtils.dpToPx(26.5f);
    private int strokeWidth = DimenUtils.dpToPx(1.0f);
    public ObjectAnimator animator;
    private boolean running = true;
    /**
     * The sweep is centred at (radius, radius), which matches the ring's centre only when the view
     * is 2 × radius wide and tall.
     */
    private SweepGradient gradient = new SweepGradient(radius, radius, new int[]{Color.WHITE, 0xffffff, 0xffffff}, null);
    private Paint paint = new Paint();

    public VideoForwardIconShapeView(Context context) {
        this(context, null);
    }

    public VideoForwardIconShapeView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoForwardIconShapeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // SweepGradient starts at the 3 o'clock angle, so turning the canvas by -90° about the
        // centre moves the opaque start of the fade to 12 o'clock.
        canvas.rotate(-90, getWidth() / 2, getHeight() / 2);
        paint.setColor(Color.WHITE);
        paint.setShader(gradient);
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
    }
}
