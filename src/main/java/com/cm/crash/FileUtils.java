package com.cm.crash;

/**
 * The file helpers of com.cm.common.io.FileUtils plus path joining for the crash files.
 */
public class FileUtils extends com.cm.common.io.FileUtils {

    private FileUtils() {
    }

    /** path with a "/" at its end (added only when missing). */
    public static String appendSeparator(String path) {
        if (path == null) {
            return "/";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    public static String addSlash(String path) {
        return appendSeparator(path);
    }

    public static String addTrailingSeparator(String path) {
        return appendSeparator(path);
    }
}
