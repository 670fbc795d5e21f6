/*
 * A drawable Shape that draws a rounded rectangle filled with fillColor across the shape's size,
 * and outlines it in strokeColor when strokeWidth is positive. It draws with its own anti-aliased
 * paint.
 */
package com.cmcm.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.shapes.Shape;

public class RoundRectShape extends Shape {
    private Paint paint;
    private int strokeColor;
    private int fillColor;
    private int radius;
    /**
     * The outline is drawn only when this is greater than 0, and the rectangle is inset by half
     * this width.
     */
    private int strokeWidth = 0;


    public RoundRectShape(int strokeColor, int fillColor, int radius) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
        this.radius = radius;
    }

    /**
     * The paint passed in is ignored; fill and stroke use this shape's own paint.
     */
    @Override
    public void draw(Canvas canvas, Paint paint) {
        float w = getWidth();
        float h = getHeight();

        canvas.drawARGB(0, 0, 0, 0);


        // A shape narrower or shorter than the stroke width draws nothing.
        if (w < strokeWidth || h < strokeWidth) return;

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(fillColor);

        // The stroke is centred on its path, so insetting by half the width keeps it inside: w 100
        // with strokeWidth 4 gives a rectangle from 2 to 98.
        float factor = strokeWidth*1.0f/2;

        canvas.drawRoundRect(new RectF(factor, factor, w-factor, h-factor),radius,radius,this.paint);

        // The outline is drawn over the fill on the same rectangle, so the fill shows only inside
        // the stroke.
        if (strokeWidth > 0) {
            this.paint.setStyle(Paint.Style.STROKE);
            this.paint.setColor(strokeColor);
            this.paint.setStrokeWidth(strokeWidth);
            canvas.drawRoundRect(new RectF(factor, factor, w-factor, h-factor),radius,radius,this.paint);

        }
    }


}
