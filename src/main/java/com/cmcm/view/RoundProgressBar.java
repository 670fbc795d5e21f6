/*
 * Draws a circular progress indicator: a background ring, an optional centre bitmap or solid fill,
 * a percentage or custom text, and an arc whose sweep is progress / max of a full turn. The
 * constructor reads attributes. onSizeChanged prepares the centre bitmap, typeface and text
 * offset. onDraw reads all of these on every pass. setProgress and setCentreDrawableId post their
 * own redraw, while the plain colour and size setters only store values and take effect at the
 * next redraw.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;

/**
 * 自定义圆环进度条
 *
 */
public class RoundProgressBar extends View {
    // 画笔, 绘制圆形的画笔对象
    private Paint paint;
    // 圆形颜色
    private int circleColor;
    // 圆环的颜色
    private int circle1ProgressColor;
    /**
     * Progress colour used once the percentage rises above colorSwitchPoint.
     */
    private int circle2ProgressColor;
    // 中间进度百分比的字符串的颜色
    private int textColor;
    // 中间进度百分比的字符串的字体
    private float textSize;
    /**
     * Style constant passed to Typeface.create; 0 gives the normal style.
     */
    private int textStyle;

    // 圆环的宽度
    private float roundWidth;
    // 最大进度
    private int max;
    // 当前进度
    private int progress;
    // 是否显示中间的进度
    private boolean textVisible;
    //颜色切换对应的百分比值
    private int colorSwitchPoint;

    // 进度的风格，实心或者空心
    private int style;

    /**
     * Clockwise ring arc, with the text drawn in the middle.
     */
    private static final int STROKE = 0;
    /**
     * Filled pie wedge from the centre, drawn with no text.
     */
    private static final int FILL = 1;
    /**
     * Like STROKE, but the arc sweeps counterclockwise from startAngle.
     */
    private static final int STROKE_INWARD = 2;

    /**
     * Canvas angles run clockwise from 3 o'clock, so -90 starts the arc at 12 o'clock.
     */
    private static final int DEFAULT_START_ANGLE = -90;
    private int startAngle;

    /**
     * When non-empty, this string replaces the computed percentage text.
     */
    private String textStr;

    /**
     * A value of 0 (fully transparent) turns the centre fill off; a centre bitmap takes precedence
     * over it.
     */
    private int centreColor;
    private Bitmap centreBitmap;
    private int centreDrawableId;

    private Typeface typeface;

    /**
     * Half of ascent plus descent, usually negative. Subtracting it from the centre lowers the
     * baseline so the glyphs sit vertically centred; for example, ascent -30 and descent 8 give
     * -11, so the baseline is at centre + 11.
     */
    private float textOffset;

    private int[] gradientColors;
    private SweepGradient sweepGradient;
    private LinearGradient linearGradient;


    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();

        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);

        // 获取自定义属性和默认值
        circleColor = mTypedArray.getColor(R.styleable.RoundProgressBar_circleColor, Color.RED);
        circle1ProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_circle_progress_color, Color.GREEN);
        circle2ProgressColor = mTypedArray.getColor(R.styleable.RoundProgressBar_circle_progress_color2, Color.GREEN);
        textColor = mTypedArray.getColor(R.styleable.RoundProgressBar_textColor, Color.GREEN);
        textSize = mTypedArray.getDimension(R.styleable.RoundProgressBar_textSize, 20);
        textStyle = mTypedArray.getInt(R.styleable.RoundProgressBar_textStyle,0);
        roundWidth = mTypedArray.getDimension(R.styleable.RoundProgressBar_roundWidth, 5);
        max = mTypedArray.getInteger(R.styleable.RoundProgressBar_max, 100);
        // Defaults to max, but onDraw compares it with the percentage (0–100), not with raw
        // progress.
        colorSwitchPoint = mTypedArray.getInteger(R.styleable.RoundProgressBar_colorSwitchPoint, max);
        textVisible = mTypedArray.getBoolean(R.styleable.RoundProgressBar_textVisible, true);
        style = mTypedArray.getInt(R.styleable.RoundProgressBar_progressStyle, STROKE);
        startAngle = mTypedArray.getInt(R.styleable.RoundProgressBar_startAngle, DEFAULT_START_ANGLE);

        centreColor = mTypedArray.getColor(R.styleable.RoundProgressBar_centreColor, 0x00000000);
        centreDrawableId = mTypedArray.getResourceId(R.styleable.RoundProgressBar_centreDrawable, 0);
        mTypedArray.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        gradientColors = new int[] { Color.BLACK, Color.WHITE };

        sweepGradient = new SweepGradient( w / 2, h / 2, gradientColors, null);
        linearGradient = new LinearGradient(0, 0, w, h, gradientColors, null, Shader.TileMode.CLAMP);

        paint.setStrokeCap(Paint.Cap.ROUND);


        // Whether centreBitmap ends up non-null decides in onDraw between drawing the bitmap and
        // drawing the centreColor fill.
        centreBitmap = BitmapFactory.decodeResource(getResources(), centreDrawableId);

        typeface = Typeface.create(Typeface.DEFAULT, textStyle);

        paint.setStrokeWidth(0);
        paint.setTextSize(textSize);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }

        Paint.FontMetrics fm = paint.getFontMetrics();
        // Computed from textSize and typeface at the time of the size change.
        textOffset = (fm.ascent + fm.descent)/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         * 画最外层的大圆环
         */
        int centre = getWidth() / 2; //获取圆心的x坐标
        // The centre is taken from the width alone, so the ring is laid out as if the view were
        // square. The radius is inset by half the stroke so the stroke stays inside: width 100 and
        // roundWidth 10 give centre 50 and radius 45, so the stroke spans 40–50.
        int radius = (int) (centre - roundWidth / 2); //圆环的半径
        paint.setColor(circleColor); //设置圆环的颜色
        paint.setStyle(Paint.Style.STROKE); //设置空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环

        if (centreBitmap != null) {
            // The bitmap square sits just inside the ring, overlapping it by 1 px: width 100 and
            // roundWidth 10 give a half-size of 41, so the rectangle spans 9–91.
            int rect_radius = (int) (centre - roundWidth + 1);
            RectF rect = new RectF(centre - rect_radius, centre - rect_radius,
                    centre + rect_radius, centre + rect_radius);


            // An opaque paint colour keeps the bitmap from picking up the ring colour's alpha.
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(centreBitmap, null, rect, paint);
            paint.setColor(circleColor);
        } else if (centreColor != 0x0) {
            paint.setAntiAlias(true);
            paint.setColor(centreColor);
            paint.setStyle(Paint.Style.FILL);
            // The fill shares the ring's radius, so it also covers the inner half of the ring
            // stroke.
            canvas.drawCircle(centre, centre, radius, paint);
        }

        /**
         * 画进度百分比
         */
        paint.setStrokeWidth(0);
        // The ring drawing changed the shared paint, so the text colour, size and typeface are
        // applied again here.
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }

        // For example, progress 37 with max 200 gives 18.5, truncated to 18. With max 0, progress
        // is clamped to 0, and 0f / 0f is NaN, which the int cast turns into 0.
        int percent = (int)(((float)progress / (float)max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
        String text = !TextUtils.isEmpty(textStr) ? textStr :  percent + "%";
        float textWidth = paint.measureText(text);   //测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        // Text is drawn only in the two outline styles, never in FILL.
        if (textVisible && percent >= 0 && (style == STROKE || style == STROKE_INWARD)) {
            canvas.drawText(text, centre - textWidth / 2, centre - textOffset, paint); //画出进度百分比
        }

        /**
         * 画圆弧 ，画圆环的进度
         */

        //设置进度是实心还是空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        // With switch point 50, a percentage of 50 uses the first colour and 51 uses the second.
        paint.setColor(percent <= colorSwitchPoint ? circle1ProgressColor : circle2ProgressColor);  //设置进度的颜色
        // The arc uses the same radius as the background ring, so it lies exactly on top of it.
        RectF oval = new RectF(centre - radius, centre - radius, centre
                + radius, centre + radius);  //用于定义的圆弧的形状和大小的界限

        switch (style) {
            case STROKE:{
                paint.setStyle(Paint.Style.STROKE);
                float delta = (float) progress * 360 / max;
                // Sweeps of 356 degrees or more are drawn as a full circle; for example, progress
                // 99 of 100 gives 356.4, which becomes 360.
                float sweep_angle = delta >= 356 ? 360 : delta;
                canvas.drawArc(oval, startAngle, sweep_angle, false, paint);   //根据进度画圆弧
                break;
            }
            case FILL:{
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Integer arithmetic truncates the sweep (progress 1 of 7 gives 51). The progress
                // != 0 check also skips this division when max is 0, since progress is then
                // clamped to 0.
                if(progress !=0)
                    canvas.drawArc(oval, startAngle, 360 * progress / max, true, paint);  //根据进度画圆弧
                break;
            }
            case STROKE_INWARD: {
                paint.setStyle(Paint.Style.STROKE);
                float delta = (float) progress * 360 / max;
                float sweep_angle = delta >= 356 ? 360 : delta;
                // The negative sweep makes the arc run counterclockwise.
                canvas.drawArc(oval, startAngle, -sweep_angle, false, paint);   //根据进度画圆弧
                break;
            }
        }

    }

    /**
     * Synchronized together with setMax, setProgress and getProgress so that values written on
     * other threads are seen.
     */
    public synchronized int getMax() {
        return max;
    }

    /**
     * 设置进度的最大值
     */
    public synchronized void setMax(int max) {
        // Existing progress is not re-clamped, and no redraw is requested; the new max is used at
        // the next onDraw.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * 获取进度.需要同步
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步 刷新界面调用postInvalidate()能在非UI线程刷新
     */
    public synchronized void setProgress(int progress) {
        // Negative progress throws. Values above max are clamped, so with max 100,
        // setProgress(150) stores 100. postInvalidate lets this be called from any thread.
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }

    }

    /**
     * Stores the text only; it appears at the next redraw.
     */
    public void setTextStr(String textStr) {
        this.textStr = textStr;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }

    public int getCircle1ProgressColor() {
        return circle1ProgressColor;
    }

    public void setCircle1ProgressColor(int circle1ProgressColor) {
        this.circle1ProgressColor = circle1ProgressColor;
    }

    public int getCircle2ProgressColor() {
        return circle2ProgressColor;
    }

    public void setCircle2ProgressColor(int circle2ProgressColor) {
        this.circle2ProgressColor = circle2ProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public int getCentreDrawableId() {
        return centreDrawableId;
    }

    public void setCentreDrawableId(int centreDrawableId) {
        // Returns early for an unchanged id, avoiding a second decode; otherwise the new bitmap is
        // decoded at once and a redraw is posted.
        if (this.centreDrawableId == centreDrawableId) {
            return;
        }

        this.centreDrawableId = centreDrawableId;
        centreBitmap = BitmapFactory.decodeResource(getResources(), centreDrawableId);
        postInvalidate();
    }

}
