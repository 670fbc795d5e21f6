/*
 * Fills itself with an inflated layout of five image layers and spins each layer endlessly, each
 * at its own speed. The pivot of each spin is at 60% of that layer's own width and height. Every
 * constructor runs initViews, which attaches a looping RotateAnimation to each layer but does not
 * start it. onAttachedToWindow starts the animations and onDetachedFromWindow cancels them, so the
 * layers spin only while the view is in a window.
 */
package com.cmcm.milliondance.view;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cmcm.shorts.R;

public class MillionDanceBgView extends FrameLayout {

    private Context context;

    public MillionDanceBgView(@NonNull Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MillionDanceBgView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public MillionDanceBgView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Paired by index with durations: slot i holds the layer whose full turn takes durations[i]
     * ms, so reordering either array changes which layer spins at which speed.
     */
    private ImageView[] bgViews = new ImageView[5];
    /**
     * Milliseconds per full 360-degree turn; for example bgViews[3] (bg3) turns once every 4000
     * ms, the fastest of the five.
     */
    private long[] durations = new long[]{6000, 5000, 5500, 4000, 4500};

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.widget_million_dance_bg, this, true);

        bgViews[0] = (ImageView) findViewById(R.id.million_dance_bg2);
        bgViews[1] = (ImageView) findViewById(R.id.million_dance_bg6);
        bgViews[2] = (ImageView) findViewById(R.id.million_dance_bg5);
        bgViews[3] = (ImageView) findViewById(R.id.million_dance_bg3);
        bgViews[4] = (ImageView) findViewById(R.id.million_dance_bg4);

        for (int i = 0; i < bgViews.length; i++) {
            ImageView imageView = bgViews[i];
            RotateAnimation rotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.6f, RotateAnimation.RELATIVE_TO_SELF, 0.6f);
            // Linear pacing together with RESTART repeat keeps the speed constant, so the jump
            // from 360 back to 0 cannot be seen and the spin looks continuous.
            rotateAnimation.setInterpolator(new LinearInterpolator());
            rotateAnimation.setDuration(durations[i]);
            rotateAnimation.setFillAfter(true);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            rotateAnimation.setRepeatMode(Animation.RESTART);
            imageView.setAnimation(rotateAnimation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (ImageView iv : bgViews) {
            iv.getAnimation().start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        for (ImageView iv : bgViews) {
            if (iv.getAnimation() != null)
                iv.getAnimation().cancel();
        }
    }
}
