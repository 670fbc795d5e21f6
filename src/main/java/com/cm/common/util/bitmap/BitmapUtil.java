package com.cm.common.util.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cmcm.BloodEyeApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Bitmap conversions. A snapshot is the bitmap's PNG bytes, so a bitmap rebuilt from it is an
 * independent copy with the same pixels.
 */
public class BitmapUtil {

    private BitmapUtil() {
    }

    public static byte[] toSnapshot(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap fromSnapshot(byte[] snapshot) {
        return snapshot == null ? null : BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
    }

    public static byte[] fromBitmap(Bitmap bitmap) {
        return toSnapshot(bitmap);
    }

    public static Bitmap toBitmap(byte[] snapshot) {
        return fromSnapshot(snapshot);
    }

    public static byte[] encode(Bitmap bitmap) {
        return toSnapshot(bitmap);
    }

    public static Bitmap decode(byte[] snapshot) {
        return fromSnapshot(snapshot);
    }

    /** The bitmap as a JPEG stream, e.g. for an upload. */
    public static InputStream toInputStream(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** Draws the drawable at its own size (1x1 when it has none) into a new bitmap. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        return new BitmapDrawable(BloodEyeApplication.getInstance().getResources(), bitmap);
    }

    public static Drawable toDrawable(Bitmap bitmap) {
        return bitmapToDrawable(bitmap);
    }
}
