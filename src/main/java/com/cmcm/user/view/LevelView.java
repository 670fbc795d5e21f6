/*
 * Draws a horizontal progress bar. A rounded rectangle in the background color fills the whole
 * view, and a second rounded rectangle with a left-to-right linear gradient covers the fraction
 * set by progress. The colors and the corner radius come from the LevelView styleable attributes,
 * with fixed fallbacks. setProgress accepts only values from 0 to 1 and redraws only when the
 * value changes.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.cm.common.common.DimenUtils;
import com.cmcm.shorts.R;

public class LevelView extends View {
    private Paint paint;
    private RectF rect;
    private int backgroundColor;
    private int gradientStartColor;
    private int gradientEndColor;
    /**
     * Fraction of the width covered by the gradient; it starts at 0, so at first only the
     * background is drawn.
     */
    private float progress;
    private float cornerRadius;

    public LevelView(Context context) {
        this(context, null);
    }

    public LevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LevelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes are read by index within the styleable array; each one falls back to a
        // constant, and the corner radius defaults to 3 dp.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.LevelView);
        backgroundColor = typedArray.getColor(0, 0x4d000000);
        gradientStartColor = typedArray.getColor(3, 0xff1ae5ff);
        gradientEndColor = typedArray.getColor(2, 0xff30c4ff);
        cornerRadius = typedArray.getDimension(1, DimenUtils.dpToPx(context, 3.0F));
        typedArray.recycle();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF(0, 0, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int minimumWidth = getSuggestedMinimumWidth();
        int minimumHeight = getSuggestedMinimumHeight();
        int width = Math.max(minimumWidth, widthSize);
        int height = Math.max(minimumHeight, heightSize);
        if (MeasureSpec.EXACTLY == widthMode) {
            width = widthSize;
        }
        if (MeasureSpec.EXACTLY == heightMode) {
            height = heightSize;
        }
        setMeasuredDimension(width,height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Nothing is drawn before the view has a real size.
        if (w <= 0 || h <= 0) {
            return;
        }
        // reset clears the gradient shader left by the previous frame, so the background fill is
        // drawn without it; the color saved next is the default paint color.
        paint.reset();
        paint.setAntiAlias(true);
        int color = paint.getColor();

        paint.setColor(backgroundColor);
        rect.set(0, 0, w, h);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        // With a shader set, the gradient rather than this color determines the fill.
        paint.setColor(color);
        // Example: with w = 400 and progress 0.25, pw is 100. The gradient spans only the filled
        // 100 px, so both end colors are always visible.
        float pw = w * progress;
        paint.setShader(new LinearGradient(0, 0, pw, h, gradientStartColor, gradientEndColor, Shader.TileMode.CLAMP));
        rect.set(0, 0, pw, h);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    public void setProgress(float progress) {
        // Values outside [0, 1] are ignored and the old progress is kept; NaN is ignored too,
        // because Float.compare ranks NaN above 1. An unchanged value skips invalidate.
        if (Float.compare(progress, 0) < 0 || Float.compare(progress, 1) > 0) {
            return;
        }
        if (Float.compare(this.progress, progress) == 0) {
            return;
        }
        this.progress = progress;
        invalidate();
    }
}
