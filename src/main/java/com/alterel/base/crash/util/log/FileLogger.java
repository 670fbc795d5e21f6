/*
 * Appends tagged text lines to a rotating set of log files through java.util.logging. log builds
 * the line and checks that external storage is mounted, then sets up the handler on first use and
 * writes. The lazily created single instance and its logger are shared by all callers. Files go
 * under rootDir/logs plus the configured sub-directory, and a failed setup or write is caught
 * inside log so it does not reach the caller.
 */
package com.alterel.base.crash.util.log;

import android.os.Environment;

import com.alterel.base.crash.BaseDependence;
import com.alterel.base.crash.MyCrashHandler;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class FileLogger {

    private static FileLogger instance;
    public static File logDir;

    public static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
            Locale.US);

    boolean disabled = false;

    FileHandler fileHandler = null;
    Logger logger = null;

    private FileLogger(BaseDependence dependence) {
        // logDir is static but set here, so it takes the root directory of the first dependence
        // passed in.
        logDir = new File(dependence.getRootDir(), "logs");

    }

    private static synchronized FileLogger getInstance(BaseDependence dependence) {
        if (instance == null) {
            synchronized (FileLogger.class) {
                if (instance == null) {
                    instance = new FileLogger(dependence);
                }
            }
        }
        return instance;
    }

    public static void log(String tag, String logstr) {

        FileLogger fileLogger = getInstance(MyCrashHandler.getDependence());

        // With tag "Net" and text "ok" the line is "[Net]/ ok".
        String line = String.format("[%s]/ %s", tag, logstr);

        boolean mExternalStorageAvailable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        try {
            if (mExternalStorageAvailable) {
                // Setup is retried on each call until it succeeds, because a failure leaves logger
                // null.
                fileLogger.initLogger();
                if (fileLogger.logger != null) {
                    fileLogger.logger.info(line);
                }
            }
        } catch (Exception e) {
        }
    }

    private synchronized void initLogger() {
        if (logger == null && !disabled) {
            try {
                if (!logDir.exists()) {
                    if (logDir.mkdirs()) {
                        System.err.println("CM LOG");
                    }
                }

                LogFormatter fmt = new LogFormatter();

                String subDir = MyCrashHandler.getDependence().getLogSubDir();
                String loggerName = MyCrashHandler.getDependence().getLoggerName();
                // subDir is appended with no separator, so a value such as "/crash" gives
                // logs/crash.
                new File(logDir.getAbsolutePath() + subDir).mkdirs();
                // rotating set of 3 files, up to 512000 bytes each, appended to
                fileHandler = new FileHandler(logDir.getAbsolutePath() + subDir + "/%g.xlog",
                        512000, 3, true);
                // %g in the file pattern is the rotation generation, so the files are 0.xlog,
                // 1.xlog and 2.xlog; all levels pass through to the handler.
                fileHandler.setLevel(Level.ALL);
                fileHandler.setFormatter(fmt);
                logger = Logger.getLogger(loggerName);
                // The logger field guards this block, so each successful setup attaches the
                // handler to the named logger once.
                logger.addHandler(fileHandler);
            } catch (Exception e) {
                logger = null;
                fileHandler = null;
                throw new IllegalStateException("cm operation logger init faild!");
            }
        }
    }

    public static class LogFormatter extends SimpleFormatter {
        @Override
        public synchronized String format(LogRecord record) {
            // Each record becomes "yyyy-MM-dd HH:mm:ss : message" plus a newline, dropping the
            // level and the source.
            return String.format("%s : %s\n", timeFormat.format(record.getMillis()),
                    record.getMessage());
        }
    }

}
