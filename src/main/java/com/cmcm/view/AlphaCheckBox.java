/*
 * An ImageView that draws its image at about half opacity while unchecked and fully opaque while
 * checked. setChecked stores the state and invalidates, so onDraw repaints with the matching
 * alpha.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AlphaCheckBox extends ImageView {

    private boolean checked = false;

    public AlphaCheckBox(Context context) {
        super(context);
    }

    public AlphaCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AlphaCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Without invalidate the old opacity would stay until something else redraws the view.
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!this.checked) {
            // 0x80 is 128 of 255, so the image is drawn into an offscreen layer at about 50%
            // alpha, and restore() composites that layer back onto the canvas.
            canvas.saveLayerAlpha(new RectF(0, 0, getWidth(), getHeight()), 0x80, Canvas.MATRIX_SAVE_FLAG |
                    Canvas.CLIP_SAVE_FLAG |
                    Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                    Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                    Canvas.CLIP_TO_LAYER_SAVE_FLAG);
            super.onDraw(canvas);
            canvas.restore();
        } else {
            super.onDraw(canvas);
        }
    }
}
