/*
 * Draws the current frame clipped to a centred circle, optionally on top of one or two filled
 * rings. The circular path runs only when the drawable is a BitmapDrawable and onMeasure has
 * recorded a non-zero size; otherwise the parent draws normally. With borderColor,
 * innerBorderColor and borderOffset at their initial 0, the plain branch runs. In that case the
 * image radius is half the smaller side, e.g. 40 for a 100×80 view, minus the left padding.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.felipecsl.gifimageview.library.GifImageView;

/**
 * 支持圆形带边框的GifImageView
 */
public class GifRoundImageView extends GifImageView {
    private int viewWidth = 0;
    private int viewHeight = 0;
    private Paint paint;

    private final int borderWidth = 0;
    private int borderColor = 0;
    private int innerBorderColor = 0;
    private int borderOffset = 0;

    public GifRoundImageView(Context context) {
        super(context);
    }

    public GifRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        // The check on the measured size keeps a zero radius from being used before the first
        // measure pass.
        if (drawable instanceof BitmapDrawable && (viewHeight > 0 && viewWidth > 0)) {
            // The background is cleared so that nothing shows outside the circle and rings.
            setBackground(null);

            int r;
            // The drawable's own paint is used, so the transfer mode set below applies when
            // super.onDraw draws the bitmap. The ring colours and styles set in drawCircle also
            // stay on that paint.
            paint = ((BitmapDrawable) drawable).getPaint();
            if (innerBorderColor != 0 && borderColor != 0) {
                // Example: min side 100, offset 4 gives r = 50 − 8 = 42. The outer ring is then
                // drawn at radius 50, the inner ring at 46 and the image at 42.
                r = (Math.min(viewWidth, viewHeight) / 2) - borderOffset * 2;
                drawCircle(canvas, r + borderOffset * 2, borderColor);
                drawCircle(canvas, r + borderOffset, innerBorderColor);
            } else if (innerBorderColor != 0 && borderColor == 0){
                r = (Math.min(viewWidth, viewHeight) / 2) - borderOffset;
                drawCircle(canvas, r + borderOffset, innerBorderColor);
            } else if (innerBorderColor == 0 && borderColor != 0) {
                r = (Math.min(viewWidth, viewHeight) / 2) - borderOffset;
                drawCircle(canvas, r + borderOffset, borderColor);
            } else {
                r = Math.min(viewWidth, viewHeight) / 2;
            }


            // An offscreen layer makes SRC_IN keep bitmap pixels only where the black circle is
            // drawn in this layer, leaving the rings outside the layer untouched.
            int layer = canvas.saveLayer(new RectF(0.0f, 0.0f,
                    getMeasuredWidth(), getMeasuredHeight()), null,
                    Canvas.ALL_SAVE_FLAG);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.BLACK);
            // Left padding shrinks the radius; the centre itself ignores padding.
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, r
                    - getPaddingLeft(), paint);
            Xfermode xfermode = paint.getXfermode();
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            super.onDraw(canvas);
            // The previous transfer mode is restored so later draws with the drawable's paint are
            // not clipped.
            paint.setXfermode(xfermode);
            canvas.restoreToCount(layer);

        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Draws a filled disc centred in the view with the shared paint, leaving its colour and style
     * set for later draws.
     */
    private void drawCircle(Canvas canvas, int r, int color) {
        Paint paint = this.paint;
        paint.setAntiAlias(true); // 去除锯齿
        paint.setFilterBitmap(true); // 对位图进行滤波处理
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, r, paint);
    }
}
