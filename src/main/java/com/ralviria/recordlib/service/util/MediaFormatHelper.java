/*
 * Wraps MediaFormat lookups so that a missing key yields a caller-supplied default instead of the
 * exception the plain getters raise. Each typed getter checks containsKey before reading. The
 * two-argument overloads delegate with 0, 0.0f or null as the default.
 */
package com.ralviria.recordlib.service.util;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

public class MediaFormatHelper {

    /**
     * A key that is present but holds another type still reaches mediaFormat.getInteger and fails
     * there; the default covers only absence, and the same holds for each getter below.
     */
    public static int getInteger(MediaFormat mediaFormat, String name, int defaultValue) {
        int result;
        if (mediaFormat.containsKey(name)) {
            result = mediaFormat.getInteger(name);
        } else {
            result = defaultValue;
        }
        return result;
    }

    public static long getLong(MediaFormat mediaFormat, String name, long defaultValue) {
        long result;
        if (mediaFormat.containsKey(name)) {
            result = mediaFormat.getLong(name);
        } else {
            result = defaultValue;
        }
        return result;
    }

    public static String getString(MediaFormat mediaFormat, String name, String defaultValue) {
        String result;
        if (mediaFormat.containsKey(name)) {
            result = mediaFormat.getString(name);
        } else {
            result = defaultValue;
        }
        return result;
    }

    public static float getFloat(MediaFormat mediaFormat, String name, float defaultValue) {
        float result;
        if (mediaFormat.containsKey(name)) {
            result = mediaFormat.getFloat(name);
        } else {
            result = defaultValue;
        }
        return result;
    }

    public static ByteBuffer getByteBuffer(MediaFormat mediaFormat, String name, ByteBuffer defaultValue) {
        ByteBuffer result;
        if (mediaFormat.containsKey(name)) {
            result = mediaFormat.getByteBuffer(name);
        } else {
            result = defaultValue;
        }
        return result;
    }

    /**
     * With 0 as the default, a missing key and a stored 0 look the same to the caller; use the
     * three-argument form when they must be told apart.
     */
    public static int getInteger(MediaFormat mediaFormat, String name) {
        return getInteger(mediaFormat, name, 0);
    }

    public static long getLong(MediaFormat mediaFormat, String name) {
        return getLong(mediaFormat, name, 0);
    }

    public static String getString(MediaFormat mediaFormat, String name) {
        return getString(mediaFormat, name, null);
    }

    public static float getFloat(MediaFormat mediaFormat, String name) {
        return getFloat(mediaFormat, name, 0.0f);
    }

    public static ByteBuffer getByteBuffer(MediaFormat mediaFormat, String name) {
        return getByteBuffer(mediaFormat, name, null);
    }

}
