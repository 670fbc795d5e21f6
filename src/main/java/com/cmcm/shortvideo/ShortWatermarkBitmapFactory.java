/*
 * Scales watermark bitmaps to the video and renders a user name as a text bitmap at the same
 * scale. zoomBitmap computes scaleRatio and stores it on the instance, and createTextBitmap reuses
 * it, so on a shared instance zoomBitmap must run first or the text stays at a ratio of 1.0.
 */
package com.cmcm.shortvideo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.cmcm.shorts.R;
import com.ralviria.recordlib.service.util.DimenUtils;

public class ShortWatermarkBitmapFactory {
    private static final String logTag = "ShortWatermarkBitmapFactory";
    /**
     * scale 缩放
     */
    private float scaleRatio = 1.0f;


    /**
     * The target width is the screenWidth argument times the shorter video side over 1080, with
     * screenHeight first clamped to 480..720; e.g. 238, 1920 and 1280x720 give temp 720*238/1080 =
     * 158 and target 158*720/720 = 158. A ratio of exactly 1 returns the input bitmap itself.
     */
    public Bitmap zoomBitmap(Bitmap bitmap, int screenWidth, int screenHeight,
         int videoWidth, int videoHeight) {
        int oldBmpWidth = bitmap.getWidth();
        int oldBmpHeight = bitmap.getHeight();

        screenHeight = screenHeight < 480 ? 480 : screenHeight;
        screenHeight = screenHeight > 720 ? 720 : screenHeight;
        int targetWidth = 0;
        int temp = screenHeight * screenWidth / 1080;
        if (videoWidth > videoHeight) {
            targetWidth = temp * videoHeight / screenHeight;
        } else {
            targetWidth = temp * videoWidth / screenHeight;
        }
        scaleRatio = targetWidth * 1.0f / oldBmpWidth;

        if (scaleRatio == 1) {
            return bitmap;
        } else {
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRatio, scaleRatio);
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, oldBmpWidth, oldBmpHeight, matrix, false);
            return newBitmap;
        }
    }


    public Bitmap createTextBitmap(Context context, String inName, int videoWidth, int videoHeight) {
        String finalName = "@ " + inName;
        TextPaint mPaint = new TextPaint();
        mPaint.setAntiAlias(true); //抗锯齿
        //字体大小
        mPaint.setTextSize((float) DimenUtils.dp2px(context, 12));

        mPaint.setColor(context.getResources().getColor(R.color.white)); //字体颜色

        // Width is the measured text width cut to an int plus one, and height is a fixed 15 dp
        // whatever the text.
        int bitmaWidth = (int) mPaint.measureText(finalName) + 1;
        int bitmapHeight = DimenUtils.dp2px(context, 15);
        // When the scaled text is wider than the video, trailing characters are dropped until the
        // scaled measured width plus one fits videoWidth. The "@ " prefix keeps the string from starting
        // empty.
        if (bitmaWidth * scaleRatio > videoWidth) {
            int textLength = finalName.length();
            for (int i = textLength - 1; i >= 0; i--) {
                finalName = finalName.substring(0, i);
                int netTextWidth = (int) mPaint.measureText(finalName) + 1;
                if (netTextWidth * scaleRatio <= videoWidth) {
                    bitmaWidth = netTextWidth;
                    break;
                }
            }
        }

        Bitmap src = Bitmap.createBitmap(bitmaWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);
        canvas.drawBitmap(src, 0, 0, null);
        StaticLayout staticLayout = new StaticLayout(finalName, mPaint, src.getWidth(), Layout.Alignment.ALIGN_CENTER, 0.0f,
                0.0f, false);
        staticLayout.draw(canvas);
        // A ratio of 1 returns the drawn bitmap; otherwise a scaled copy is returned and the
        // unscaled source is recycled.
        if (scaleRatio == 1) {
            return src;
        } else {
            Matrix matrix = new Matrix();
            matrix.setScale(scaleRatio, scaleRatio);
            Bitmap newBitmap = Bitmap.createBitmap(src, 0, 0, bitmaWidth, bitmapHeight, matrix, false);
            src.recycle();
            return newBitmap;
        }
    }
}
