// Stand-in for the PhotoCropper library (org.hybridsquad.android.library, not served by any registry): scales a
// photo down to at most 1280 pixels a side and writes it as JPEG. isCompressAvailable() tells whether compressing
// is available (it always is).
package org.hybridsquad.android.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CompressImageUtils {
    private static final int MAX_SIDE = 1280;

    public static boolean isCompressAvailable() {
        return true;
    }

    static Uri compress(Context context, Uri source, File target) {
        Bitmap bitmap = BitmapUtil.decodeUriAsBitmap(context, source);
        if (bitmap == null) {
            return null;
        }
        Bitmap scaled = BitmapUtil.scaleToMaxSide(bitmap, MAX_SIDE);
        try (FileOutputStream out = new FileOutputStream(target)) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            return null;
        }
        return Uri.fromFile(target);
    }
}
