/*
 * Writes tagged, timestamped text lines to rotating log files through java.util.logging. The
 * static block sets the log directory and date format and builds the single instance, whose
 * constructor registers receivers for package installs and shutdown. logDebug and logInfo format
 * the tag and message and pass them to writeLog. writeLog writes only while external storage is
 * mounted, and it creates the file handler and logger lazily through initLogger. The receivers
 * share the logger and disabled fields with writeLog: shutdown closes the files so the next write
 * reopens them, while a matching package install turns logging off for good.
 */
package com.cm.crash;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import com.cm.common.runtime.ApplicationDelegate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class OpLog {
    /**
     * Directory for the log files, under Env.getBaseDir(); set in the static block.
     */
    public static File logDir;
    /**
     * SimpleDateFormat isn't thread-safe; OpLogFormatter.format is synchronized on the formatter
     * instance around its use.
     */
    public static SimpleDateFormat logDateFormat;
    private static OpLog instance;
    /**
     * Set by OpLogReceiver; once true, initLogger never creates a logger again.
     */
    boolean disabled;
    FileHandler fileHandler;
    /**
     * Null until the first write on mounted storage, and again after a failed setup, shutdown or
     * disabling; writeLog then retries setup unless disabled is set.
     */
    Logger logger;
    boolean loggerCleared;
    OpLogReceiver packageReceiver;
    ShutdownReceiver shutdownReceiver;

    /**
     * Runs once, from the static block; without an application context no receivers are
     * registered.
     */
    private OpLog() {
        this.fileHandler = null;
        this.logger = null;
        this.loggerCleared = false;
        this.disabled = false;
        Context context = ApplicationDelegate.getApplication();
        if (context != null) {
            if (this.packageReceiver == null) {
                this.packageReceiver = new OpLogReceiver();
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
                packageFilter.addDataScheme("package");
                context.registerReceiver(this.packageReceiver, packageFilter);
            }

            if (this.shutdownReceiver == null) {
                this.shutdownReceiver = new ShutdownReceiver();
                IntentFilter shutdownFilter = new IntentFilter();
                shutdownFilter.addAction("android.intent.action.ACTION_SHUTDOWN");
                context.registerReceiver(this.shutdownReceiver, shutdownFilter);
            }
        }
    }

    /**
     * Returns the instance built during class initialization; nothing is created here.
     */
    private static synchronized OpLog getInstance() {
        return OpLog.instance;
    }

    /**
     * Produces lines like [UNEXC][D]/ text; logInfo drops the [D] marker.
     */
    public static void logDebug(String tag, String message) {
        OpLog.getInstance().writeLog(String.format("[%s][D]/ %s", tag, message));
    }

    public static void logInfo(String tag, String message) {
        OpLog.getInstance().writeLog(String.format("[%s]/ %s", tag, message));
    }

    private void writeLog(String message) {
        // Nothing is written, and no logger is created, while external storage isn't mounted.
        boolean mounted = Environment.getExternalStorageState().equals("mounted") ? true : false;
        try {
            if (mounted) {
                // A failed setup throws from initLogger and is swallowed below, so that message is
                // lost and the next call tries again.
                this.initLogger();
                if (this.logger != null) {
                    this.logger.info(message);
                }
            }
        }
        catch (Exception ignored) {
        }
    }

    static {
        // Runs at class load, so the first logDebug or logInfo call also registers the receivers.
        OpLog.logDir = new File(Env.getBaseDir(), "logs");
        OpLog.logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        OpLog.instance = new OpLog();
    }

    private synchronized void initLogger() {
        if ((this.logger == null) && !this.disabled) {
            try {
                // The message prints only when this call created the directory.
                if (!OpLog.logDir.exists() && (OpLog.logDir.mkdirs())) {
                    System.err.println("CM LOG");
                }

                OpLogFormatter formatter = new OpLogFormatter();
                // Main-process logs use UIPro, the feedback process CRAP and any other process a
                // bare number; %g becomes the rotation index.
                String filePattern = "/UIPro%g.xlog";
                String loggerName = "cm.log.uipro";
                if (RuntimeCheck.isFeedbackProcess()) {
                    filePattern = "/CRAP%g.xlog";
                    loggerName = "cm.log.crapro";
                }
                else if (!RuntimeCheck.isMainProcess()) {
                    filePattern = "/%g.xlog";
                    loggerName = "cm.log.default";
                }

                // Appends to up to 3 files of 512000 bytes each, e.g. UIPro0.xlog to UIPro2.xlog,
                // rotating when one fills.
                this.fileHandler = new FileHandler(OpLog.logDir.getAbsolutePath() + filePattern, 512000, 3, true);
                this.fileHandler.setLevel(Level.ALL);
                this.fileHandler.setFormatter(formatter);
                this.logger = Logger.getLogger(loggerName);
                this.logger.addHandler(this.fileHandler);
            }
            catch (Exception ignored) {
                this.fileHandler = null;
                this.logger = null;
                // Both fields are reset before throwing, so the next call starts from scratch;
                // writeLog catches the exception.
                throw new IllegalStateException("cm operation logger init faild!");
            }
        }
    }

    public static class OpLogFormatter extends SimpleFormatter {
        @Override
        public synchronized String format(LogRecord record) {
            // Output is the time as yyyy-MM-dd HH:mm:ss, a colon, the message and a newline; level
            // and logger name are left out.
            return String.format("%s : %s\n", OpLog.logDateFormat.format(Long.valueOf(record.getMillis())), record.getMessage());
        }
    }

    /**
     * Stops logging for good once a compatibility test package gets installed.
     */
    public class OpLogReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
                // The package name is the scheme-specific part of the package: data URI.
                String packageName = intent.getData().getSchemeSpecificPart();
                if (packageName != null && (packageName.contains("com.android.cts") || packageName.equals("android.tests.devicesetup"))) {
                    // Disabling lasts for the rest of the process, because initLogger checks the
                    // flag before rebuilding.
                    OpLog.this.disabled = true;
                    if (OpLog.this.logger != null) {
                        // Every handler attached to the logger is cast to FileHandler and closed.
                        Handler[] handlers = OpLog.this.logger.getHandlers();
                        int count = handlers.length;
                        for (int index = 0; index < count; ++index) {
                            ((FileHandler) handlers[index]).close();
                        }
                    }

                    OpLog.this.logger = null;
                }
            }
        }
    }

    /**
     * Closes the log files when the device shuts down; disabled stays false, so a later write
     * would reopen them.
     */
    public class ShutdownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())) {
                if (OpLog.this.logger == null) {
                    return;
                }
                Handler[] handlers = OpLog.this.logger.getHandlers();
                int count = handlers.length;
                for (int index = 0; index < count; ++index) {
                    ((FileHandler) handlers[index]).close();
                }

                // Clearing the logger makes the next writeLog run initLogger again.
                OpLog.this.logger = null;
            }
        }
    }
}
