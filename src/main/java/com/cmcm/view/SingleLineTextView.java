/*
 * Draws one line of text straight onto the canvas with its own Paint instead of TextView's
 * drawing, and never calls the superclass draw. Text, size, colour and shadow come from the
 * SingleLineTextView styleable at construction. onMeasure wraps the pre-measured text plus padding
 * unless the size is exact, and onDraw shrinks the text until it fits the width and centres it
 * both ways.
 */
package com.cmcm.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class SingleLineTextView extends TextView
{

	private Paint paint;
	/**
	 * 文本大小
	 */
	private int textSize;
	/**
	 * 文本颜色
	 */
	private int textColor;
	/**
	 * 文本
	 */
	private String text;
	/**
	 * 阴影颜色
	 */
	private int shadowColor;
	/**
	 * 阴影距左边距离
	 */
	private int shadowDx;
	/**
	 * 阴影距顶部距离
	 */
	private int shadowDy;
	/**
	 * 阴影圆角
	 */
	private float shadowRadius;
	/**
	 * 文本框高度
	 */
	private float textHeight;
	/**
	 * 文本宽度
	 */
	private float textWidth;

	public SingleLineTextView(Context context){
		this(context, null);
	};

	public SingleLineTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);

	}

	public SingleLineTextView(Context context, AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		TypedArray ta = context.obtainStyledAttributes(attrs,
				R.styleable.SingleLineTextView, defStyleAttr, 0);
		// Attributes are read by their index within the styleable. Missing text becomes empty so
		// measureText never sees null, and the size defaults to 16sp converted to pixels.
		this.text = ta.getString(5);
		if (this.text == null) this.text = "";
		this.textSize = ta.getDimensionPixelSize(
				6,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
						16, getResources().getDisplayMetrics()));
		this.textColor = ta.getColor(4,
				Color.BLACK);
		this.shadowColor = ta.getColor(
				0, Color.TRANSPARENT);
		this.shadowDx = ta.getInteger(1,
				0);
		this.shadowDy = ta.getInteger(2,
				0);
		this.shadowRadius = ta.getFloat(
				3, 0f);
		ta.recycle();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(textSize);
		paint.setColor(textColor);
		paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		// 获得文本宽度
		textWidth = paint.measureText(text);
		// 获取获得文本高度高
		FontMetrics fm = paint.getFontMetrics();
		// Line height without leading, e.g. an ascent of -30 and a descent of 8 give 38.
		textHeight = fm.descent - fm.ascent;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int wModel = MeasureSpec.getMode(widthMeasureSpec);
		int hModel = MeasureSpec.getMode(heightMeasureSpec);
		int wSize = MeasureSpec.getSize(widthMeasureSpec);
		int hSize = MeasureSpec.getSize(heightMeasureSpec);

		int realWidth = 0;
		int realHeight = 0;
		if (wModel != MeasureSpec.EXACTLY)
		{
			// Adding 0.5 before the int cast rounds to nearest, e.g. a text width of 120.6 becomes
			// 121 plus padding.
			realWidth = getPaddingLeft() + (int) (textWidth + 0.5)
					+ getPaddingRight();
		} else
		{
			realWidth = wSize;
		}
		if (hModel != MeasureSpec.EXACTLY)
		{
			realHeight = getPaddingTop() + (int) (textHeight + 0.5)
					+ getPaddingBottom();
		} else
		{
			realHeight = hSize;
		}

		setMeasuredDimension(realWidth, realHeight);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Shrinking changes the textSize and textWidth fields themselves, so a reduced size
		// persists across later draws. The post-decrement passes the current value first, so the
		// first pass repeats the existing size and the reduction starts on the second pass.
		if (textWidth > getWidth())
		{
			while (textWidth > getWidth())
			{
				paint.setTextSize(textSize--);
				textWidth = paint.measureText(text);
			}
		}
		FontMetrics fm = paint.getFontMetrics();

		// Paint.FontMetrics的同名参数解析
		// top 表示坐baseline之上 拟绘制的最高字符的最大值。该值为负数。
		// ascent 表示坐baseline之上 为了使Paint的文本摆放美观的推荐值。该值为负数。
		// Leading表示上一行的descent与下一行的top之间的 额外间距。如果为0，则这两个值 正好相互抵消。
		// descent 表示坐baseline之下 为了使Paint的文本摆放美观的推荐值。该值为正数。
		// bottom表示坐baseline之下 拟绘制的最低字符的最大值。该值为正数。

		// 由于该View绘制的高度值等于上述fontMetrics的descent 与 ascent
		// 的差值即该View绘制的高度，其不包含 leading 数据，故drawText时的baseline
		// 不能直接将View.getHeight()的值变成2 将可能导致绘制文本的baseline 偏下
		float baseline = (getHeight() - (fm.descent + fm.ascent)) / 2;

		// The left edge (width - textWidth) / 2 centres the text horizontally. For the baseline, a
		// height of 60 with ascent -30 and descent 8 gives (60 - (-22)) / 2 = 41, so the glyphs
		// span 11 to 49, with 11 pixels free above and below.
		canvas.drawText(text,
				(getWidth() - textWidth) / 2,
				baseline,
				paint);
	}
}
