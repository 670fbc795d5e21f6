/*
 * Collects diagnostics into one zip file. generateDebugInfo creates or empties a temporary folder
 * on external storage and fills it with logcat output (only when READ_LOGS is granted), ANR
 * traces, crash dumps and app logs. It then zips that folder to log.zip in the dump directory and
 * finally deletes the folder. The static lastDumpTime throttles one of the copies across calls
 * within the process.
 */
package com.cmcm.debug;

import android.os.Environment;
import android.text.TextUtils;

import com.cm.crash.Commons;
import com.cm.crash.FileUtils;
import com.cm.crash.PathOperFunc;
import com.cmcm.BloodEyeApplication;
import com.ralviria.recordlib.service.util.LogHelper;
import com.torrovex.cmvideo.chat.cmim.CMIMLivemeClient;

import java.io.File;
import java.io.IOException;

public class DebugInfoGen {
    /**
     * Milliseconds of the last IM log copy; it starts at zero, so the first call always copies.
     */
    private static long lastDumpTime;

    /**
     * Returns null when the dump directory is unknown. Otherwise it appends "log.zip" directly, so
     * the dump directory string must already end with a separator.
     */
    public static String getDebugInfoZipPath() {
        String dumpDir = Commons.getDumpDirectory();
        if (dumpDir == null) {
            return null;
        }
        return dumpDir + "log.zip";
    }

    public static void generateDebugInfo() {
        String logDirPath2 = null;
        try {
            String logDirPath = getLogDirectory();
            if (logDirPath != null) {
                File logDir = new File(logDirPath);
                // mkdir creates only the last path level. If the path still is not a directory,
                // logDirPath becomes null and collection is skipped, but the zip step below still
                // runs.
                if (!logDir.exists()) {
                    logDir.mkdir();
                }
                if (logDir.isDirectory()) {
                    // Clears files left by an earlier run so the archive holds only this run's
                    // output.
                    Commons.deleteContents(logDir);
                } else {
                    logDirPath = null;
                }
            } else {
                logDirPath = null;
            }
            if (!(logDirPath == null || logDirPath == null)) {
                // 0 is PackageManager.PERMISSION_GRANTED. With -d logcat dumps its buffer and
                // exits, so waitFor returns once logcat.log has been written.
                if (BloodEyeApplication.getInstance().checkCallingOrSelfPermission("android.permission.READ_LOGS") == 0) {
                    try {
                        Runtime.getRuntime()
                                .exec("logcat -v threadtime -d -f " + FileUtils.appendSeparator(logDirPath) + "logcat.log").waitFor();
                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                PathOperFunc.copy("/data/anr", FileUtils.appendSeparator(logDirPath) + "data.anr", new PathOperFunc.ICopyCallback.Stub() {
                    @Override
                    public final int onConflict() {
                        return 2;
                    }
                });
                PathOperFunc.copy(Commons.getDumpDirectory() + "dump/", FileUtils.appendSeparator(logDirPath) + "dump", new PathOperFunc.ICopyCallback.Stub() {
                    @Override
                    public final int onConflict() {
                        return 2;
                    }
                });
                PathOperFunc.copy(Commons.getDumpDirectory() + "minidump/", FileUtils.appendSeparator(logDirPath) + "minidump", new PathOperFunc.ICopyCallback.Stub() {
                    @Override
                    public final int onConflict() {
                        return 2;
                    }
                });
                PathOperFunc.copy(LogHelper.LOG_HOME.getPath(), FileUtils.appendSeparator(logDirPath) + "op.log", new PathOperFunc.ICopyCallback.Stub() {
                    @Override
                    public final int onConflict() {
                        return 2;
                    }
                });
                // The IM log is copied at most once every three minutes.
                long now = System.currentTimeMillis();
                if (now - lastDumpTime > 180000) {
                    lastDumpTime = now;
                    PathOperFunc.copy(CMIMLivemeClient.getInstance().getCurrentUserId(), FileUtils.appendSeparator(logDirPath) + "cmim.log", new PathOperFunc.ICopyCallback.Stub() {
                        @Override
                        public final int onConflict() {
                            return 2;
                        }
                    });
                }
            }
            // Assigned only after collection finishes, so an exception thrown during collection
            // leaves it null and the finally block deletes nothing.
            logDirPath2 = getLogDirectory();
            try {
                String outputFile = getDebugInfoZipPath();
                if (!TextUtils.isEmpty(outputFile)) {
                    File file = new File(outputFile);
                    // Removes the previous log.zip before writing a new one.
                    if (file.exists()) {
                        Commons.deleteContents(file);
                    }
                }
                // Zip errors are printed and swallowed, so the caller gets no sign that log.zip is
                // missing or incomplete.
                ZipHelper.zip(logDirPath2, getDebugInfoZipPath());
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        } finally {
            // Removes the temporary folder whether or not zipping succeeded.
            if (!TextUtils.isEmpty(logDirPath2)) {
                File rm = new File(logDirPath2);
                if (rm.exists()) {
                    Commons.deleteDirectory(rm);
                }
            }
        }
    }

    /**
     * Returns null unless external storage is mounted ("mounted" is Environment.MEDIA_MOUNTED) and
     * its root exists; otherwise returns the root path followed by "_live_log_".
     */
    private static String getLogDirectory() {
        if (!Environment.getExternalStorageState().equals("mounted")) {
            return null;
        }
        File directory = Environment.getExternalStorageDirectory();
        if (directory == null) {
            return null;
        }
        if (!directory.exists()) {
            return null;
        }
        String parentPath = directory.getPath();
        if (parentPath == null) {
            return null;
        }
        return FileUtils.appendSeparator(parentPath) + "_live_log_";
    }
}
