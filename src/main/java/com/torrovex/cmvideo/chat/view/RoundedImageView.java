/*
 * Paints the view's bitmap into a view-sized rectangle whose four corners use separately set
 * radii, in place of ImageView's own drawing. onDraw builds a BitmapShader from the current
 * drawable and fills a RoundRectShape with it. The corner setters only store values, so a change
 * shows on the next draw; nothing here asks for one.
 */
package com.torrovex.cmvideo.chat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.widget.ImageView;

import com.cm.common.common.DimenUtils;

public class RoundedImageView extends ImageView {

	public static final String TAG = "RoundedImageView";

	private float topLeftRadius;
	private float topRightRadius;
	private float bottomRightRadius;
	private float bottomLeftRadius;

	private RoundRectShape shape;
	/**
	 * Rebuilt on every draw from the latest bitmap; CLAMP with no local matrix maps bitmap pixels
	 * one to one from the view's top-left and stretches the edge pixels past the bitmap's size, so
	 * scaleType and padding have no effect.
	 */
	private BitmapShader shader;
	private Paint paint = new Paint();
	private Bitmap bitmap;
	private int maxSpace;

	/**
	 * 圆角
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if (getDrawable() != null) {
			// Requires the drawable to be a BitmapDrawable; any other drawable type fails the cast
			// with ClassCastException.
			bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
			shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP,
					BitmapShader.TileMode.CLAMP);
		}

		// The bitmap field keeps the last bitmap seen, so after the drawable is cleared the
		// previous image is still painted.
		if (bitmap != null) {
			shader = new BitmapShader(bitmap, BitmapShader.TileMode.CLAMP,
					BitmapShader.TileMode.CLAMP);
		}

		paint.setAntiAlias(true);
		paint.setShader(shader);
		// The shape follows the four corner radii as they are set now.
		shape = new RoundRectShape(new float[]{topLeftRadius, topLeftRadius, topRightRadius, topRightRadius,
				bottomRightRadius, bottomRightRadius, bottomLeftRadius, bottomLeftRadius}, null, null);
		// Sizing the shape to the whole view puts the rounded corners at the view's edges; the
		// radii are in pixels.
		shape.resize(getWidth(), getHeight());
		shape.draw(canvas, paint);
	}

	protected RoundedImageView(Context context) {
		super(context);
	}
	public float getTopLeftRadius() {
		return topLeftRadius;
	}

	public void setTopLeftRadius(float topLeftRadius) {
		this.topLeftRadius = topLeftRadius;
	}

	public float getTopRightRadius() {
		return topRightRadius;
	}

	public void setTopRightRadius(float topRightRadius) {
		this.topRightRadius = topRightRadius;
	}

	public float getBottomRightRadius() {
		return bottomRightRadius;
	}

	public void setBottomRightRadius(float bottomRightRadius) {
		this.bottomRightRadius = bottomRightRadius;
	}

	public float getBottomLeftRadius() {
		return bottomLeftRadius;
	}

	public void setBottomLeftRadius(float bottomLeftRadius) {
		this.bottomLeftRadius = bottomLeftRadius;
	}

    private int getMaxSpace() {
	    if (maxSpace <= 0) {
	        maxSpace = DimenUtils.dpToPx(getContext(), 350.0F);
        }
        return maxSpace;
    }
}
