package com.cm.common.util;

/** Turns digest bytes into text: lower-case hex, two digits a byte. */
public class EnDeType {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private EnDeType() {
    }

    public static String encode(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = HEX[(bytes[i] >> 4) & 0xf];
            out[i * 2 + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }
}
