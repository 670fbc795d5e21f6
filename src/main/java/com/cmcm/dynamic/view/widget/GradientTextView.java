/*
 * Draws its text with a horizontal color gradient whose stops come from styled attributes. Each
 * onDraw builds a LinearGradient across the measured width and sets it as the paint's shader
 * before TextView draws.
 */
package com.cmcm.dynamic.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * 渐变色TextView
 */
public class GradientTextView extends TextView {
    private int startColor;
    private int middleColor;
    private int endColor;

    public GradientTextView(Context context) {
        this(context, null);
    }

    public GradientTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public GradientTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GradientTextView);
        if (a != null) {
            // Attributes are read by index, with defaults used when unset; the same TypedArray is
            // recycled right after.
            startColor = a.getColor(2, 0xff00d7fe);
            middleColor = a.getColor(1, 0xffffffff);
            endColor = a.getColor(0, 0xfffe00ff);
            a.recycle();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = this.getPaint();
        int[] colorArray;
        // A middle color equal to opaque white, the default, counts as unset and gives a two-stop
        // gradient, so white cannot be picked as a middle stop.
        if (middleColor != 0xffffffff) {
            colorArray = new int[]{startColor, middleColor, endColor};
        } else {
            colorArray = new int[]{startColor, endColor};
        }
        // The shader is rebuilt on every draw from the current measured width; null positions
        // space the stops evenly from x 0 to the full width.
        LinearGradient linearGradient = new LinearGradient(0, 0, getMeasuredWidth(), 0, colorArray, null, Shader.TileMode.REPEAT);
        paint.setShader(linearGradient);
        super.onDraw(canvas);
    }
}
