/*
 * Paints the four corners outside a rounded rectangle in light grey and leaves the rounded
 * interior see-through, so content under the view appears rounded. Each draw fills the view with a
 * fully transparent color and traces a rounded rectangle over the whole view. It then clips to
 * everything outside that shape and fills the bounds with the outer color.
 */
package com.cmcm.privatemessage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

public class VideoForwardCornerShape extends View {

    /**
     * Opaque light grey for the corners; innerColor has zero alpha, so filling with it leaves the
     * canvas unchanged under the default blend mode.
     */
    private int outerColor = 0xFFF6F6F6;
    private int innerColor = 0x00FFFFFF;

    private Paint paint;
    private Path cornerPath;
    private int radius;
    private RectF bounds;

    public VideoForwardCornerShape(Context context) {
        this(context, null);
    }

    public VideoForwardCornerShape(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoForwardCornerShape(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerPath = new Path();
        bounds = new RectF();
        // Corner radius in pixels, from DimenUtils for 10.
        radius = DimenUtils.dpToPx(10.0F);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(innerColor);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(innerColor);

        bounds.set(0, 0, getWidth(), getHeight());
        cornerPath.addRoundRect(bounds, radius, radius, Path.Direction.CCW);
        paint.setColor(innerColor);
        canvas.drawPath(cornerPath, paint);

        // DIFFERENCE keeps only pixels outside the rounded rectangle, so the rectangle fill below
        // lands on the corners alone.
        canvas.clipPath(cornerPath, Region.Op.DIFFERENCE);
        paint.setColor(outerColor);
        canvas.drawRect(bounds, paint);
    }
}
