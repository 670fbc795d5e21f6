/*
 * Draws the loaded image at half opacity while the view is pressed. onDraw wraps the normal
 * drawing in an alpha layer of 128 out of 255, and setPressed invalidates so the change shows at
 * once.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.cm.imageloader.AsyncImageView;

public class PressAlphaAsyncImageView extends AsyncImageView {



    public PressAlphaAsyncImageView(Context context) {
        super(context);
    }

    public PressAlphaAsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressAlphaAsyncImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Makes instances inflated from XML clickable so touches set the pressed state; views
        // built in code never receive this call.
        setClickable(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        boolean pressed = isPressed();
        if (pressed) {
            canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 128, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Redraws on each change, because onDraw alone applies the pressed alpha.
        invalidate();
    }
}
