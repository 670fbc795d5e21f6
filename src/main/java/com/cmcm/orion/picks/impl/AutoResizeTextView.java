/*
 * A TextView that, before each measure, shrinks its paint text size one dp at a time. It stops
 * when the text fits the width from the measure spec or when the size reaches a 16 dp floor.
 */
package com.cmcm.orion.picks.impl;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class AutoResizeTextView extends TextView {
    /**
     * The floor in dp, multiplied by screen density so it can be compared with pixel sizes.
     */
    private float minTextSizeDp = 16.0f;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence textString = getText();
        float textSize = getTextSize();
        // E.g. at density 3 and 60px the floor is 48px, so it takes at most four 3px steps (57,
        // 54, 51, 48) before the loop stops.
        while (textSize > DisplayUtils.getDensity(getContext()) * this.minTextSizeDp) {
            TextPaint paint = getPaint();
            float desiredTextWidth = paint.measureText(textString, 0, textString.length());
            new StringBuilder("onMeasure: textViewWidth = ").append(MeasureSpec.getSize(widthMeasureSpec));
            // The width is the spec size, whatever the spec mode.
            if (desiredTextWidth <= ((float) MeasureSpec.getSize(widthMeasureSpec))) {
                break;
            }
            textSize -= DisplayUtils.getDensity(getContext());
            // Only the paint changes, and the next pass measures the text with the new size.
            paint.setTextSize(textSize);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
