/*
 * Watches the device's external image collection for new screenshots, confirms each file can be
 * decoded, and reports its path to a listener on the main thread; static helpers crop, round,
 * watermark, save and clear images. startListening registers one content observer, whose callback
 * reads the newest row for the changed URI, skips repeats and anything that is not a recent
 * "Screenshot" file, and passes the path to handleScreenshot. handleScreenshot retries decoding on
 * a background handler. The processing, lastPath and retryCount fields are shared between the
 * observer callback and those retries. stopListening unregisters the observer and clears the
 * listener so that startListening can register again.
 */
package com.torrovex.cmvideo.chat.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.util.BackgroundThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CaptureShare {

    public interface ScreenShotListener {
        void onScreenShot(String path);
    }

    final static String TAG = CaptureShare.class.getCanonicalName();
    /**
     * Regex built from the external-images content URI string plus ".*", so it matches the
     * collection URI and every item URI below it.
     */
    final static String IMAGE_URI_PATTERN = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString() + ".*";

    final static String[] QUERY_COLUMNS = {
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DATE_ADDED
    };

    ContentResolver resolver;
    ScreenShotListener listener;
    private Context context;
    boolean processing;
    String lastPath;
    int retryCount = 0;
    private boolean registered;

    /**
     * Up to 19 decode attempts 300 ms apart: the first call plus one retry for each retryCount
     * value from 0 through 17, about 5.4 s in all. While a chain runs, processing stays true, so
     * the observer ignores other screenshots. The counters reset only once the file decodes or the
     * retries run out.
     */
    private void handleScreenshot(final String path) {
        boolean decoded = false;
        processing = true;

        if (!TextUtils.isEmpty(path)) {
            // The decoded bitmap only shows that the file is readable; it is then dropped.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            decoded = bitmap != null;
        }
        // The screenshot file may not be fully written yet; retry until it can be decoded
        if (decoded) {
            MainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(listener != null) {
                        listener.onScreenShot(path);
                    }
                }
            });
        } else if (retryCount <= 17) {
            BackgroundThread.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    handleScreenshot(path);
                }
            }, 300);
            // The early return keeps processing true and retryCount growing until the chain ends.
            retryCount++;
            return;
        }
        retryCount = 0;
        processing = false;
    }

    public CaptureShare(Context context) {
        this.context = context.getApplicationContext();
    }

    private ContentObserver observer;

    public final void startListening(final ScreenShotListener listener) {
        if (!registered) {
            registered = true;
            resolver = context.getContentResolver();
            // The observer is created with a null handler, so onChange is not posted through a
            // handler this class supplies.
            observer = new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange, Uri uri) {
                    if (uri.toString().matches(IMAGE_URI_PATTERN)) {
                        Cursor cursor = null;
                        try {
                            cursor = resolver.query(uri, QUERY_COLUMNS, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                            if (cursor != null && cursor.moveToFirst()) {
                                final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                                // Repeated notifications for the same newest file stop here;
                                // finally still closes the cursor, but super.onChange is skipped.
                                if (TextUtils.equals(path, lastPath)) {
                                    return;
                                }
                                lastPath = path;
                                long date = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
                                // DATE_ADDED is in seconds, so the current time is converted to
                                // seconds. For example, a file added at 1000 s checked at 1008 s
                                // gives 8, which is within the 10-second window.
                                long present = System.currentTimeMillis() / 1000;
                                if ((path.contains("Screenshot") && present - date <= 10) && !processing) {
                                    handleScreenshot(path);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                    super.onChange(selfChange, uri);
                }
            };
            // notifyForDescendants is true, so changes to single item URIs also reach onChange.
            resolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);

            // Set only on the first call; a second call while registered keeps the earlier
            // listener.
            this.listener = listener;
        }
    }

    public final void stopListening() {
        // resolver and observer are only set by startListening, so calling this first just clears
        // the fields.
        if (observer != null) {
            resolver.unregisterContentObserver(observer);
        }
        this.listener = null;
        registered = false;
    }

    /**
     * Paints a filled rounded rectangle, then draws the source with SRC_IN so that only pixels
     * inside that shape survive and the corners stay transparent. The pixels value is both the x
     * and y corner radius.
     */
    public static Bitmap toRoundedCorners(Bitmap bitmap, int pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        return output;
    }

    /**
     * The first pass reads only the bounds; an image 3840 px tall is then decoded at half size.
     */
    public static Bitmap decodeCroppedBitmap(String imagePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        if (options.outHeight == 3840) {
            options.inSampleSize = 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
        int topHeight = DimenUtils.getStatusBarHeight();
        int bottomHeight = DimenUtils.getContentHeight();
        // The status-bar height is cut from the top, and at most the content height is kept. A
        // 1080x1920 bitmap with a 60 px bar and 1800 px of content gives min(1800, 1860) = 1800.
        // Scaling by 720/1080 then yields a 720x1200 result.
        int cropHeight = Math.min(bottomHeight, bitmap.getHeight() - topHeight);
        Matrix matrix = new Matrix();
        float scale = 1f;
        if (bitmap.getWidth() > 720f) {
            scale = 720f / (float) bitmap.getWidth();
        }
        matrix.postScale(scale, scale);
        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, topHeight, bitmap.getWidth(), cropHeight, matrix, false);
        return newBitmap;
    }

    /**
     * Draws straight into the given bitmap, so the caller's bitmap must be mutable for Canvas to
     * accept it.
     */
    public static void addWatermark(Bitmap bitmap) {
        Bitmap watermarkBitmap = BitmapFactory.decodeResource(BloodEyeApplication.getInstance().getResources(), R.drawable.liveme_watermark);
        Matrix mMatrix = new Matrix();
        mMatrix.postScale(0.7f, 0.7f);
        watermarkBitmap = Bitmap.createBitmap(watermarkBitmap, 0, 0, watermarkBitmap.getWidth(), watermarkBitmap.getHeight(), mMatrix, false);

        final float x = bitmap.getWidth() - watermarkBitmap.getWidth() - DimenUtils.dpToPx(10.0f);
        // Integer division before the multiply: a watermark 50 px tall gives 50/5*4 = 40.
        final float y = watermarkBitmap.getHeight() / 5 * 4;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(watermarkBitmap, x, y, new Paint());
    }

    /**
     * Returns the absolute path of a new JPEG at quality 50 named by the current millisecond. It
     * returns null if the bitmap is null, the directory cannot be made, or writing fails.
     */
    public static String saveBitmap(Bitmap bitmap) {
        String imagePath = null;
        String cacheDir = getCacheDirectory();
        File dir = new File(cacheDir);
        if ((dir.exists() || dir.mkdirs()) && bitmap != null) {
            File file = new File(dir, "pic-" + System.currentTimeMillis() + ".jpeg");
            try {
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                } finally {
                    stream.close();
                }
            } catch (IOException e) {
                e.toString();
                return imagePath;
            }
            imagePath = file.getAbsolutePath();
        }
        return imagePath;
    }

    private static String getCacheDirectory() {
        String appCacheDir = "";
        // If external storage is neither mounted nor built in, the prefix stays empty and the path
        // becomes the folder name under the file-system root.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            appCacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        appCacheDir = appCacheDir + File.separator + "cachePictures";
        return appCacheDir;
    }

    /**
     * Removes only files whose path ends in "jpeg", the kind saveBitmap writes. The result of each
     * delete is ignored.
     */
    public static void clearCache() {
        File dir = new File(getCacheDirectory());

        if (dir.isDirectory() && dir.exists() && dir.listFiles() != null) {
            for (File file : dir.listFiles()) {
                if (file.getAbsolutePath().endsWith("jpeg")) {
                    file.delete();
                }
            }
        }
    }
}
