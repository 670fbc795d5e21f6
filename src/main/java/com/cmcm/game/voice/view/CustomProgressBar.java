/*
 * Draws the normal progress bar, then adds two vertical tick marks at 10% and 50% of the clip
 * width. Each tick takes the active color once progress reaches that fraction of max, and the
 * inactive color otherwise. For example, with max 100 and progress 30, the first tick is active
 * (30 >= 10) and the second is inactive (30 < 50).
 */
package com.cmcm.game.voice.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cmcm.shorts.R;

public class CustomProgressBar extends ProgressBar {

    private Paint paint;

    private int activeColor;

    private int inactiveColor;

    private int barInset;

    public CustomProgressBar(Context context) {
        super(context);
        initPaint();
    }

    public CustomProgressBar(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        initPaint();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        // Each constructor calls this, and the null check builds the paint and colors only once
        // per instance.
        if (paint == null) {
            inactiveColor = Color.parseColor("#99D8D8D8");
            activeColor = Color.parseColor("#FFCF8400");
            paint = new Paint();
            paint.setColor(inactiveColor);
            paint.setAntiAlias(true);
            // The stroke width and the vertical inset both come from the same dimension resource.
            paint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.size_2));
            barInset = getResources().getDimensionPixelSize(R.dimen.size_2);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Tick positions are relative to the clip bounds, not to the view's full size.
        Rect bounds = canvas.getClipBounds();
        int width = bounds.right - bounds.left;
        int left = bounds.left;

        int currentValue = getProgress();
        int maxValue = getMax();
        // Integer division: when max is below 10, max / 10 is 0, so the first tick is always
        // active.
        if (currentValue >= maxValue / 10) {
            paint.setColor(activeColor);
        } else {
            paint.setColor(inactiveColor);
        }
        canvas.drawLine(left + width / 10, bounds.top + barInset, left + width / 10, bounds.bottom - barInset, paint);

        if (currentValue >= maxValue / 2) {
            paint.setColor(activeColor);
        } else {
            paint.setColor(inactiveColor);
        }
        canvas.drawLine(left + width / 2, bounds.top + barInset, left + width / 2, bounds.bottom - barInset, paint);
    }
}
