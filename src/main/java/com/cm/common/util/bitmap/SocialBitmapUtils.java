/*
 * Computes a BitmapFactory sample size from a decoded image's bounds so that the image roughly
 * fits within a maximum size, using one ratio per bounded side.
 */
package com.cm.common.util.bitmap;

import android.graphics.BitmapFactory;

public class SocialBitmapUtils {
    public static int computeSampleSize(BitmapFactory.Options options, SocialBitmapSize maxSize) {
        // A null size, or one with no positive side, means no limit, so no downsampling is done.
        if (!SocialBitmapSize.isValidSize(maxSize)) {
            return 1;
        }
        int w = options.outWidth;
        int h = options.outHeight;
        // An image that already fits every bounded side keeps full resolution.
        if ((maxSize.width <= 0 || w <= maxSize.width) && (maxSize.height <= 0 || h <= maxSize.height)) {
            return 1;
        }
        float f;
        int x = -1;
        int y = -1;
        if (maxSize.width > 0) {
            f = (((float) w) * 1.0f) / ((float) maxSize.width);
            x = Math.round(f);
        }
        if (maxSize.height > 0) {
            f = (((float) h) * 1.0f) / ((float) maxSize.height);
            y = Math.round(f);
        }
        // At most one side is bounded, or one ratio rounded to 0 (for example 400 / 1000). Then
        // the other ratio is used: 1200x400 within 1000x1000 gives x=1 and y=0, so 1 is returned.
        if (x <= 0 || y <= 0) {
            if (x > 0) {
                return x;
            }
            return y;
        }
        // With both sides bounded, the smaller ratio is used, so 4000x3000 within 1000x1000 gives
        // x=4 and y=3, and the result is 3.
        return Math.min(x, y);
    }
}
