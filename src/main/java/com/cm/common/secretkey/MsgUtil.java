/*
 * Returns the MD5 of a string's default-charset bytes as lowercase hex, two characters per byte.
 */
package com.cm.common.secretkey;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MsgUtil {
    public static String md5(String msg) {
        byte[] digest = null;
        try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        digest = md.digest(msg.getBytes());
        } catch (NoSuchAlgorithmException e) {
            // Keeps a 16-byte array so the hex loop below still yields 32 characters.
            digest = new byte[16];
        }
        StringBuilder builder = new StringBuilder();
        for (byte d : digest) {
            // Masking with 0xFF turns a signed byte into 0..255, so byte -1 prints as "ff" and 5
            // prints as "05".
            builder.append(String.format("%1$02x", d & 0xFF));
        }
        return builder.toString();
    }
}
