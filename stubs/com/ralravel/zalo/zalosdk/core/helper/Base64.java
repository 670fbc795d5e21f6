// Stand-in for the Zalo SDK (com.ralravel.zalo.zalosdk, vendor SDK not served by any registry; the first commit holds a few
// of its files and calls the rest under shrunk member names): Base64 text of bytes (no line breaks).
package com.ralravel.zalo.zalosdk.core.helper;

public class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
