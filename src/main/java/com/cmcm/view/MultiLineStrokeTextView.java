/*
 * Draws multiline text with an outline by drawing each line twice, first as a stroke in
 * borderColor and then as a fill in textColor. setText splits the text on newlines and precomputes
 * the widest line and the total height, which onMeasure uses when the size is not EXACTLY. The
 * sizes come from the paint's text size at the time setText runs, while textSize reaches the paint
 * only in onDraw.
 */
package com.cmcm.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.View;

public class MultiLineStrokeTextView extends View {
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 实际显示的 text;
	private String text;
	// 分行后的 text
	private String[] lines;
	// 文字大小

	private float textSize;
	// 画笔的边框宽度(像素);

	private float borderSize;
	// 画笔的边框颜色;

	private int borderColor;

	private int textColor;

	private String textStyle;
	// 控件应该显示的高度和宽度
	private int maxLineWidth;

	private int totalHeight;

	/**
	 * Applied to the paint only inside onDraw, and it neither triggers a redraw nor remeasures.
	 */
	public void setTextSize(float textSize) {
		this.textSize=textSize;
	}

	public void setTextColor(int textColor) {

		// 文字颜色作用于边框颜色
		this.borderColor = textColor;
	}

	public void setTextStyle(String textStyle) {
		this.textStyle = textStyle;
	}

	public void setBorderSize(float size) {
		this.borderSize = size;
	}

	public void setBorderColor(int color) {
		borderColor = color;
	}

	public MultiLineStrokeTextView(Context context) {
		super(context);
	}

	/**
	 * Null or empty text leaves lines null, so onDraw draws nothing and measuring gives only the
	 * padding. The widest line is truncated and padded by 5, so 120.7 px becomes 125, and each
	 * line adds descent minus ascent to the height.
	 */
	public void setText(String text) {

		this.text = text;
		maxLineWidth = 0;
		totalHeight = 0;

		if (TextUtils.isEmpty(text)){
			lines = null;
			return;
		}

		if (paint == null)
			return;

		// 把 text 按换行符分行
		lines = this.text.split("\n");
		// 获取最长的一行,并计算view的总高度
		for (int i = 0; i < lines.length; i++) {
			if (paint.measureText(lines[i]) > maxLineWidth) {
				maxLineWidth = (int) paint.measureText(lines[i]) + 5;
			}
			totalHeight += (int) (paint.getFontMetrics().descent - paint
					.getFontMetrics().ascent);
		}

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int width, height;
		// 有明确值的时候优先考虑实际的值, 而不是 wrap 和 match
		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = getPaddingLeft() + getPaddingRight() + maxLineWidth;
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, widthSize);
			}
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = getPaddingTop() + getPaddingBottom() + totalHeight;
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, heightSize);
			}
		}

		// 设置控件的宽度和高度
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ((lines == null) || (lines.length == 0))
			return;

		if (paint == null)
			return;

		// The first baseline is minus the ascent so the top of the first line sits at y 0, and
		// lines are drawn at x 0 with no padding applied.
		int baseline = -(int) paint.getFontMetrics().ascent;
		for (int i = 0; i < lines.length; i++) {

			// 设置画笔的边框宽度
			paint.setStrokeWidth(borderSize);
			// 设置画笔的边框样式
			paint.setStyle(Paint.Style.STROKE);
			paint.setTextSize(textSize);
			// 设置画笔的边框颜色
			paint.setColor(borderColor);
			canvas.drawText(lines[i], 0, baseline, paint);
			// 设置画笔的文字样式
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(textSize);
			// 设置画笔的文字颜色
			paint.setColor(textColor);
			canvas.drawText(lines[i], 0, baseline, paint);
			// Each baseline moves by one line height, which matches the height setText added for
			// each line.
			baseline += paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
		}
	}
}
