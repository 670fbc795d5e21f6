/*
 * Draws its image clipped to a circle, optionally inside one or two border rings, with an optional
 * edit caption and a corner badge bitmap. Border settings come from XML attributes or setBorder,
 * and updatePadding shifts the left padding by the ring width. loadImage shows a default resource
 * while a URL loads and applies the result only if that URL is still the latest request. onDraw
 * falls back to plain ImageView drawing until the view is measured and holds a BitmapDrawable.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.cm.common.device.DeviceUtils;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AccountInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;

public class RoundImageView extends ImageView {

	private int borderWidth = 0;
	private int borderColor = 0;
	private int innerBorderColor = 0;
	private final int defaultSize = 0;
	private Paint paint;
	private int measuredWidth = 0;
	private int measuredHeight = 0;
	private int shadowColor = 0;
	int paddingOffset = 0;
	/**
	 * the url where the iamge is loading, store the url of the latest loading
	 * action
	 */
	private String imageUrl;
	private BitmapDrawable labelBitmap = null;
	int labelWidth = 0;
	int labelHeight = 0;
	boolean showEditLabel;

	/**
	 * Sets the border directly without recalculating padding, unlike setBorder.
	 */
	public RoundImageView(Context context, int boder_color, int border_size) {
		super(context);
		borderColor = boder_color;
		borderWidth = border_size;
	}

	public RoundImageView(Context context) {
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Uses one color for both rings, so a non-zero color yields a padding offset of twice the
	 * width, if updatePadding has not already set one.
	 */
	public final void setBorder(int size, int color) {
		this.borderWidth = size;
		innerBorderColor = color;
		borderColor = color;
		updatePadding();
		invalidate();
	}

	/**
	 * Computes the ring offset only once: a non-zero paddingOffset returns early, so later border
	 * changes do not shift the padding again. E.g. width 3 with both colors gives 6, with one
	 * color gives 3. The offset is added to the left padding only, which onDraw subtracts from the
	 * clip radius.
	 */
	private void updatePadding() {
		if (paddingOffset != 0) {
			return;
		}

		if ( (innerBorderColor != 0) && (borderColor != 0)) {
			paddingOffset = this.borderWidth * 2;
		} else if ( (innerBorderColor != 0) && (borderColor == 0)) {
			paddingOffset = this.borderWidth;
		} else if ( (innerBorderColor == 0) && (borderColor != 0)) {
			paddingOffset = this.borderWidth;
		} else {
			paddingOffset = 0;
		}

		setPadding(getPaddingLeft() + paddingOffset, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	}

	/**
	 * Reads border width, ring colors and shadow color from the roundedimageview attributes, sets
	 * padding from them, then reads the badge size from the theme.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderWidth = ta.getDimensionPixelSize(R.styleable.roundedimageview_riv_border_width, 0);
		borderColor = ta.getColor(R.styleable.roundedimageview_riv_border_outer_color, 0);
		innerBorderColor = ta.getColor(R.styleable.roundedimageview_riv_border_color, 0);
		shadowColor = ta.getColor(R.styleable.roundedimageview_riv_shadow_color, 0);
		updatePadding();
		readThemeAttributes(context, attrs);
		ta.recycle();
	}


	/**
	 * Reads the badge width and height from the EmojiTextView styleable, each defaulting to 11dp,
	 * and returns early when attrs or context is null.
	 */
	private void readThemeAttributes(Context context, AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		if (context == null) {
			return;
		}
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.EmojiTextView, 0, 0);
		if (a != null) {
			setLabelSize(
					a.getDimensionPixelSize(R.styleable.EmojiTextView_labelWidth, DeviceUtils.dipToPx(context, 11.0F)),
					a.getDimensionPixelSize(R.styleable.EmojiTextView_labelHeight, DeviceUtils.dipToPx(context, 11.0F)));
			a.recycle();
		} else {
			setLabelSize(DeviceUtils.dipToPx(context, 11.0F), DeviceUtils.dipToPx(context, 11.0F));
		}
	}

	public final void setLabelSize(int labelWidth, int labelHeight) {
		this.labelWidth = labelWidth;
		this.labelHeight = labelHeight;
	}

	public void setLabelBitmap(BitmapDrawable labelBitmap) {
		this.labelBitmap = labelBitmap;
	}

	/**
	 * Maps a verification type to its icon; VERIFIED_IMG_NONE removes the badge, and any other
	 * icon is cast to BitmapDrawable.
	 */
	public void setVirefiedType(int type) {
		int iconRes = AccountInfo.getVerifiedIcon(type);
		if (iconRes == AccountInfo.VERIFIED_IMG_NONE) {
			setLabelBitmap(null);
		} else {
			setLabelBitmap((BitmapDrawable) getContext().getResources().getDrawable(iconRes));
		}
	}

	/**
	 * Shows defaultRes unless this same URL is already displayed, and records url as the latest
	 * request. Both callbacks compare against that record, so a result for an older URL that
	 * finishes late is dropped.
	 */
	public final void loadImage(final String url, final int defaultRes) {
		if (TextUtils.isEmpty(url) || !TextUtils.equals(url, imageUrl) || getDrawable() == null) {
			setImageResource(defaultRes);
		}
		imageUrl = url;
		Commons.loadImageIntoView(url, this, new Commons.preloadImageCallback() {
			@Override
			public void onLoaded(String s, View view, Bitmap bitmap) {
				if (bitmap != null && url.equals(imageUrl)) {
					MainThreadHandler.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the main thread because another loadImage call may
							// have changed imageUrl between the callback and this run.
							if (bitmap != null && url.equals(imageUrl) ) {
								setImageBitmap(bitmap);
							}
						}
					});
				}
			}

			@Override
			public void onFailed(String s, View view, FailReason failReason) {
				MainThreadHandler.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						// A failed load falls back to the default only if no newer URL has been
						// requested since.
						if (TextUtils.equals(url, imageUrl)) {
							setImageResource(defaultRes);
						}
					}
				});
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Cached so onDraw can tell whether a measure pass has happened; both stay 0 until then.
		measuredWidth = getMeasuredWidth();
		measuredHeight = getMeasuredHeight();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Drawable drawable = getDrawable();

		if (drawable == null) {
			super.onDraw(canvas);
			return;
		}

		if (!(drawable instanceof BitmapDrawable)) {
			super.onDraw(canvas);
			return;
		}

		if (measuredHeight <= 0) {
			super.onDraw(canvas);
			return;
		}

		if (measuredWidth <= 0) {
			super.onDraw(canvas);
			return;
		}

		// radius of the bitmap circle inside the rings
		int radius = 0;
		// Removes any background on each custom draw, so only the circle and rings are painted.
		setBackground(null);
		// Uses the drawable's own paint, so the xfermode set below also applies when super.onDraw
		// draws the bitmap.
		paint = ( (BitmapDrawable) drawable).getPaint();

		// Rings are filled circles drawn largest first, so each inner fill covers the middle of
		// the outer and only a band of borderWidth shows. E.g. an 80x100 view with width 4 and
		// both colors: radius 80/2 - 8 = 32, outer fill at 40, inner at 36, then the image circle.
		if ( (innerBorderColor != 0) && (borderColor != 0)) {
			radius = (measuredWidth < measuredHeight ? measuredWidth : measuredHeight) / 2 - this.borderWidth * 2;
			drawRing(canvas, radius + this.borderWidth * 2, borderColor);
			drawRing(canvas, radius + this.borderWidth, innerBorderColor);
		} else if ( (innerBorderColor != 0) && (borderColor == 0)) {
			radius = (measuredWidth < measuredHeight ? measuredWidth : measuredHeight) / 2 - this.borderWidth;
			drawRing(canvas, radius + this.borderWidth, innerBorderColor);
		} else if ( (innerBorderColor == 0) && (borderColor != 0)) {
			radius = (measuredWidth < measuredHeight ? measuredWidth : measuredHeight) / 2 - this.borderWidth;
			drawRing(canvas, radius + this.borderWidth, borderColor);
		} else {
			radius = (measuredWidth < measuredHeight ? measuredWidth : measuredHeight) / 2;
		}


		final RectF rectF = new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight());
		// Draws in an offscreen layer so the SRC_IN bitmap is masked only by the black circle
		// drawn below, not by the rings already on the canvas.
		final int savecount = canvas.saveLayer(rectF, null, Canvas.ALL_SAVE_FLAG);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff000000);
		// The mask radius is reduced by the left padding, which includes paddingOffset, so the
		// image stays clear of the rings.
		canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, radius - getPaddingLeft(), paint);
		final Xfermode xfermode = paint.getXfermode();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		super.onDraw(canvas);

		// Restores the drawable paint's previous xfermode so later draws of the same drawable are
		// not masked.
		paint.setXfermode(xfermode);
		if (showEditLabel) {
			// Scales a 16px caption by the smaller screen ratio against 480x800, e.g. 1080x1920
			// gives min(2.25, 2.4) * 16 = 36.
			int size = Math.round(16 * Math.min(
					( (float) BloodEyeApplication.screenWidth / 480f),
					( (float) BloodEyeApplication.screenHeight / 800f)));
			Paint paint = new Paint();
			paint.setColor(getResources().getColor(R.color.black_transsparent_40));
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			RectF bgRectF = new RectF(0, 0, DimenUtils.dpToPx(70.0F), DimenUtils.dpToPx(70.0F));
			Paint txtPaint = new Paint();
			txtPaint.setColor(Color.WHITE);
			txtPaint.setTextSize(size);
			// Starts at 30° and sweeps 120° in a 70dp square without the center, which fills a
			// band along the bottom of that square behind the caption.
			canvas.drawArc(bgRectF, 30, 120, false, paint);
			canvas.drawText(getContext().getResources().getString(R.string.user_info_edit), DimenUtils.dpToPx(25.0F), DimenUtils.dpToPx(65.0F), txtPaint);
		}
		if (labelBitmap != null) {
			final int labelRadiu = labelWidth / 2;
			final float pivot = 1.414f;
			// Moves the badge inward from the bounding square's corner toward the circle's edge.
			// E.g. radius 50 and label width 22: (70.7 - 15.6 - 50) / 1.414 + 0.5 ≈ 4.1, truncated
			// to 4, then 1dp added.
			int offset = (int) ( (radius * pivot - labelRadiu * pivot - radius) / 1.414 + 0.5)
					+ DimenUtils.dpToPx(1.0F);
			// A labelWidth-sided square ending offset pixels short of center plus radius; both
			// axes use measuredWidth / 2 as the center.
			final Rect rect = new Rect(
					measuredWidth / 2 + radius - labelWidth - offset,
					measuredWidth / 2 + radius - labelWidth - offset,
					measuredWidth / 2 + radius - offset,
					measuredWidth / 2 + radius - offset);
			//bounds 图片显示在 View 中的位置和大小。
			canvas.drawBitmap(labelBitmap.getBitmap(), null, rect, labelBitmap.getPaint());
		}
		canvas.restoreToCount(savecount);
	}

	/**
	 * Fills a whole circle centered in the view with the drawable's paint; onDraw supplies ring
	 * radii from outermost to innermost.
	 */
	private void drawRing(Canvas canvas, int radius, int ringColor) {
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setColor(ringColor);

		paint.setStyle(Paint.Style.FILL);

		canvas.drawCircle(measuredWidth / 2, measuredHeight / 2, radius, paint);
	}
}
