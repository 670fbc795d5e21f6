/*
 * Draws a circular loading indicator: a filled disc, a ring over it, a sweep-gradient arc growing
 * clockwise from the top in proportion to progress over max, and the percentage as text near the
 * centre. Colours and sizes come from styled attributes. The geometry is derived from viewWidth
 * and viewHeight, which start at 50dp and are replaced by the measured size in onLayout; applySize
 * then re-centres the gradient and arc bounds.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;

public class LoadingProgressView extends View {
    private Paint bgPaint;
    private RectF arcBounds;
    private Paint circlePaint;
    private Context context;
    private float strokeWidth;
    private float textSize;
    private Paint textPaint;
    private Paint progressPaint;
    private int progress = 0;
    private int max = 100;
    private float viewWidth;
    private float viewHeight;
    private int[] colors;

    public LoadingProgressView(Context context) {
        this(context, null);
    }

    public LoadingProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;
        // Attributes are read by index within the LoadingProgressView styleable, and each falls
        // back to the default shown when absent; the array is recycled straight after.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.LoadingProgressView);
        int textColor = array.getColor(5, Color.WHITE);
        textSize = array.getDimension(6, DimenUtils.dpToPx(12.0F));
        int circleStartColor = array.getColor(4, context.getResources().getColor(R.color.progress_view_circle_start_color));
        int circleEndColor = array.getColor(3, context.getResources().getColor(R.color.progress_view_circle_end_color));
        int bgColor = array.getColor(0, context.getResources().getColor(R.color.progress_view_bg_color));
        strokeWidth = array.getDimension(1, DimenUtils.dpToPx(2.0F));
        int circleColor = array.getColor(2, context.getResources().getColor(R.color.progress_view_circle_default_color));
        array.recycle();

        // Default size is 50dp. The gradient centre and arcBounds below are computed from this
        // size, and recomputed from the laid-out size in onLayout.
        viewWidth = DimenUtils.dpToPx(50.0F);
        viewHeight = DimenUtils.dpToPx(50.0F);

        // The order end, start, end spaces the three colours evenly round the circle, so the
        // gradient begins and ends on the same colour with the start colour half way round.
        colors = new int[]{circleEndColor, circleStartColor, circleEndColor};

        arcBounds = new RectF();

        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setStrokeCap(Paint.Cap.ROUND);
        bgPaint.setStyle(Paint.Style.FILL);
        bgPaint.setColor(bgColor);

        circlePaint = new Paint();
        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
        circlePaint.setStrokeWidth(strokeWidth);
        circlePaint.setColor(circleColor);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);

        progressPaint.setStrokeWidth(strokeWidth);
        applySize();
    }

    /**
     * Centres the progress gradient and fits arcBounds to viewWidth and viewHeight.
     */
    private void applySize() {
        SweepGradient gradient = new SweepGradient(viewWidth / 2, viewHeight / 2, colors, null);
        Matrix matrix = new Matrix();
        // A SweepGradient's angle 0 points to 3 o'clock; rotating it -90 degrees about the centre
        // moves that to 12 o'clock, where onDraw starts the arc.
        matrix.setRotate(-90, viewWidth / 2, viewHeight / 2);
        gradient.setLocalMatrix(matrix);
        progressPaint.setShader(gradient);

        // Insetting by strokeWidth on each side gives the arc a radius of viewWidth/2 -
        // strokeWidth, the same as the ring drawn in onDraw, so the arc lies over it. For example,
        // a 150 px view with a 6 px stroke gives bounds from 6 to 144.
        arcBounds.set(strokeWidth, strokeWidth, viewWidth - strokeWidth, viewHeight - strokeWidth);
    }


    /**
     * Clamps into 0..max and then redraws; with max 100, 130 becomes 100 and -5 becomes 0.
     */
    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        } else if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        invalidate();
    }

    /**
     * max must be non-zero because onDraw divides by it. Changing it neither re-clamps the stored
     * progress nor redraws.
     */
    public void setMax(int max) {
        this.max = max;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // If either dimension is AT_MOST, both take viewWidth and viewHeight, which are 50dp
        // before the first layout and the last laid-out size afterwards.
        if (widthMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension((int) viewWidth, (int) viewHeight);
        } else {
            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getMeasuredWidth();
        viewHeight = getMeasuredHeight();
        applySize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF rect = arcBounds;
        // Disc and ring radii come from the width only. The sweep is progress*360/max in integer
        // arithmetic, so 37 of 100 gives 133 degrees. The percentage is progress*100/max, so 37 of
        // 200 gives 18.
        int realProgress = progress;
        //绘制外层圆形背景
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2, bgPaint);
        //绘制背景圆形
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, viewWidth / 2 - strokeWidth, circlePaint);
        //绘制圆弧
        canvas.drawArc(rect, -90, realProgress * 360 / max, false, progressPaint);

        //绘制文字百分比
        realProgress = progress * 100 / max;
        String text = Integer.toString(realProgress) + "%";
        float textW = textPaint.measureText(text);
        // Shifts the text left by a third, two-fifths or half of its width for 2-character,
        // 3-character and longer strings such as "5%", "37%" and "100%". The baseline sits
        // textSize/3 below the centre so the text is lowered toward the middle.
        if (text.length() == 2) {
            canvas.drawText(text, viewWidth / 2 - textW / 3, viewHeight / 2 + textSize / 3, textPaint);
        } else if (text.length() == 3) {
            canvas.drawText(text, viewWidth / 2 - textW / 2.5f, viewHeight / 2 + textSize / 3, textPaint);
        } else {
            canvas.drawText(text, viewWidth / 2 - textW / 2, viewHeight / 2 + textSize / 3, textPaint);
        }
    }
}
