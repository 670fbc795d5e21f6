/*
 * Draws an outline under its text. onDraw lays the same text out again with a stroke-style copy of
 * the text paint and draws it from the view origin, then lets TextView paint the filled text on
 * top. Stroke color and width come either from constructor arguments or from the StrokeTextView
 * styled attributes.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * desc: TextView that can be stroked (outlined)
 */

public class LinefeedsStrokeTextView extends TextView {
    private int strokeColor;
    private float strokeWidth;
    /**
     * Starts true, so a view from any constructor is stroked.
     */
    private boolean strokeEnabled = true;


    public LinefeedsStrokeTextView(Context context, int color, float strokeWidth) {
        super(context);
        this.strokeColor = color;
        this.strokeWidth = strokeWidth;
    }


    public LinefeedsStrokeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
        // Indexes 0 and 1 are the color and dimension entries of StrokeTextView. The 0xFFFFFF
        // default has a zero alpha byte, so with no color attribute the stroke is transparent;
        // with no width attribute the width is 0.
        strokeColor = styledAttrs.getColor(0, 0xFFFFFF);
        strokeWidth = styledAttrs.getDimension(1, 0f);
        styledAttrs.recycle();
    }


    public LinefeedsStrokeTextView(Context context, AttributeSet attrs, int defStyle, int color, float strokeWidth) {
        super(context, attrs, defStyle);
        this.strokeColor = color;
        this.strokeWidth = strokeWidth;
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (strokeEnabled) {
            TextPaint textPaint = getPaint();
            CharSequence currentTextColor = getText();

            // Copies size, typeface, flags and alpha so the outline matches the filled glyphs;
            // only the color and stroke width differ.
            TextPaint strokePaint = new TextPaint();
            strokePaint.setTextSize(textPaint.getTextSize());
            strokePaint.setTypeface(textPaint.getTypeface());
            strokePaint.setFlags(textPaint.getFlags());
            strokePaint.setAlpha(textPaint.getAlpha());
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setColor(strokeColor);
            strokePaint.setStrokeWidth(strokeWidth);
            int currentWidth = this.getWidth();
            Layout.Alignment alignment = getAlignment();
            new StringBuilder().append(currentWidth);
            new StringBuilder("gravity = ").append(getGravity());
            // Wraps at the full view width with line spacing 1.0 plus 0 and is drawn from the
            // top-left corner without any padding offset.
            StaticLayout staticLayout = new StaticLayout(currentTextColor, strokePaint, currentWidth, alignment, 1.0f, 0.0f, true);
            canvas.save();
            canvas.translate(0, 0);
            staticLayout.draw(canvas);
            canvas.restore();

        }


        // Runs after the stroke so the filled text lands on top of it.
        super.onDraw(canvas);

    }

    private Layout.Alignment getAlignment() {
        Layout.Alignment align;
        int gravity = getGravity();
        // Only exact Gravity.CENTER gives centered lines; CENTER_HORIZONTAL | TOP, for example,
        // gives ALIGN_NORMAL.
        if (gravity == Gravity.CENTER) {
            align = Layout.Alignment.ALIGN_CENTER;
        } else {
            align = Layout.Alignment.ALIGN_NORMAL;
        }
        return align;
    }
}
