/*
 * Computes MD5 digests of a file, a string or a stream and renders them as 32-character lowercase
 * hex. Errors inside the hashing step give null.
 */
package com.cm.crash;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Util {
    /**
     * Reads in 1024-byte chunks; a path that is not a regular file, or any read error, gives null.
     */
    public static String fileMd5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest;
        byte[] buffer = new byte[1024];
        FileInputStream in = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while (true) {
                int len = in.read(buffer, 0, 1024);
                if (len == -1) {
                    break;
                }
                digest.update(buffer, 0, len);
            }
            // On error the stream is closed quietly in the catch instead.
            in.close();
        } catch (Exception e) {
            IOUtils.closeQuietly(in);
            return null;
        }
        return bytesToHex(digest.digest());
    }

    public static String stringMd5(String text) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            // Uses the platform default charset, so non-ASCII text may hash differently across
            // devices; a null text is caught and gives null.
            digest.update(text.getBytes());
        } catch (Exception e) {
            return null;
        }
        return bytesToHex(digest.digest());
    }

    /**
     * Reads the stream to its end and closes it on success; after a read error it is left open and
     * null is returned.
     */
    public static String streamMd5(InputStream is) {
        if (is == null) {
            return null;
        }
        MessageDigest digest;
        byte[] buffer = new byte[1024];
        try {
            digest = MessageDigest.getInstance("MD5");
            while (true) {
                int len = is.read(buffer, 0, 1024);
                if (len == -1) {
                    break;
                }
                digest.update(buffer, 0, len);
            }
            is.close();
        } catch (Exception e) {
            return null;
        }
        return bytesToHex(digest.digest());
    }

    private static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        String hexDigits = "0123456789abcdef";
        int bytes_length = bytes.length;
        StringBuilder digest = new StringBuilder(bytes_length * 2);
        int j = 0;
        while (j < bytes_length) {
            // High nibble first, then low; masking avoids sign extension, so byte -91 (0xA5)
            // becomes a5.
            digest.append(hexDigits.charAt((bytes[j] & 240) >>> 4));
            digest.append(hexDigits.charAt(bytes[j] & 15));
            j++;
        }
        return digest.toString();
    }
}
