/*
 * A FrameLayout that draws itself and all its children at half opacity while pressed, and draws
 * them normally otherwise.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PressAlphaFrameLayout extends FrameLayout {

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Making the layout clickable lets touches set its pressed state, which dispatchDraw
        // checks.
        this.setClickable(true);
    }

    @Override protected void dispatchDraw(Canvas canvas) {

        if (isPressed()) {
            // Alpha 128 out of 255 composites everything drawn before restore() at about 50%
            // opacity.
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 128,
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }

    }

    @Override public void setPressed(boolean pressed) {

        super.setPressed(pressed);
        // Forces a redraw so the dimmed or normal look follows each change of pressed state.
        invalidate();

    }

    protected PressAlphaFrameLayout() {
        super(null);
    }

    public PressAlphaFrameLayout(Context context) {
        super(context);
    }

    public PressAlphaFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
