/*
 * Loads the device's pictures from the MediaStore for the gallery picker and converts views into
 * bitmaps. queryImages is the query every loader shares. loadImageFolders and loadFolderImages run
 * it on new threads and post the result to the caller's Handler under a message code, and
 * PhotoContentObserver uses it to fetch the newest picture. An instance is a
 * MediaScannerConnection client: scannerConnection must be assigned before the connection reports
 * back, since both callbacks use it to scan savedImageUrl and then disconnect. The remaining
 * static helpers read EXIF rotation, rotate bitmaps and render views.
 */
package com.cmcm.letter.gallery.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.cmcm.letter.gallery.activity.FolderListActivity;
import com.cmcm.letter.gallery.bean.ImageFolderBean;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Reads the device's pictures for the picker, and turns views into bitmaps. An instance has the
 * media scanner pick up a picture the chat saved (savedImageUrl).
 */
public class ImageUtils implements MediaScannerConnection.MediaScannerConnectionClient {

    public Context context;
    public String savedImageUrl;
    public MediaScannerConnection scannerConnection;

    public ImageUtils(Context context) {
        this.context = context;
    }

    @Override
    public void onMediaScannerConnected() {
        // With no saved path the connection is closed at once instead of being left open. The file
        // is scanned as image/jpeg whatever its actual format.
        if (savedImageUrl != null) {
            scannerConnection.scanFile(savedImageUrl, "image/jpeg");
        } else {
            scannerConnection.disconnect();
        }
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects after the one scan, so each connection handles a single file.
        scannerConnection.disconnect();
    }

    /** Messages sent to the picker screens' handlers. */
    private static final int WHAT_FOLDERS = 10;
    private static final int WHAT_FOLDER_IMAGES = 11;
    private static final int WHAT_RECENT_IMAGES = 102;

    /**
     * queryImages reads these columns by position (0 id, 1 path, 2 name, 3 date, 4 size), so
     * reordering this array means changing those getters too.
     */
    private static final String[] PROJECTION = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Images.Media.SIZE};

    /** Images whose path starts with prefix (all when null), newest first. */
    static ArrayList<ImageFolderBean> queryImages(Context context, String prefix, int limit) {
        ArrayList<ImageFolderBean> images = new ArrayList<ImageFolderBean>();
        Cursor c = null;
        try {
            // A null prefix applies no selection, returning every picture. Otherwise LIKE matches
            // paths beginning with prefix, and any % or _ inside prefix also acts as a wildcard.
            c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, PROJECTION,
                    prefix == null ? null : MediaStore.Images.Media.DATA + " LIKE ?",
                    prefix == null ? null : new String[]{prefix + "%"},
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (c != null && c.moveToFirst()) {
                do {
                    ImageFolderBean bean = new ImageFolderBean();
                    bean._id = c.getInt(0);
                    bean.path = c.getString(1);
                    bean.fileName = c.getString(2);
                    bean.modifiedDate = c.getLong(3);
                    bean.size = c.getLong(4);
                    bean.type = 0;
                    images.add(bean);
                } while (c.moveToNext() && (limit <= 0 || images.size() < limit));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return images;
    }

    /**
     * On a background thread: for the folder list screen, one bean per folder (its newest picture,
     * the folder's name and picture count), sent as message 10; for the chat keyboard, the recent
     * pictures, sent as message 102.
     */
    public static void loadImageFolders(final Context context, final Handler handler) {
        // The calling screen picks the mode: a FolderListActivity gets every picture grouped by
        // folder, and any other context gets only the 100 newest.
        final boolean folders = context instanceof FolderListActivity;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ImageFolderBean> images = queryImages(context, null, folders ? 0 : 100);
                if (!folders) {
                    handler.obtainMessage(WHAT_RECENT_IMAGES, images).sendToTarget();
                    return;
                }
                // Pictures arrive newest first, so the first one seen in each folder supplies that
                // folder's cover path and date. LinkedHashMap keeps folders in first-seen order
                // until the sort.
                LinkedHashMap<String, ImageFolderBean> map = new LinkedHashMap<String, ImageFolderBean>();
                for (ImageFolderBean image : images) {
                    File parent = new File(image.path).getParentFile();
                    // A path with no parent directory is skipped and counted in no folder.
                    if (parent == null) {
                        continue;
                    }
                    ImageFolderBean folder = map.get(parent.getAbsolutePath());
                    if (folder == null) {
                        folder = new ImageFolderBean();
                        folder.path = image.path;
                        folder.fileName = parent.getName();
                        folder.modifiedDate = image.modifiedDate;
                        map.put(parent.getAbsolutePath(), folder);
                    }
                    // Every picture, the first included, adds one to its folder's count.
                    folder.pisNum++;
                }
                ArrayList<ImageFolderBean> list = new ArrayList<ImageFolderBean>(map.values());
                // The order comes from ImageFolderBean's own comparison.
                Collections.sort(list);
                // sendToTarget delivers the list on the Handler's thread, so the screen updates
                // there rather than on this worker.
                handler.obtainMessage(WHAT_FOLDERS, list).sendToTarget();
            }
        }).start();
    }

    /** On a background thread: the pictures directly in folder, newest first, sent as message 11. */
    public static void loadFolderImages(final Context context, final String folder, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ImageFolderBean> images = new ArrayList<ImageFolderBean>();
                if (folder != null) {
                    // The LIKE prefix also matches pictures in subfolders, so the exact parent
                    // check keeps only pictures directly inside folder. The separator stops a
                    // sibling from matching: for folder /a/b, /a/b/x.jpg is kept while
                    // /a/b/c/y.jpg and /a/bc/z.jpg are dropped.
                    for (ImageFolderBean image : queryImages(context, folder + File.separator, 0)) {
                        File parent = new File(image.path).getParentFile();
                        if (parent != null && folder.equals(parent.getAbsolutePath())) {
                            images.add(image);
                        }
                    }
                }
                // A null folder still sends message 11 with an empty list, so the screen hears
                // back either way.
                handler.obtainMessage(WHAT_FOLDER_IMAGES, images).sendToTarget();
            }
        }).start();
    }

    /** The rotation in degrees that the picture's EXIF orientation asks for. */
    public static int readPictureDegree(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing orientation tag reads as normal, and flipped or transposed orientations
            // also fall to 0. An unreadable file gives 0 as well.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /** A copy of the bitmap turned by degrees; null when it can't be made. */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        try {
            // Filtering is on for a smoother result. Running out of memory for the new bitmap
            // returns null instead of crashing.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public static int getRotateDegree(String path) {
        return readPictureDegree(path);
    }

    /** The bitmap an image view shows, or null. */
    public static Bitmap getBitmap(ImageView imageView) {
        if (imageView == null) {
            return null;
        }
        // Only a BitmapDrawable hands over its bitmap directly. Any other drawable, or none, makes
        // the whole view be drawn, background and padding included.
        Drawable drawable = imageView.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return getBitmapFromView(imageView);
    }

    /** Draws the view, at its laid-out size, into a new bitmap; null when it has no size. */
    public static Bitmap getBitmapFromView(View view) {
        // A view not yet laid out has zero size and gives null. ARGB_8888 takes four bytes a
        // pixel, so 1080 by 1920 needs about 8.3 MB.
        if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap viewToBitmap(View view) {
        return getBitmapFromView(view);
    }

    /** A rounded background of the given colour for a tag label. */
    public static Drawable createTagBackground(int color, Context context) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        // Converts 2 dp to pixels for the screen; at a density of 3 that is 6 px.
        drawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                context.getResources().getDisplayMetrics()));
        return drawable;
    }
}
