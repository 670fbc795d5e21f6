/*
 * Circular progress badge: a filled disc, a gift image centred on it, a plain ring, and a gradient
 * arc drawn clockwise from the top covering progress out of max. The constructor reads colors and
 * stroke width from styled attributes with resource fallbacks, then builds the paints and a sweep
 * gradient sized for a 48dp view; onLayout refits the arc rectangle and gradient to the measured
 * size. setProgress clamps and redraws.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class FloatingProgressView extends View{
    public FloatingProgressView(Context context){
        this(context, null);
    }

    public FloatingProgressView(Context context, @Nullable AttributeSet attrs){
        this(context, attrs, 0);
    }

    private Paint progressPaint;
    private Paint ringPaint;
    private Paint backgroundPaint;
    private Paint bitmapPaint;

    private float strokeWidth;
    private float viewWidth;
    private float viewHeight;
    private int progress = 0;
    private int max = 100;
    private Context context;
    private RectF arcRect;
    private Bitmap giftBitmap;
    private int imageWidth = DimenUtils.dpToPx(20.0F);
    private int imageHeight = DimenUtils.dpToPx(20.0F);
    private int strokePadding = DimenUtils.dpToPx(3.0F);

    public FloatingProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.context = context;
        TypedArray typedArray = this.context.obtainStyledAttributes(attrs, R.styleable
                .FloatingProgressView);
        // Attributes are read by index into the FloatingProgressView styleable array, so these
        // numbers must follow that array's order.
        int progressCircleGradientStartColor = typedArray.getColor(4, context.getResources()
                .getColor(R.color.float_progress_circle_start_color));

        int progressCircleGradientEndColor = typedArray.getColor(3, context.getResources()
                .getColor(R.color.float_progress_circle_end_color));

        int bgColor = typedArray.getColor(0,
                this.context.getResources().getColor(R.color.float_progress_bg_color));

        strokeWidth = typedArray.getDimension(1,
                DimenUtils.dpToPx(2.0F));

        int ringColor = typedArray.getColor(2,
                this.context.getResources().getColor(R.color.float_progress_circle_default_color));

        typedArray.recycle();

        // The 48dp default is used when measuring wrap_content and until the first layout.
        viewWidth = DimenUtils.dpToPx(48.0F);
        viewHeight = DimenUtils.dpToPx(48.0F);

        // Ending on the same color it starts with keeps the gradient seamless where the sweep
        // closes at 360 degrees.
        int[] colors = new int[]{progressCircleGradientEndColor, progressCircleGradientStartColor,
                progressCircleGradientEndColor};

        //定义画圆弧的形状和大小，绘制的圆弧沿着该矩形形状
        arcRect = new RectF();

        //托底
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(bgColor);

        //未完成进度的圆环paint
        ringPaint = new Paint();
        ringPaint.setAntiAlias(true);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(ringColor);

        //已完成进度圆弧paint
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        // A sweep gradient starts at three o'clock; the -90 degree rotation moves its start to
        // twelve o'clock, where drawArc begins.
        SweepGradient sweepGradient = new SweepGradient(viewWidth / 2, viewHeight / 2, colors,
                null);
        Matrix matrix = new Matrix();
        matrix.setRotate(-90f, viewWidth / 2, viewHeight / 2);
        sweepGradient.setLocalMatrix(matrix);

        progressPaint.setShader(sweepGradient);
        progressPaint.setStrokeWidth(strokeWidth);

        // Example: a 48dp view with a 2dp stroke and 3dp padding gives a rectangle from 5dp to
        // 43dp, radius 19dp, the same radius the ring uses in onDraw, so arc and ring overlap
        // exactly.
        arcRect.set(strokeWidth + strokePadding, strokeWidth + strokePadding, viewWidth -
                strokeWidth - strokePadding, viewHeight - strokeWidth - strokePadding);

        giftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.floating_gift_img);
        giftBitmap = Bitmap.createScaledBitmap(giftBitmap, imageWidth, imageHeight, true);
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setStyle(Paint.Style.FILL);
    }

    public void setProgress(int progress){
        // Example with max 100: 150 becomes 100 and -5 becomes 0.
        if (progress < 0) this.progress = 0;
        else if (progress > max) this.progress = max;
        else this.progress = progress;

        invalidate();
    }

    /**
     * The new max applies from the next draw; this call neither redraws nor re-clamps the stored
     * progress.
     */
    public void setMax(int max){
        this.max = max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // If either side is wrap_content (AT_MOST), both sides take the 48dp default; otherwise
        // the spec sizes are used.
        if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) setMeasuredDimension(((int) viewWidth), (int) viewHeight);
        else setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        arcRect.set(strokeWidth + strokePadding, strokeWidth + strokePadding, viewWidth -
                strokeWidth - strokePadding, viewHeight - strokeWidth - strokePadding);
        // The gradient was built around the 48dp default centre; preTranslate shifts it to the
        // real centre before the rotation applies. Example: a 96dp view has centre 48dp against a
        // default of 24dp, so it moves 24dp on each axis.
        float defaultCenter = DimenUtils.dpToPx(48.0F) / 2f;
        Matrix matrix = new Matrix();
        matrix.setRotate(-90f, viewWidth / 2, viewHeight / 2);
        matrix.preTranslate(viewWidth / 2 - defaultCenter, viewHeight / 2 - defaultCenter);
        progressPaint.getShader().setLocalMatrix(matrix);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // The disc radius is half the width, so on a non-square view the circle is sized by width.
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, backgroundPaint);
        canvas.drawBitmap(giftBitmap, viewWidth / 2 - imageWidth / 2, viewHeight / 2 - imageHeight
                / 2, bitmapPaint);
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth -
                strokePadding, ringPaint);
        // Integer arithmetic truncates the sweep: 37 of 100 gives 13320 / 100 = 133 degrees.
        // Passing false draws only the arc, not a wedge to the centre.
        canvas.drawArc(arcRect, -90, progress * 360 / max, false, progressPaint);
    }
}
