/*
 * Keeps two small text files in one cache directory: the IM token together with its owner's uid,
 * and the IM config. Each public method is synchronized on the class, so within this process a
 * save, load or removal finishes before another starts. Paths come from file(), which yields null
 * until setCachePath receives a non-empty path. Before that call, every save is skipped and every
 * load returns null.
 */
package com.cmcm.cmim;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Files kept under the cache path (CMIMHelperInterface sets it): the IM token of one user, stored
 * with that user's id so another user's token is never handed out, and the IM config text.
 */
public final class CMIMCache {
    private static final String TOKEN_FILE = "cmim_token";
    private static final String CONFIG_FILE = "cmim_config";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static String cachePath;

    public static synchronized void setCachePath(String path) {
        cachePath = path;
    }

    /** Stored as the uid, a newline and the token. */
    public static synchronized void saveCMIMTokenToCacheFile(String uid, String token) {
        write(TOKEN_FILE, uid + "\n" + token);
    }

    /** The token saved for this uid; null when none is saved or it belongs to another uid. */
    public static synchronized String loadCMIMTokenFromCacheFile(String uid) {
        String text = read(TOKEN_FILE);
        if (text == null || uid == null) {
            return null;
        }
        // The first newline splits the uid from the token, so a token containing newlines comes
        // back whole. Example: stored "42\nabc" gives "abc" for uid "42" and null for uid "7".
        int end = text.indexOf('\n');
        if (end < 0 || !uid.equals(text.substring(0, end))) {
            return null;
        }
        return text.substring(end + 1);
    }

    public static synchronized void removeCMIMTokenCacheFile() {
        remove(TOKEN_FILE);
    }

    public static synchronized void saveCMIMConfigToCacheFile(String config) {
        write(CONFIG_FILE, config);
    }

    public static synchronized String loadCMIMConfigFromCacheFile() {
        return read(CONFIG_FILE);
    }

    public static synchronized void removeCMIMConfigCacheFile() {
        remove(CONFIG_FILE);
    }

    private static File file(String name) {
        if (cachePath == null || cachePath.isEmpty()) {
            return null;
        }
        File dir = new File(cachePath);
        // Creates the directory when it is missing. If that fails, null tells callers there is
        // nothing to write, read or remove.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return new File(dir, name);
    }

    private static void write(String name, String text) {
        File f = file(name);
        if (f == null || text == null) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            out.write(text.getBytes(UTF8));
        } catch (IOException e) {
            // A failed write deletes the file, so a half-written token or config is not read back
            // later.
            f.delete();
        } finally {
            close(out);
        }
    }

    private static String read(String name) {
        File f = file(name);
        if (f == null || !f.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            // The buffer is sized from the file length. The loop repeats read because one call may
            // return fewer bytes, and it stops early at end of file, so only the bytes actually
            // read are decoded.
            byte[] data = new byte[(int) f.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(data, 0, read, UTF8);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    private static void remove(String name) {
        File f = file(name);
        if (f != null) {
            f.delete();
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
