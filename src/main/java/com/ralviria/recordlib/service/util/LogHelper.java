/*
 * Keeps a size-rotated log in a "logs" folder under external storage or, failing that, under the
 * app cache. One instance is built during class initialization and opens a FileHandler on the
 * shared "base_log" logger. The static u, d, fileDebug and raw methods add a tag and level prefix
 * before passing the text to it. If setup fails, each later log call tries again.
 */
package com.ralviria.recordlib.service.util;

import android.os.Environment;
import android.text.TextUtils;

import com.cm.common.device.AppEnvUtils;
import com.cm.common.runtime.ApplicationDelegate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogHelper {
    /**
     * Byte limit per file before FileHandler rotates; with MAX_LOG_NUMS the files are UIPro0 to
     * UIPro3, about 2,048,000 bytes at most.
     */
    public static final int MAX_LOG_SIZE = 512 * 1000;
    public static final int MAX_LOG_NUMS = 4;

    public static SimpleDateFormat LOG_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static File LOG_HOME = new File(getLogFileTempPath(), "logs");

    private static final String LOGGER_NAME = "base_log";
    private static Logger mLogger;

    private FileHandler mFileHandler = null;

    private LogHelper() {
        ensureEnvrionment();
    }

    public static String getExternalStorageDirectoryx() {
        File d = null;
        String path = null;
        try {
            d = AppEnvUtils.getStorageDirectory();
        } catch (NullPointerException ex) {
        }
        // The AppEnvUtils directory is used only if it already exists; otherwise the external
        // storage root plus "ffiles" is tried and created.
        if (null != d && d.exists()) {
            path = d.getAbsolutePath();
        }
        try {
            if (path == null && Environment.getExternalStorageDirectory() != null) {
                d = new File(Environment.getExternalStorageDirectory(), "ffiles");
                path = d.getAbsolutePath();
            }
            d = new File(path + "/");
            d.mkdirs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return path;
    }

    public static String getLogFileTempPath() {
        String path = getExternalStorageDirectoryx();
        if (!TextUtils.isEmpty(path)) {
            return path;
        }

        File tmp = ApplicationDelegate.getApplication().getCacheDir();
        if (tmp != null) {
            return tmp.getAbsolutePath();
        }

        // Null when neither storage nor a cache directory is available.
        return null;
    }

    public static synchronized LogHelper getInstance() {
        return sInstance;
    }

    private synchronized void ensureEnvrionment() {
        if (mLogger == null) {
            try {
                if (!LOG_HOME.exists()) {
                    if (LOG_HOME.mkdirs()) {
                        System.err.println("CM LOG");
                    }
                }
                OpLogFormatter formatter = new OpLogFormatter();

                // %g is replaced by the rotation generation number, and append mode keeps earlier
                // content across restarts.
                mFileHandler = new FileHandler(LOG_HOME.getAbsolutePath() + "/UIPro%g.xlog",
                        MAX_LOG_SIZE, MAX_LOG_NUMS, true);
                mFileHandler.setLevel(Level.ALL);
                mFileHandler.setFormatter(formatter);
                mLogger = Logger.getLogger(LOGGER_NAME);
                mLogger.addHandler(mFileHandler);
            } catch (Exception e) {
                // Both are reset so that log sees a null logger and retries the setup on its next
                // call.
                mLogger = null;
                mFileHandler = null;
            }
        }
    }

    public synchronized void close() {
        if (mFileHandler != null) {
            mLogger.removeHandler(mFileHandler);
            mFileHandler.close();
            // mLogger stays set after this, so log does not reopen a file; later records reach
            // only the logger's remaining and parent handlers.
            mFileHandler = null;
        }
    }

    public static void u(String tag, String message) {
        // For example, u("Net", "ok") logs "[Net][U]/ ok".
        getInstance().log(String.format("[%s][U]/ %s", tag, message), false);
    }

    public static void d(String tag, String message) {
        getInstance().log(String.format("[%s][D]/ %s", tag, message), false);
    }

    public static void fileDebug(String tag, String message) {
        getInstance().log(String.format("[%s][D]/ %s", tag, message), true);
    }

    public static void raw(String tag, String message) {
        getInstance().log(String.format("[%s]/ %s", tag, message), false);
    }

    private void log(String message, boolean isFileOnly) {
        try {
            if (null == mLogger) {
                ensureEnvrionment();
            }
            if (mLogger != null) {
                if (isFileOnly) {
                    // Turning off parent handlers for this one record keeps it out of the root
                    // logger's output, so only the file handler gets it; afterward the flag is set
                    // to true whatever it was before.
                    mLogger.setUseParentHandlers(false);
                }
                mLogger.info(message);
                if (isFileOnly) {
                    mLogger.setUseParentHandlers(true);
                }
            }
        } catch (Exception e) {
        }
    }

    public static Logger getDefaultLogger() {
        return mLogger;
    }

    /**
     * Declared after LOG_HOME because static fields initialize in textual order, and the
     * constructor needs LOG_HOME already set.
     */
    private static LogHelper sInstance = new LogHelper();

    public static class OpLogFormatter extends SimpleFormatter {

        @Override
        public synchronized String format(LogRecord r) {
            // Each line is the LOG_TIME timestamp, to the second, then " : " and the message.
            return String.format("%s : %s\n", LOG_TIME.format(r.getMillis()), r.getMessage());
        }
    }
}
