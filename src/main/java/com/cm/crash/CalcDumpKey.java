/*
 * Derives a short, stable key that groups crashes by where they happened. It takes the stack trace
 * of the deepest cause. It picks the first frame inside the app's own packages, or else the first
 * frame it does not skip. That frame is normalized, the exception's class prefix is appended, and
 * the result is hashed with CRC32.
 */
package com.cm.crash;

import android.text.TextUtils;

import java.util.zip.CRC32;

public class CalcDumpKey {
    // Masks object addresses and strips the line number so equal crashes give equal keys
    private static String normalizeStackLine(String line) {
        int index_left = line.indexOf("{");
        int index_right = line.indexOf("}");
        if (!(index_left == -1 || index_right == -1)) {
            int end = index_right + 1;
            if (end > line.length()) {
                end = line.length();
            }
            // String.replace swaps every copy of the braced text, so "Foo{1a2b}.run" becomes "Foo
            // -ADDR- .run".
            line = line.replace(line.substring(index_left, end), " -ADDR- ").trim();
        }
        index_left = line.indexOf("@");
        if (index_left != -1) {
            index_right = index_left + 9;
            if (index_right > line.length()) {
                index_right = line.length();
            }
            line = line.replace(line.substring(index_left, index_right), " -ADDR- ").trim();
        }
        if (line.indexOf("(") != -1) {
            // Cuts at the last colon, so "a.B.run(B.java:42)" becomes "a.B.run(B.java".
            index_left = line.lastIndexOf(":");
            if (index_left != -1) {
                return line.substring(0, index_left).trim();
            }
        }
        return line;
    }

    public static String calcDumpKey(Throwable e) {
        Throwable cause = e;
        StackTraceElement[] elements = null;
        // Walks the cause chain and keeps the stack of the last cause that was reached, which is
        // the root cause.
        while (cause != null) {
            elements = cause.getStackTrace();
            cause = cause.getCause();
        }
        // A null throwable yields the fixed key "1001", and a throwable with no frames at all
        // yields "1002".
        if (elements == null && e == null) {
            return "1001";
        }
        if (elements == null || elements.length == 0) {
            elements = e.getStackTrace();
        }
        if (elements == null || elements.length == 0) {
            return "1002";
        }
        String exceptionHead = null;
        // For a toString such as "java.lang.IllegalStateException: boom", the head is the text
        // before the first colon. With no message there is no colon, and no head is added.
        if (!TextUtils.isEmpty(e.toString())) {
            int index = e.toString().indexOf(":");
            if (index != -1) {
                exceptionHead = e.toString().substring(0, index);
            }
        }
        String appLine = "";
        String memo = "";
        boolean firstLine = true;
        int length = elements.length;
        for (int i = 0; i < length; i++) {
            StackTraceElement elem = elements[i];
            // Frames containing "android.os.Parcel" or "AsyncTaskEx.java" are ignored both for the
            // app-frame match and for the first-frame fallback.
            if (!TextUtils.isEmpty(elem.toString()) && !elem.toString().contains("android.os.Parcel") && !elem.toString().contains("AsyncTaskEx.java")) {
                String elemStr = elem.toString();
                if (elemStr.contains("com.alterel.") || elemStr.contains("com.ixvatra.") || elemStr.contains("com.ijinshan.")
                        || elemStr.contains("ks.cm.")) {
                    appLine = elem.toString();
                    break;
                }
                if (firstLine) {
                    memo = elem.toString();
                    firstLine = false;
                }
            }
        }
        String appKey;
        if (TextUtils.isEmpty(appLine)) {
            appKey = normalizeStackLine(memo);
        } else {
            appKey = normalizeStackLine(appLine);
        }
        if (!TextUtils.isEmpty(exceptionHead)) {
            // For example, a key of "a.B.run(B.java|java.lang.IllegalStateException".
            appKey = appKey + "|" + exceptionHead;
        }
        CRC32 crc = new CRC32();
        // getBytes uses the platform default charset. The key is the unsigned CRC value in
        // decimal, from 0 to 4294967295.
        crc.update(appKey.getBytes());
        return Long.toString(crc.getValue());
    }
}
