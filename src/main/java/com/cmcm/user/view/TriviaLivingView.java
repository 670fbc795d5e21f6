/*
 * Draws three gradient-filled rounded bars whose bottoms stay on the view's bottom edge while
 * their tops rise and fall. onSizeChanged lays the bars out from the view size, then animHandler
 * moves each top by 2 px every 30 ms, reversing at the top edge and at one segment height above
 * the bottom. The tick is a self-reposting message 768 that visibility, attach and detach
 * callbacks start or remove.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;

/**
 * 动画View .
 *
 */

public class TriviaLivingView extends View {

    private Paint paint;
    private Context context;

    private int width;
    private int height;
    private float centerX;

    private float segmentWidth; //宽度
    private float segmentHeight; //Y轴方向的间距
    private float bottom;

    private RectF rectLeft = new RectF();
    private RectF rectMiddle = new RectF();
    private RectF rectRight = new RectF();

    /**
     * Holds the same RectF objects as the three fields, so what the handler moves through the
     * array is what onDraw paints.
     */
    private RectF[] rects = new RectF[]{rectLeft, rectMiddle, rectRight};

    private int stateOne = 1;
    private int stateTwo = 2;
    private int stateThree = 2;

    /**
     * Direction per bar, copied from the field values at creation: 1 moves the top up, 2 moves it
     * down, so the left bar starts rising and the others falling.
     */
    private int[] states = new int[]{stateOne, stateTwo, stateThree};

    public TriviaLivingView(Context context) {
        super(context);
        init(context);
    }

    public TriviaLivingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TriviaLivingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#FF00FEFF"));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;

        // For a 100 x 50 view: segmentWidth 20.5, segmentHeight 5.5, centerX 50, giving left (0,
        // 44.5, 20.5, 50), middle (39.75, 25, 60.25, 50) and right (79.5, 0, 100, 50).
        centerX = width * 1.0f / 2;
        segmentWidth = width * 1.0f / 5 + 0.5f;
        segmentHeight = height * 1.0f / 10 + 0.5f;

        bottom = height;

        rects[0].set(0, bottom - segmentHeight, segmentWidth, bottom);
        rects[1].set(centerX - segmentWidth / 2, bottom / 2, centerX + segmentWidth / 2, bottom);
        rects[2].set(width - segmentWidth, 0, width, bottom);

        // Starts the loop once sizes exist, unless a tick is already queued.
        if (animHandler != null && !animHandler.hasMessages(768)) {
            animHandler.sendEmptyMessage(768);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //渐变色
        LinearGradient mGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0,
                new int[]{context.getResources().getColor(R.color.trivia_btn_start_color),
                        context.getResources().getColor(R.color.trivia_btn_end_color)},
                null, Shader.TileMode.REPEAT);
        // A fresh gradient across the measured width is built on each draw and replaces the
        // paint's plain color.
        paint.setShader(mGradient);

        for (int i = 0; i < rects.length; i++) {

            canvas.drawRoundRect(rects[i], 15, 15, paint);
        }
    }

    Handler animHandler = new Handler() {   //动画更新
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            for (int i = 0; i < rects.length; i++) {
                // Direction flips only once a limit is reached or passed; a top moving up from 1
                // reaches -1, then flips and returns to 1.
                if (rects[i].top <= 0 && states[i] != stateTwo) {
                    states[i] = stateTwo;       //上移-->下移
                } else if (rects[i].top >= bottom - segmentHeight && states[i] != stateOne) {
                    states[i] = stateOne;       //下移-->上移
                }

                if (states[i] == stateOne) {
                    rects[i].set(rects[i].left, rects[i].top - 2, rects[i].right, rects[i].bottom);

                } else {
                    rects[i].set(rects[i].left, rects[i].top + 2, rects[i].right, rects[i].bottom);
                }

            }

            postInvalidate();
            // Reposting keeps the animation going until removeMessages cancels it.
            if (animHandler != null) {
                animHandler.sendEmptyMessageDelayed(768, 30);
            }
        }
    };

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (animHandler != null) {
            // Clears any queued tick first so at most one loop runs, then restarts only when the
            // reported visibility is VISIBLE.
            animHandler.removeMessages(768);
            if (visibility == VISIBLE && !animHandler.hasMessages(768)) {
                animHandler.sendEmptyMessage(768);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (animHandler != null) {
            animHandler.removeMessages(768);
            if (getVisibility() == VISIBLE && !animHandler.hasMessages(768)) {
                animHandler.sendEmptyMessage(768);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animHandler != null) {
            // Stops the loop once the view leaves the window.
            animHandler.removeMessages(768);
        }
    }

}
