package com.cmcm.cmim.utils;

import android.util.Base64;

/**
 * Base64 text of bytes, on one line without wrapping.
 */
public class Base64Utils {

    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
