/*
 * Overlay view that leaves a rounded-rectangle window over whatever lies below and paints white
 * outside it, while passing every touch on. onDraw builds the window as one path from four corner
 * circles and two crossing rectangles, clips the canvas to the area outside that path, and fills
 * what remains.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Paints white over the corners outside a rounded rectangle of the given radius
 */
public class CircularMaskView extends View{
    Paint paint = new Paint();
    Path maskPath = new Path();
    RectF horizontalRect = new RectF();
    RectF verticalRect = new RectF();
    int radius = 0;

    public CircularMaskView(Context context){
        super(context);
    }

    public CircularMaskView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CircularMaskView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    public void setRadius(int radius){
        this.radius = radius;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev){
        // Returning false means this view never handles a touch, so the parent keeps offering the
        // event to other children.
        return false;

    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setTextSize(30);
        // Example: a 100 by 60 canvas with radius 10 gives circles centred at (10,10), (90,10),
        // (10,50) and (90,50), a band from x 10 to 90 over the full height and a band from y 10 to
        // 50 over the full width. With radius 0 the bands cover the whole canvas and nothing is
        // painted.
        horizontalRect.left = radius;
        horizontalRect.top = 0;
        horizontalRect.right = canvas.getWidth()-radius;
        horizontalRect.bottom = canvas.getHeight();
        verticalRect.left = 0;
        verticalRect.top = radius;
        verticalRect.right = canvas.getWidth();
        verticalRect.bottom = canvas.getHeight()-radius;
        maskPath.reset();
        // Every shape is added in the same direction, so under the default winding fill their
        // overlaps stay inside the path.
        maskPath.addCircle(radius,radius,radius, Path.Direction.CCW);
        maskPath.addCircle(canvas.getWidth()-radius,radius,radius,Path.Direction.CCW);
        maskPath.addCircle(radius,canvas.getHeight()-radius,radius,Path.Direction.CCW);
        maskPath.addCircle(canvas.getWidth()-radius,canvas.getHeight()-radius,radius,Path.Direction.CCW);
        maskPath.addRect(horizontalRect, Path.Direction.CCW);
        maskPath.addRect(verticalRect, Path.Direction.CCW);
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
        canvas.drawColor(Color.WHITE);

    }
}
