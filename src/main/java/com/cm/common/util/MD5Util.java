/*
 * Computes MD5 hashes of strings and files as lowercase hex. Two MessageDigest instances are
 * shared static state, created once in the static initializer. The synchronized static methods all
 * lock on the class, so only one hash runs at a time and neither digest is used by two threads at
 * once.
 */
package com.cm.common.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Util {
    protected static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    protected static MessageDigest bytesDigest;
    protected static MessageDigest fileDigest;
    static {
        try {
            bytesDigest = MessageDigest.getInstance("MD5");
            fileDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.err.println(MD5Util.class.getName() + "failure");
            e.printStackTrace();
        }
    }

    public static synchronized String getMd5(String msg) {
        // Null is treated like the empty string, so it hashes instead of throwing.
        if (TextUtils.isEmpty(msg)) {
            msg = "";
        }
        byte[] msgBytes = msg.getBytes();

        return digestBytes(msgBytes);
    }

    public synchronized static String getFileMd5(final File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            // Clears any state left by an earlier call that stopped mid-stream; digest() below
            // also resets on success.
            fileDigest.reset();
            int len;
            byte[] byteBuffer = new byte[1024];
            // read returns -1 at end of file, which ends the loop; each chunk feeds only the bytes
            // actually read.
            while ((len = in.read(byteBuffer)) > 0) {
                fileDigest.update(byteBuffer, 0, len);
            }
            return toHex(fileDigest.digest());
        } finally {
            in.close();
        }
    }

    private synchronized static String digestBytes(final byte[] bytes) {
        bytesDigest.update(bytes);
        // digest() both finishes and resets bytesDigest, so the next call starts fresh.
        byte[] digest = bytesDigest.digest();
        return toHex(digest, digest.length);
    }

    public static String toHex(final byte[] bytes) {
        return toHex(bytes, bytes.length);
    }

    private static String toHex(final byte[] bytes, final int length) {
        StringBuffer buffer = new StringBuffer(length * 2);
        int n = 0 + length;
        for (int i = 0; i < n; i++) {
            int b = bytes[i];
            appendHexByte((byte) b, buffer);
        }
        return buffer.toString();
    }

    private static void appendHexByte(final byte b, final StringBuffer buffer) {
        // Masking before the shift avoids sign extension: byte 0xAB gives 0xA0 >> 4 = 10, which is
        // 'a', and its low nibble 0x0B gives 'b'.
        char c0 = hexDigits[(b & 0xf0) >> 4]; // Get high nibble
        char c1 = hexDigits[b & 0x0f]; // Get low nibble

        buffer.append(c0);
        buffer.append(c1);
    }
}
