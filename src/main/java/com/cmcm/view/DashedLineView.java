/*
 * Draws a vertical stroked line, shaped by an optional path effect, whose width is the stroke
 * width and whose height fills the parent's inner height. onLayout works out that height and flags
 * a change; the next onDraw then requests a new layout so onMeasure can apply it.
 */
package com.cmcm.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.view.View;
import android.view.ViewGroup;

public class DashedLineView extends View{

    private Path path = new Path();
    private Paint paint = new Paint();
    private float strokeWidth;
    private int color;
    private PathEffect pathEffect;
    private int availableHeight;
    private boolean needsLayout;

    protected DashedLineView(){
        super(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        int measuredWidth = (int) strokeWidth;
        int measuredHeight;
        // Until a layout has found a positive height, the view measures 1 pixel tall.
        if (availableHeight > 0) {
            measuredHeight = availableHeight;
        } else {
            measuredHeight = 1;
        }


        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        if (getParent() != null && getParent() instanceof ViewGroup) {
            ViewGroup.MarginLayoutParams layoutParams
                    = (ViewGroup.MarginLayoutParams) getLayoutParams();
            int measureHeight = ((ViewGroup) getParent()).getMeasuredHeight()
                    - (((ViewGroup) getParent()).getPaddingTop())
                    - ((ViewGroup) getParent()).getPaddingBottom()
                    - (layoutParams.topMargin)
                    - (layoutParams.bottomMargin);
            // Flagging only on a change stops the layout and draw passes from requesting each
            // other forever.
            if (availableHeight != measureHeight) {
                availableHeight = measureHeight;
                needsLayout = true;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The flag is cleared first so this request happens once per height change.
        if (needsLayout) {
            needsLayout = false;
            requestLayout();
            invalidate();
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        path.reset();
        path.moveTo(0, 0);
        path.lineTo(0, getHeight());
        paint.setPathEffect(pathEffect);
        canvas.drawPath(path, paint);
    }
}
