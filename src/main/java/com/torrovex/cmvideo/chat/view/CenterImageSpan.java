/*
 * Draws the gift_top_fans drawable inline in text, centered vertically on the line. getSize
 * reports the span's width and reshapes the line metrics around the drawable's middle. draw places
 * the drawable midway between the line's top and bottom.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import com.cmcm.shorts.R;

public class CenterImageSpan extends ImageSpan {

    public CenterImageSpan(Context context) {
        super(context, R.drawable.gift_top_fans);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            // For example, a 40px drawable with a 20px font gives top 15 and bottom 25, so ascent
            // and top become -25 and descent and bottom become 15.
            int top = drHeight / 2 - fontHeight / 4;
            int bottom = drHeight / 2 + fontHeight / 4;

            fm.ascent = -bottom;
            fm.top = -bottom;
            fm.bottom = top;
            fm.descent = top;
        }

        // The width is the bounds' right edge, which equals the drawable width only when its left
        // bound is 0.
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {

        Drawable drawable = getDrawable();
        canvas.save();
        // For example, a line from top 0 to bottom 60 and a drawable 40px tall give an offset of
        // (60 - 40) / 2 + 0 = 10.
        int transY = ((bottom - top) - drawable.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }
}
