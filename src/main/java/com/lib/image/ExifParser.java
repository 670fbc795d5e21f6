/*
 * Holds two shared EXIF date formatters with the same pattern, one using the default time zone and
 * one UTC, and a handle from the native EXIF reader that is closed when the object is finalized.
 */
package com.lib.image;

import android.annotation.SuppressLint;

import com.lib.Native;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ExifParser extends Native {
    @SuppressLint("SimpleDateFormat")
    public final static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
    @SuppressLint("SimpleDateFormat")
    public final static SimpleDateFormat utcDateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

    static {
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Zero means no native handle is held; finalize resets it after closing so the handle is
     * closed only once.
     */
    private int exifHandle = 0;

    @Override
    protected void finalize() {
        if (exifHandle != 0 && exifHandle != 0) {
            exifClose(exifHandle);
            exifHandle = 0;
        }
    }
}
