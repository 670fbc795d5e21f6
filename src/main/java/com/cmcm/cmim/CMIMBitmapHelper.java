package com.cmcm.cmim;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes the copy of a picture that is uploaded: scaled down (by powers of two) until its longer
 * side fits the media config's maxThumbSize, saved as JPEG at its quality.
 */
public final class CMIMBitmapHelper {

    /** 0 when dstFile was written; -1 bad arguments, -2 not a picture, -3 not written. */
    public static int processImage(String srcFile, String dstFile) {
        if (srcFile == null || srcFile.isEmpty() || dstFile == null || dstFile.isEmpty()) {
            return -1;
        }
        CMIMConfig config = CMIMSDK.getInstance().getConfig();
        CMIMConfig.CMIMMediaConfig media = config == null ? new CMIMConfig.CMIMMediaConfig() : config.privateMediaConfig;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFile, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return -2;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > media.maxThumbSize) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(srcFile, options);
        if (bitmap == null) {
            return -2;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dstFile);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, media.quality, out) ? 0 : -3;
        } catch (IOException e) {
            return -3;
        } finally {
            bitmap.recycle();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
