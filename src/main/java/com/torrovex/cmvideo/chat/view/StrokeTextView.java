/*
 * TextView that outlines its text. Before the normal draw, it paints the same string as a stroke
 * in borderColor with a stroke width of borderSize. The filled glyphs drawn afterwards then sit on
 * top of the outline. The border values come from constructor arguments, XML attributes or the
 * setters.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cmcm.shorts.R;

/**
 * 描边方式TextView.
 */
public class StrokeTextView extends TextView {

	/**
	 * Created on the first draw and reused on later draws.
	 */
	private TextPaint strokePaint;
	private int borderColor;
	private float borderSize;
	private boolean strokeEnabled = true;

	public StrokeTextView(Context context) {
		super(context);
	}

	public StrokeTextView(Context context, int borderColor, float borderSize) {
		super(context);
		this.borderColor = borderColor;
		this.borderSize = borderSize;
	}

	public StrokeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StrokeTextView);
		// Indices are positions in the StrokeTextView styleable array; an unset size gives a
		// zero-width stroke.
		this.borderColor = a.getColor(0, 0xFFFFFF);
		this.borderSize = a.getDimension(1, 0.0f);
		a.recycle();
	}

	public StrokeTextView(Context context, AttributeSet attrs, int defStyle, int borderColor, float borderSize) {
		super(context, attrs, defStyle);
		this.borderColor = borderColor;
		this.borderSize = borderSize;
	}

	/**
	 * Stores the color only; it appears on the next redraw.
	 */
	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public void setBorderSize(int borderSize) {
		this.borderSize = borderSize;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeEnabled) {
			if (strokePaint == null) {
				strokePaint = new TextPaint();
			}
			// Copying size, typeface, flags and alpha from the text paint makes the outline line
			// up with the glyphs drawn by the superclass.
			TextPaint p = getPaint();
			strokePaint.setTextSize(p.getTextSize());
			strokePaint.setTypeface(p.getTypeface());

			strokePaint.setFlags(p.getFlags());
			strokePaint.setAlpha(p.getAlpha());

			strokePaint.setStyle(Paint.Style.STROKE);
			strokePaint.setColor(borderColor);
			strokePaint.setStrokeWidth(borderSize);

			String text = getText().toString();

            // Equals paddingLeft plus half the free space between the paddings: width 200, text
            // 100, padding 10 left and 20 right gives (200 - 100 - 10) / 2 = 45 = 10 + (200 - 30 -
            // 100) / 2.
            float x = (getWidth() - strokePaint.measureText(text) - (getPaddingRight() - getPaddingLeft())) / 2;
			// Draws the whole text as one run at the first line's baseline.
			canvas.drawText(text, x, getBaseline(), strokePaint);
		}

		// Drawing the fill last covers the inner half of the stroke, so only the outer part shows
		// as a border.
		super.onDraw(canvas);
	}
}
