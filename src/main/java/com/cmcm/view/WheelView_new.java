/*
 * A vertical TosGallery set up as a wheel picker. init, which each constructor calls, fixes the
 * orientation to vertical with a centered slot, keeps unselected items fully opaque and turns
 * drawing on. It also loads a wheel drawable, builds a top and a bottom fade gradient and enables
 * sound effects. After each layout, centerRect is recomputed as a band one child tall around the
 * gallery center. Each selection change plays the click sound.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;

import com.cmcm.shorts.R;

public class WheelView_new extends TosGallery {

    /**
     * These are ARGB values: the first color is opaque and the other two have zero alpha. Each
     * gradient therefore fades from its outer edge toward the middle.
     */
    private static final int[] GRADIENT_COLORS = {0xff111111, 0x00aaaaaa, 0x00aaaaaa};

    private Drawable wheelDrawable = null;
    private Rect centerRect = new Rect();
    private GradientDrawable topGradient = null;
    private GradientDrawable bottomGradient = null;

    public WheelView_new(Context context) {
        super(context);
        init();
    }

    public WheelView_new(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public WheelView_new(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {


        setVerticalScrollBarEnabled(false);
        setSlotInCenter(true);
        // This goes through the override below; VERTICAL passes its check, even though it runs
        // during construction.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        setUnselectedAlpha(1.0f);
        // A ViewGroup skips its own drawing by default; clearing this flag lets the draw methods
        // run.
        setWillNotDraw(false);


        Resources resources = this.getContext().getResources();
        wheelDrawable = resources.getDrawable(R.drawable.wheel_val_new);

        topGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, GRADIENT_COLORS);
        // BOTTOM_TOP reverses the same color list, so the bottom gradient is opaque at the bottom
        // edge.
        bottomGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, GRADIENT_COLORS);


        setSoundEffectsEnabled(true);

    }



    @Override
    protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

    }

    @Override
    public void setOrientation(int orientation) {

        // Only HORIZONTAL is rejected; any other value is passed to the gallery.
        if (HORIZONTAL == orientation) {
            throw new IllegalArgumentException("The orientation must be VERTICAL");
        }
        super.setOrientation(orientation);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int centerOfGallery = getCenterOfGallery();

        View child = getChildAt(0);
        // A height of 50 pixels is used until a first child exists to measure.
        int childHeight = 50;
        if (child != null) {
            childHeight = child.getMeasuredHeight();
        }

        int childSize = childHeight;

        // For example, a center of 300 and a child height of 60 give a top of 270 and a bottom of
        // 330. With a height of 51 the top is 275 and the bottom 326, so the band is always
        // exactly childSize tall.
        centerRect.set(getPaddingLeft(), centerOfGallery - childSize / 2, getWidth() - getPaddingRight(), centerOfGallery - childSize / 2 + childSize);

    }


    @Override
    protected final void onSelectionChanged() {
        super.onSelectionChanged();
        // The click is audible only if sound effects are enabled on the view, as init does, and in
        // the system settings.
        playSoundEffect(SoundEffectConstants.CLICK);
    }

}
