/*
 * Draws a circular progress indicator: a filled white disc of radius innerRadius and, once
 * progress is above zero, a cyan arc around it with a centered "N%" label. The arc's centerline
 * lies at radius = innerRadius + strokeWidth / 2, so the 45 dp stroke runs from the disc's edge at
 * 40 dp out to 85 dp. setProgress stores the value and calls postInvalidate, so it can be called
 * off the UI thread.
 */
package com.cmcm.match.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

public class TasksCompletedView extends View {
    private int bgColor = 0xFFFFFFFF;

    //有色进度画笔
    private Paint progressPaint;
    //内圆画笔
    private Paint bgPaint;

    //画笔颜色
    private int progressColor = 0xFF00FFFF;

    //内圆半径
    private float innerRadius = DimenUtils.dpToPx(40f);//内圆的半径;
    //画笔粗细
    private float strokeWidth = DimenUtils.dpToPx(45f);//画笔,实心圆环的宽度

    // външний
    private float radius =  innerRadius + strokeWidth / 2;//外层大圆环的半径

    //当前进度
    private int progress;

    //最大进度
    private int maxProgress = 100;

    //中间进度百分比字符串的画笔
    private Paint textPaint;
    //中间进度百分比字符串的高度
    private float textOffset;
    private float textWidth;

    //画布中心点坐标
    private int centerX;
    private int centerY;

    public TasksCompletedView(Context context) {
        super(context);
        init();
    }

    /**
     * All three constructors create the paints through init().
     */
    public TasksCompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Field initializers have already run in declaration order, so radius was computed from both
     * innerRadius and strokeWidth before this method runs.
     */
    private void init() {
        //内圆画笔
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        bgPaint.setColor(bgColor);
        bgPaint.setStyle(Paint.Style.FILL);

        //实心圆圈画笔
        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        //百分比画笔
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setARGB(255, 255, 255, 255);
        textPaint.setTextSize(this.innerRadius / 2f);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // textOffset is the full line height, rounded up; onDraw lowers the baseline by a quarter
        // of it to roughly center the digits on centerY.
        textOffset = (int) Math.ceil(fm.descent - fm.ascent);
    }

    public TasksCompletedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        //画中心小圆
        canvas.drawCircle(centerX, centerY, innerRadius, bgPaint);

        // Zero or negative progress shows only the disc. For example, 25 of 100 sweeps 90 degrees
        // clockwise, from 12 o'clock to 3 o'clock.
        if (progress > 0) {
            RectF oval = new RectF();

            // The oval is the square of side 2 * radius centered on the view, so right and bottom
            // work out to centerX + radius and centerY + radius.
            oval.left = centerX - radius;
            oval.top = centerY - radius;
            oval.right = centerX - radius + this.radius * 2;
            oval.bottom = centerY - radius + this.radius * 2;

            //画圆圈
            canvas.drawArc(oval, -90, ((float) progress / maxProgress) * 360, false, progressPaint);

            //画百分比
            String text = progress + "%";
            textWidth = textPaint.measureText(text, 0, text.length());
            canvas.drawText(text, centerX - textWidth / 2, centerY + textOffset / 4, textPaint);
        }
    }

    /**
     * The value is not clamped, so 150 is drawn as "150%" with a sweep of 540 degrees.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

}
