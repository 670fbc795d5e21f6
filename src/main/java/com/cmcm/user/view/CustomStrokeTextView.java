package com.cmcm.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * Draws an outline by rendering a second stroke-styled TextView beneath this one.
 */
public class CustomStrokeTextView extends TextView {

    private TextView strokeView = null;

    /**
     * Instantiates a new custom stroke text view.
     *
     * @param context
     * the context
     */
    public CustomStrokeTextView(Context context) {
        this(context, null);
    }

    /**
     * Instantiates a new custom stroke text view.
     *
     * @param context
     * the context
     * @param attrs
     * the attrs
     */
    public CustomStrokeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    /**
     * Instantiates a new custom stroke text view.
     *
     * @param context
     * the context
     * @param attrs
     * the attrs
     * @param defStyle
     * the def style
     */
    public CustomStrokeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Built from the same attrs so size and font match. It is never added to the hierarchy, so
        // this view measures, lays out and draws it itself.
        strokeView = new TextView(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomStrokeTextView);
        // The default 0xFFFFFF has zero alpha, so without the attribute the outline is
        // transparent.
        int textColor = a.getColor(0, 0xFFFFFF);
        // The default stroke width is 4 pixels.
        float strokeWidth = a.getFloat(1, 4);

        TextPaint tp1 = strokeView.getPaint();
        tp1.setStyle(Paint.Style.STROKE);
        tp1.setStrokeWidth(strokeWidth);

        strokeView.setTextColor(textColor);
        strokeView.setGravity(getGravity());

        a.recycle();

    }

    @Override
    /**
     * Sets the layout params.
     *
     * @param layoutParams
     * the new layout params
     */
    public void setLayoutParams(ViewGroup.LayoutParams layoutParams) {
        super.setLayoutParams(layoutParams);
        strokeView.setLayoutParams(layoutParams);
    }

    @Override
    /**
     * On measure.
     *
     * @param widthMeasureSpec
     * the width measure spec
     * @param heightMeasureSpec
     * the height measure spec
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        CharSequence strokeText = strokeView.getText();
        CharSequence text = getText();
        // Text is copied to the outline only when measuring; a setText that triggers no re-measure
        // leaves the outline stale.
        boolean textChanged = strokeText == null || !strokeText.equals(text);
        if (textChanged) {
            strokeView.setText(getText());
            postInvalidate();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        strokeView.measure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    /**
     * On layout.
     *
     * @param changed
     * the changed
     * @param left
     * the left
     * @param top
     * the top
     * @param right
     * the right
     * @param bottom
     * the bottom
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        strokeView.layout(left, top, right, bottom);
    }

    @Override
    /**
     * On draw.
     *
     * @param canvas
     * the canvas
     */
    protected void onDraw(Canvas canvas) {
        // The outline is drawn first so the normal text covers the inner half of the stroke.
        strokeView.draw(canvas);
        super.onDraw(canvas);
    }
}
