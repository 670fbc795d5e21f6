/*
 * Declares the JNI entry points of the bundled "webimg" native library for reading EXIF data and
 * for decoding GIF and WebP images. Each group works on an int handle: an open call taking a file
 * descriptor returns it, the other calls take it, and a close call releases it. The static
 * initializer loads the library and runs init once, when the class is first initialized.
 */
package com.lib;

import android.graphics.Bitmap;

public class Native {

    public static native void init();

    public static native int exifOpenFD(int fd, boolean ignoreThumbnail);

    public static native int exifGetInfo(int exif, int type);

    public static native void exifClose(int exif);

    public static native boolean gifDrawFrame(int source, int sampleSize, int index, Bitmap frameBitmap, Bitmap transparencyBitmap);

    public static native int gifAllocBuffer(int source);

    public static native void gifFreeBuffer(int source);

    public static native int gifGetImageWidth(int source);

    public static native int gifGetImageHeight(int source);

    public static native int gifGetFrameCount(int source);

    public static native int gifOpenFD(int fd);

    public static native int gifDecodeFrame(int source, int index, int sampleSize);

    public static native void gifClose(int source);

    public static native int webpOpenFD(int fd);

    public static native int webpGetFrameCount(int source);

    public static native int webpGetImageWidth(int source);

    public static native int webpGetImageHeight(int source);

    public static native int webpDecodeFrame(int source, int sampleSize, Bitmap frameBitmap);

    public static native void webpClose(int source);

    static {
        // The library must be loaded before init() runs, because init is itself native.
        System.loadLibrary("webimg");
        init();
    }
}
