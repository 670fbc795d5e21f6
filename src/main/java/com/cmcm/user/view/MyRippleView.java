/*
 * Builds a pulsing ripple effect from several centered circle child views that grow and fade in a
 * staggered, endless loop. init reads size, color, count, timing and style from the
 * RippleBackground styleable. It adds one RippleView child per ripple and gives each child three
 * infinite animators: X scale, Y scale and alpha. All of them go into one shared AnimatorSet. The
 * children read the outer paint and strokeWidth when drawing. The single-argument constructor
 * skips init, so no ripples or animators exist in that case.
 */
package com.cmcm.user.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.skyfishjy.library.R;

import java.util.ArrayList;

public class MyRippleView extends RelativeLayout {

    public AnimatorSet animatorSet;
    // 动画是否正在进行
    public boolean running = false;
    public ArrayList<RippleView> ripples = new ArrayList<RippleView>();
    private ArrayList<Animator> animators;
    private Paint paint;
    private float radius;
    private int rippleCount;
    private int duration;
    private int color;
    private int delay;
    private float strokeWidth;
    private float scale;
    private int style;
    private RelativeLayout.LayoutParams layoutParams;

    public MyRippleView(Context context) {
        super(context);
    }

    public MyRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MyRippleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // In the layout editor preview, init returns before attributes are read and before
        // children or animators are created.
        if (isInEditMode()) return;
        if (null == attrs) {
            throw new IllegalArgumentException("Attributes " + "should be provided to this view,");
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RippleBackground);
        // Attributes are read by styleable index. Index 0 is the color, 5 the stroke width, 2 the
        // radius, 1 the duration, 3 the count, 4 the scale and 6 the style. Values missing from
        // the XML fall back to the app resources or to the literals shown.
        color = typedArray.getColor(0, getResources()
                .getColor(com.cmcm.shorts.R.color.rippelColor));
        strokeWidth = typedArray.getDimension(5,
                getResources().getDimension(com.cmcm.shorts.R.dimen.rippleStrokeWidth));
        radius = typedArray.getDimension(2, getResources()
                .getDimension(com.cmcm.shorts.R.dimen.rippleRadius));
        duration = typedArray.getInt(1, 3000);
        rippleCount = typedArray.getInt(3, 6);
        scale = typedArray.getFloat(4, 6f);
        style = typedArray.getInt(6, 0);
        typedArray.recycle();

        // The delay staggers the ripples evenly across one cycle. For example, 3000 ms with 6
        // ripples gives 500 ms, so ripple i starts after i*500 ms (0 through 2500). rippleCount
        // must be non-zero, because integer division by zero throws ArithmeticException.
        delay = duration / rippleCount;

        paint = new Paint();
        paint.setAntiAlias(true);
        // In fill style (0) the stroke width is zeroed. This keeps the child size at exactly twice
        // the radius and lets each circle reach its full radius.
        if (style == 0) {
            strokeWidth = 0;
            paint.setStyle(Paint.Style.FILL);
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
        }
        paint.setColor(color);

        // Every ripple shares one square, centered layout of side 2*(radius+strokeWidth); for
        // example, radius 64 with stroke 2 gives 132 px.
        layoutParams = new LayoutParams((int) (2 * (radius + strokeWidth)), (int) (2 * (radius +
                strokeWidth)));
        layoutParams.addRule(CENTER_IN_PARENT, TRUE);

        animatorSet = new AnimatorSet();
        // The duration and interpolator set on the AnimatorSet apply to every child animator it
        // plays.
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animators = new ArrayList<Animator>();

        for (int i = 0; i < rippleCount; i++) {
            RippleView rippleView = new RippleView(getContext());
            addView(rippleView, layoutParams);
            ripples.add(rippleView);

            // Scale runs from 1 up to the scale factor while alpha falls from 1 to 0. Each
            // restarts from the beginning every cycle, so each ring grows and fades out, then
            // repeats.
            final ObjectAnimator scaleXAnimator =
                    ObjectAnimator.ofFloat(rippleView, "ScaleX", 1.0f, scale);
            scaleXAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleXAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleXAnimator.setStartDelay(i * delay);
            animators.add(scaleXAnimator);

            final ObjectAnimator scaleYAnimator =
                    ObjectAnimator.ofFloat(rippleView, "ScaleY", 1.0f, scale);
            scaleYAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            scaleYAnimator.setRepeatMode(ObjectAnimator.RESTART);
            scaleYAnimator.setStartDelay(i * delay);
            animators.add(scaleYAnimator);

            final ObjectAnimator alphaAnimator =
                    ObjectAnimator.ofFloat(rippleView, "Alpha", 1.0f, 0f);
            alphaAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            alphaAnimator.setRepeatMode(ObjectAnimator.RESTART);
            alphaAnimator.setStartDelay(i * delay);
            animators.add(alphaAnimator);
        }

        animatorSet.playTogether(animators);
    }

    /**
     * stop does nothing unless running is true. When it acts, it ends every animator in the set
     * and clears the flag.
     */
    public final void stop() {
        if (running) {
            animatorSet.end();
            running = false;
        }
    }

    public final class RippleView extends View {
        public RippleView(Context context) {
            super(context);
            // Each ripple is created invisible.
            this.setVisibility(View.INVISIBLE);
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            // The half side is found by integer division before the float conversion. Subtracting
            // strokeWidth keeps the circle inside the square; for example, a 132 px view with
            // stroke 2 draws at center 66 with radius 64.
            float radius = Math.min(getWidth(), getHeight()) / 2;
            canvas.drawCircle(radius, radius, radius - strokeWidth, paint);
        }
    }
}
