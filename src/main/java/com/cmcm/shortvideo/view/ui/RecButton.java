/*
 * Draws a round record button over its image: a stroked ring plus a filled disc, in one of three
 * states. State 0 is idle, state 1 is recording with a pulsing disc, and state 2 is a countdown
 * with a centred bitmap. setStatus cancels any running animation, then animates into state 0 or 1
 * over 150 ms and commits the status and resizes only in the end callback, while state 2 takes
 * effect at once. computeSizes sets base radii from the status, the animators scale the working
 * radii from those bases, and onDraw reads the radii and status on every frame.
 */
package com.cmcm.shortvideo.view.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class RecButton extends ImageView {
    public RecButton(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public RecButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public RecButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private Context context;
    private Paint paint;
    private float outerRadius, innerRadius;
    private float baseOuterRadius, baseInnerRadius;
    private ValueAnimator statusAnimator, pulseAnimator;
    /**
     * The status is assigned only inside setStatus and its animation callbacks.
     */
    private int status = 0;  // 1: pulsing, 2: countdown
    // for countdown
    private Bitmap countdownBitmap;
    private Matrix bitmapMatrix;

    /**
     * Restores full alpha and recomputes the radii from the status. The end callbacks call it to
     * undo the alpha and radius changes made while animating.
     */
    private void init() {
        setScaleType(ScaleType.CENTER_INSIDE);
        setAlpha(1.0f);
        computeSizes();
    }

    /**
     * outerRadius is the disc and the ring's inner edge, and innerRadius is the ring's outer edge.
     * The ring width is their difference: 10 dp in states 0 and 1, and 3 dp in state 2.
     */
    private void computeSizes() {
        if (status == 1) {
            outerRadius = DimenUtils.dpToPx(45.0f);
            innerRadius = DimenUtils.dpToPx(55.0f);
        } else if (status == 0) {
            outerRadius = DimenUtils.dpToPx(35.0f);
            innerRadius = DimenUtils.dpToPx(45.0f);
        } else if (status == 2) {
            outerRadius = DimenUtils.dpToPx(42.0f);
            innerRadius = DimenUtils.dpToPx(45.0f);
        }
        // The animators scale from these stored bases rather than from the last frame, so scaling
        // never compounds.
        baseOuterRadius = outerRadius;
        baseInnerRadius = innerRadius;
    }

    public void setStatus(final int newStatus) {
        // Cancelling first keeps two animators from writing the radii at the same time. Cancelling
        // a status animator runs its onAnimationCancel, which makes the view clickable again.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (statusAnimator != null) {
            statusAnimator.cancel();
            statusAnimator = null;
        }

        if (newStatus == 1) {
            // Grows the disc to 1.5 times its current base radius while fading it: alpha is 0.5 at
            // 1.0 and about 0.33 at 1.5.
            statusAnimator = ValueAnimator.ofFloat(1.0f, 1.5f);
            statusAnimator.setRepeatCount(0);
            statusAnimator.setDuration(150);
            statusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (Float) animation.getAnimatedValue();
                    outerRadius = baseOuterRadius * progress;
                    setAlpha(1.0f / (progress * 2f));
                    invalidate();
                }
            });
            statusAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Clicks are ignored while the transition runs.
                    setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setClickable(true);
                    // The status changes only after the animation, so until then onDraw keeps the
                    // old state's colours. init then swaps in the larger state-1 radii at full
                    // alpha.
                    status = newStatus;
                    init();

                    // running pulse
                    pulseAnimator = ValueAnimator.ofFloat(0.9f, 1.05f);
                    pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
                    pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
                    pulseAnimator.setDuration(500);
                    pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            // This guard stops pulse frames from moving the disc once the status
                            // is no longer 1.
                            if (status == 1) {
                                float progress = (Float) animation.getAnimatedValue();
                                outerRadius = baseOuterRadius * progress;
                                invalidate();
                            }
                        }
                    });
                    pulseAnimator.start();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            statusAnimator.start();
        } else if (newStatus == 0) {
            // Shrinks both radii and alpha to zero. The bases still hold the previous state's
            // radii, for example 45 and 55 dp when leaving state 1, until init restores the
            // state-0 sizes at the end.
            statusAnimator = ValueAnimator.ofFloat(1f, 0f);
            statusAnimator.setRepeatCount(0);
            statusAnimator.setDuration(150);
            statusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float progress = (Float) animation.getAnimatedValue();
                    outerRadius = baseOuterRadius * progress;
                    innerRadius = baseInnerRadius * progress;
                    setAlpha(progress);
                    invalidate();
                }
            });
            statusAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    setClickable(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setClickable(true);
                    status = newStatus;
                    init();
                    invalidate();
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setClickable(true);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            statusAnimator.start();
        } else if (newStatus == 2) {
            // The countdown state is not animated: the bitmap is prepared, and the status and
            // sizes change at once.
            prepareCountdownBitmap();
            status = newStatus;
            init();
            invalidate();
        }
    }

    /**
     * Decodes the bitmap and builds its centring translation once, caching both for later calls. A
     * 100 px view with a 60 px bitmap gives an offset of 20 px.
     */
    private void prepareCountdownBitmap() {
        if (countdownBitmap == null)
            countdownBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.live_countdown);
        if (bitmapMatrix == null) {
            int width = getWidth();
            int height = getHeight();
            int bitmapW = countdownBitmap.getWidth();
            int bitmapH = countdownBitmap.getHeight();
            int left = (width - bitmapW) / 2;
            int top = (height - bitmapH) / 2;
            bitmapMatrix = new Matrix();
            bitmapMatrix.setTranslate(left, top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (paint == null)
            paint = new Paint();
        // draw outer circle
        if (status == 0)
            paint.setColor(Color.parseColor("#66FFFFFF"));
        else if (status == 1)
            paint.setColor(Color.parseColor("#66FFFFFF"));
        else if (status == 2)
            paint.setColor(Color.parseColor("#66FFFFFF"));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // A stroke is centred on its path, so drawing at outerRadius plus half the width fills
        // exactly the band from outerRadius to innerRadius. For example, 35 and 45 dp give a 10 dp
        // stroke drawn at 40 dp.
        float width = innerRadius - outerRadius;
        float centerX = getWidth() / 2;
        // Both centre coordinates use half of the view's width.
        float centerY = centerX;
        float radius = outerRadius + width / 2f;
        paint.setStrokeWidth(width);
        canvas.drawCircle(centerX, centerY, radius, paint);

        // reset clears the stroke style and width, so the next circle is drawn filled.
        paint.reset();
        // draw inner
        if (status == 0)
            paint.setColor(Color.parseColor("#FFFFFFFF"));
        else if (status == 1)
            paint.setColor(Color.parseColor("#29FFFFFF"));
        else if (status == 2)
            paint.setColor(getResources().getColor(R.color.standard_yellow));

        paint.setAntiAlias(true);
        canvas.drawCircle(centerX, centerY, outerRadius, paint);

        if (status == 2) {
            // Does nothing once the bitmap and matrix are cached. The bitmap is drawn on top of
            // the yellow disc.
            prepareCountdownBitmap();
            canvas.drawBitmap(countdownBitmap, bitmapMatrix, null);
        }
    }
}
