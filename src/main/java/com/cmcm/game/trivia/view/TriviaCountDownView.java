/*
 * Draws a rounded stroked arc that starts at the top of the view and grows clockwise to a full
 * circle. setSecond starts a linear animator from 0 to 360 degrees over that many seconds; each
 * update stores the angle and requests a redraw, and onDraw paints the arc with the current
 * colour.
 */
package com.cmcm.game.trivia.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.cmcm.shorts.utils.DimenUtils;

public class TriviaCountDownView extends View {
    private Paint paint = new Paint();
    /**
     * Length of one full sweep in seconds; the default of 6 is only used if nothing passes another
     * value to setSecond.
     */
    private long second = 6;
    /**
     * 270 degrees on an Android canvas points straight up, so the ring starts at twelve o'clock.
     */
    private float startAngle = 270.f;
    private int strokeWidth = DimenUtils.dpToPx(4);
    private ValueAnimator sweepAnimator;
    public TriviaCountDownView(Context context) {
        super(context);
    }

    public TriviaCountDownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TriviaCountDownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    float sweepAngle = 0.f;
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // inset by half the stroke so the arc stays inside the view
        RectF rectF = new RectF(strokeWidth / 2, strokeWidth / 2, canvas.getWidth() - strokeWidth / 2, canvas.getHeight() - strokeWidth / 2);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawArc(rectF, startAngle, sweepAngle, false, paint);
    }

    /**
     * Cancels any running sweep and starts a new one from 0. For example, 10 seconds gives a 10000
     * ms run, about 36 degrees per second.
     */
    public void setSecond(long second) {
        this.second = second;
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
        }
        sweepAnimator = ObjectAnimator.ofFloat(0.f, 360.f);
        sweepAnimator.setDuration(this.second * 1000);
        sweepAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float angle = (float) animation.getAnimatedValue();
                sweepAngle = angle;
                // postInvalidate asks for a redraw and can be called from any thread.
                postInvalidate();
            }
        });
        sweepAnimator.setInterpolator(new LinearInterpolator());
        sweepAnimator.start();
        postInvalidate();
    }

    /**
     * The new colour is not drawn until the next redraw, which the running sweep asks for on each
     * update.
     */
    public void setPaintColor(int color) {
        paint.setColor(color);
    }
}
