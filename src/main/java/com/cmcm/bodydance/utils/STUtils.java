/*
 * Helpers that move detector key points into view coordinates and draw them on a Canvas; both
 * rotate methods change the given PointF in place and return that same object.
 */
package com.cmcm.bodydance.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;

public class STUtils {
    private static Bitmap bitmap;
    private static RenderScript renderScript;
    private static Allocation inputAllocation;
    private static Allocation outputAllocation;
    private static ScriptIntrinsicYuvToRGB yuvToRgbScript;

    /**
     * The two subtractions from width cancel, so the net effect is a plain swap: (10, 30) becomes
     * (30, 10) for any imgWidth.
     */
    public static PointF rotatePoint(PointF inputPoint, int imgWidth) {
        float t = inputPoint.x;
        float width = imgWidth;
        inputPoint.x = width - inputPoint.y;
        inputPoint.y = t;
        inputPoint.x = width - inputPoint.x;
        return inputPoint;
    }

    /**
     * Maps (x, y) to (frameHeight - y, frameWidth - x); in a 640x480 frame, (100, 50) becomes
     * (430, 540).
     */
    public static PointF rotatePointInFrame(PointF inputPoint, int frameWidth, int frameHeight) {
        float t = inputPoint.x;
        inputPoint.x = inputPoint.y;
        inputPoint.y = frameWidth - t;
        inputPoint.x = frameHeight - inputPoint.x;
        return inputPoint;
    }

    /**
     * Draws each key point that has a positive score as a dot; mirror flips x within width, for
     * a mirrored preview.
     */
    public static void drawBodyPoints(Canvas canvas, Paint paint, PointF[] points, float[] scores, int width, int height, boolean mirror) {
        // Dot radius is 1% of the shorter side with a floor of 2: 1080x1920 gives 10.8, and
        // 150x100 gives 2.
        float radius = Math.max(2f, Math.min(width, height) / 100f);
        for (int i = 0; i < points.length; i++) {
            // A null scores array, or an index past its end, draws the point anyway.
            if (points[i] == null || (scores != null && i < scores.length && scores[i] <= 0f)) {
                continue;
            }
            float x = mirror ? width - points[i].x : points[i].x;
            canvas.drawCircle(x, points[i].y, radius, paint);
        }
    }
}
