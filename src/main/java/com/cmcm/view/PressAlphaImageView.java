/*
 * An ImageView whose image is drawn at half opacity while it is pressed, or while
 * setKeepPressed(true) holds that look regardless of touch.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PressAlphaImageView extends ImageView {

    /**
     * When true, keeps the dimmed look even when the view is not pressed.
     */
    private boolean keepPressed = false;

    public PressAlphaImageView(Context context) {
        super(context);
    }

    public PressAlphaImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressAlphaImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.setClickable(true);
    }

    @Override protected void onDraw(Canvas canvas) {

        if (isPressed() || keepPressed) {
            // From Lollipop onward, the overload without save flags is used; older versions pass
            // the alpha-layer flag explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 128);
            } else {
                canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 128,
                        Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            }
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }

    }

    @Override public void setPressed(boolean pressed) {

        super.setPressed(pressed);
        invalidate();

    }

    /**
     * Invalidates so the change shows right away rather than at the next unrelated redraw.
     */
    public void setKeepPressed(boolean keepPressed) {
        this.keepPressed = keepPressed;
        invalidate();
    }
}
