/*
 * Draws a colored tag shape with centered white text into an offscreen bitmap and then paints that
 * bitmap onto the view. The shape and text are built once per measure pass in onMeasure and stored
 * in the bitmap and paint fields. onDraw only composites that bitmap, so a measure pass must
 * happen before the first draw. The width is fixed by the caller and the height is 32 dp.
 */
package com.cmcm.user.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.View;

import com.cmcm.shorts.utils.DimenUtils;

public class MainHostTagView extends View {

	private Paint paint;
	private Bitmap bitmap;
	private String color;
	private String text;
	private int width;
	private int height;

	public MainHostTagView(Context context, int width, String color, String text) {
		super(context);
		this.width = width;
		height = DimenUtils.dpToPx(32);
		this.color = color;
		this.text = text;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// This plain paint is the one onDraw uses to blit the bitmap; the local paint below is
		// used only to build the bitmap.
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

        Paint mPaint;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        // Color.parseColor throws IllegalArgumentException if the stored color string cannot be
        // parsed.
        mPaint.setColor(Color.parseColor(color));
        mPaint.setStyle(Paint.Style.FILL);

        // The bitmap is 40 px wider than the given width, which leaves room for the slanted right
        // edge; for example, width 100 gives a 140 px bitmap.
        bitmap = Bitmap.createBitmap(width + 40, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Path path = new Path();
        // The path has a slanted right side: the top edge runs to width+30 and the bottom edge to
        // width-12. With width 100 the top ends at 130 and the bottom ends at 88.
        path.moveTo(0, 0);
        path.lineTo(width + 30, 0);
        path.lineTo(width + 30 - 42, height);
        path.lineTo(0, height);
        path.close();

        canvas.drawPath(path, mPaint);

        mPaint.setTextSize(DimenUtils.dpToPx(13));
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The y value is the text baseline, so the glyphs sit mostly above the vertical middle.
        // The center x is width/2, found by integer division.
        canvas.drawText(text, width / 2, (height / 2) + 1, mPaint);
	}

	@Override
	protected void onDraw(Canvas canvas) {
        // The offscreen layer matches the bitmap size and draws back at alpha 250 out of 255, so
        // the whole tag is very slightly translucent.
        int layer = canvas.saveLayerAlpha(0, 0, width + 40, height, 250, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

		super.onDraw(canvas);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		canvas.restoreToCount(layer);
	}
}
