/*
 * Shows text over a stretched drawable that is tinted with a caller-supplied color. onMeasure
 * rescales the drawable to the measured size after each measure pass. onDraw draws it into a
 * layer, recolors only the pixels the drawable covers, and then lets TextView draw the text on
 * top. A parseable color must be set with setColor before the first draw.
 */
package com.cmcm.user.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.widget.TextView;

import com.cmcm.shorts.R;

public class MainHostTagView2 extends TextView {

	private Paint paint;
    private Bitmap bitmap;
    private String color;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (paint == null) {
        	paint = new Paint();
        }
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setFilterBitmap(true);

		bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.rectangle);

		Bitmap bmp = bitmap;
        int oldWidth = getMeasuredWidth();
        int oldHeight = getMeasuredHeight();
        int bmpW = bmp.getWidth();
        int bmpH = bmp.getHeight();

        Matrix matrix = new Matrix();
        // The scale factors stretch the drawable to the measured size; for example, a 20x10 bitmap
        // in a 200x40 view is scaled by 10 and 4.
        matrix.postScale(1.0f * oldWidth / bmpW, 1.0f * oldHeight / bmpH);

        // The bitmap is only rescaled when it has a positive size; otherwise the decoded bitmap is
        // kept as it is.
        if (bmpW > 0 && bmpH > 0) {
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmpW, bmpH, matrix, true);
        }
        bitmap = bmp;
    }

    public void setColor(String color) {
        this.color = color;
    }

	@Override
	protected void onDraw(Canvas canvas) {

        int layer = canvas.saveLayer(0, 0, getMeasuredWidth(), getMeasuredHeight(), paint, Canvas.ALL_SAVE_FLAG);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
		canvas.drawBitmap(bitmap, 0, 0, paint);

		// SRC_ATOP paints the color only where the layer already has pixels, so the drawable's
		// shape takes the color and its transparent areas stay clear.
		canvas.drawColor(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);

		canvas.restoreToCount(layer);

		// super.onDraw runs after the layer is restored, so the text is drawn above the tinted
		// background instead of being recolored.
		super.onDraw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	protected MainHostTagView2() {
		super(null);
	}
}
