/*
 * Composes bitmaps and decodes small thumbnails. overlayBitmap scales and centre-crops a
 * background to cover an output the size of the foreground scaled by alpha, then draws the scaled
 * foreground over it. decodeScaledBitmap decodes a file and scales it to 60x60. The lazily created
 * singleton has no instance fields, and both working methods are static.
 */
package com.cmcm.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.meicam.nvcheez.utils.Util;

/**
 * 图片处理相应的功能支持。
 */
public class BitmapUtil {
	private static final String TAG = BitmapUtil.class.getCanonicalName();

    private static volatile BitmapUtil instance;

	private BitmapUtil() {
	}
	
    public static BitmapUtil getInstance() {
        // Double-checked locking; the volatile field keeps other threads from seeing a partly
        // built instance.
        if (instance == null) {
            synchronized (BitmapUtil.class) {
                if (instance == null) {
                    instance = new BitmapUtil();
                }
            }
        }
        return instance;
    }
	
	
	/**
	 * 将前景bitmap叠加到背景bitmap上。背景图被等比例缩放并居中裁切以填满输出区域.
	 * 
	 * @param bg
	 *            背景图，等比例缩放后居中绘制，超出输出区域的部分被裁切
	 * @param fg
	 *            前景图，按alpha缩放后居中绘制在背景图之上
	 * @param alpha
	 *            前景图的缩放比例，输出图片的大小为前景图按此比例缩放后的大小
	 * @return 返回的合成的bitmap
	 */
    public static Bitmap overlayBitmap(Bitmap bg, Bitmap fg, float alpha) {
		if (bg == null || fg == null || alpha <= 0) {
			return null;
		}

		if ((bg.getWidth() <= 0) || (bg.getHeight() <= 0) || fg.getWidth() <= 0 || fg.getHeight() <= 0) {
			return null;
		}

		int bgWidth = bg.getWidth();
		int bgHeight = bg.getHeight();
		int fgWidth = fg.getWidth();
		int fgHeight = fg.getHeight();

		// Sizes are truncated: a 100x50 foreground with alpha 0.5 gives a 50x25 output, while
		// alpha 0.001 gives 0 and returns null.
		int finalAlphaFgWidth = (int) (fgWidth * alpha);
		int finalAlphaFgHeight = (int) (fgHeight * alpha);
		if (finalAlphaFgWidth <= 0 || finalAlphaFgHeight <= 0) {
			return null;
		}

		float scale = 1;
		float dx = 0, dy = 0;
		float bgRatio = bgWidth / (float) (bgHeight);
		float fgRatio = finalAlphaFgWidth / (float) (finalAlphaFgHeight);

		// Example: a 400x200 background (ratio 2) with a 100x100 output (ratio 1) takes this
		// branch. scale = 100/200 = 0.5, so the background becomes 200x100, and dx = -(200-100)/2
		// = -50 centres it and crops 50 pixels per side.
		if (bgRatio > fgRatio) {
			scale = finalAlphaFgHeight / (float) (bgHeight);
			dx = (int) (-(scale * bgWidth - finalAlphaFgWidth) / 2.0f);

		} else {
			scale = finalAlphaFgWidth / (float) (bgWidth);
			dy = (int) (-(scale * bgHeight - finalAlphaFgHeight) / 2.0f);
		}

		Matrix elementMatrix = new Matrix();
		// Moving the centre to the origin, scaling, then moving back by the scaled half size nets
		// to a plain scale about the top-left corner; the final dx/dy shift does the centring.
		elementMatrix.postTranslate(-bgWidth / 2.0f, -bgHeight / 2.0f);
		elementMatrix.postScale(scale, scale);
		elementMatrix.postTranslate((bgWidth * scale) / 2.0f, (bgHeight * scale) / 2.0f);
		elementMatrix.postTranslate(dx, dy);

		Matrix matrix = new Matrix();
		// Nets to scaling the foreground by alpha, so it exactly fills the output bitmap.
		matrix.postTranslate(-fgWidth / 2.0f, -fgHeight / 2.0f);
		matrix.postScale(alpha, alpha);
		matrix.postTranslate(finalAlphaFgWidth / 2.0f, finalAlphaFgHeight / 2.0f);

		Bitmap resultBitmap = null;
		try {
			// ARGB_4444 stores each pixel in 2 bytes, at reduced colour depth.
			resultBitmap = Bitmap.createBitmap(finalAlphaFgWidth, finalAlphaFgHeight, Bitmap.Config.ARGB_4444);
			Canvas canvas = new Canvas(resultBitmap);
			canvas.drawBitmap(bg, elementMatrix, null);
			canvas.drawBitmap(fg, matrix, null);
			canvas.save(Canvas.ALL_SAVE_FLAG);
			canvas.restore();
		} catch (Exception e) {
			e.printStackTrace();
			if (resultBitmap != null) {
				resultBitmap.recycle();
			}
			resultBitmap = null;
		}

		return resultBitmap;
	}

    /**
     * 解码指定路径的图片，并通过Util.getScaledBitmap缩放到60x60。
     * 
     * @param path
     *            图片文件路径，为空时返回null
     */
	public static Bitmap decodeScaledBitmap(final String path) {
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		return Util.getScaledBitmap(BitmapFactory.decodeFile(path), 60, 60);
	}
}
