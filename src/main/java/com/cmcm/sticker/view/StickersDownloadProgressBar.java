/*
 * Draws a pill-shaped download progress bar: a rounded background track, then a white rounded bar
 * whose length follows the progress value. setProgress stores the value and asks for a redraw.
 */
package com.cmcm.sticker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.cmcm.shorts.R;

public class StickersDownloadProgressBar extends View {

    private static final String TAG = StickersDownloadProgressBar.class.getCanonicalName();

    private Paint paint = null;
    private RectF rect = null;
    private final int backgroundColor;
    private final int progressColor;
    private float progress;

    public StickersDownloadProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        backgroundColor = getResources().getColor(R.color.bg_progress_sticker_download);
        progressColor = Color.WHITE;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        rect = new RectF();
    }

    public StickersDownloadProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickersDownloadProgressBar(Context context) {
        this(context, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The end caps are half circles whose diameter is the view height. A track 100 wide and 20
        // high gets caps 20 wide and a straight middle from 10 to 90.
        int sideRect = getHeight();
        int sideLen = sideRect / 2;
        int measuredWidth = getWidth();
        int measuredHeight = getHeight();
        paint.setColor(backgroundColor);
        rect.set(0, 0, sideRect, measuredHeight);
        // Sweeping 180 degrees from 90 draws the left half of the circle, and from 270 the right
        // half.
        canvas.drawArc(rect, 90, 180, false, paint);
        rect.set(measuredWidth - sideRect, 0, measuredWidth, measuredHeight);
        canvas.drawArc(rect, 270, 180, false, paint);
        rect.set(sideLen, 0, measuredWidth - sideLen, measuredHeight);
        canvas.drawRect(rect, paint);
        // Nothing is drawn over the track when progress is zero or negative.
        if (Float.compare(progress, 0.0f) > 0) {
            // Progress scales only the width between the caps. With width 100, height 20 and
            // progress 0.5 this gives 40, so the bar runs from 0 to 60, caps included.
            int progressWidth = (int) ((measuredWidth - sideRect) * progress);

            paint.setColor(progressColor);
            rect.set(0, 0, sideRect, measuredHeight);
            canvas.drawArc(rect, 90, 180, false, paint);
            // The right cap moves with the progress width, so the bar's rounded end follows its
            // length.
            rect.set(progressWidth, 0, sideRect + progressWidth, measuredHeight);
            canvas.drawArc(rect, 270, 180, false, paint);
            rect.set(sideLen, 0, sideLen + progressWidth, measuredHeight);
            canvas.drawRect(rect, paint);
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // postInvalidate allows this to be called from a thread other than the UI thread.
        postInvalidate();
    }

}
