/*
 * Runs on a background thread to send collected crash reports. It lists crash, minidump, ANR and
 * app ANR log files from their directories and, if any exist, applies a stored rate limit before
 * uploading. Each non-empty group is zipped to crash.zip in its own directory and uploaded under
 * its own tag. On success the group is handed to trimOldFiles, and the zip is deleted either way.
 * Exceptions are swallowed, and the finally block clears the owning DumpUploader's uploading flag
 * under its lock, so the flag is reset whether the run uploads, skips or fails.
 */
package com.cm.crash;

import com.cmcm.debug.ZipHelper;

import android.app.Application;

import com.cm.common.runtime.ApplicationDelegate;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

final class DumpUploader$1 extends Thread {
    /**
     * Owning uploader; only its lock and uploading flag are used, in the finally block.
     */
    final DumpUploader uploader;

    DumpUploader$1(DumpUploader uploader) {
        this.uploader = uploader;
    }

    @Override
    public final void run() {
        try {
            // Each listing may return null, so every group is checked for null and length before
            // use; the four directories and prefixes are scanned independently.
            File[] crashFiles = MyCrashHandler.getInstance().listFilesWithPrefix(MyCrashHandler.getDumpDir(), "crash_");
            File[] mdFiles = MyCrashHandler.getInstance().listFilesWithPrefix(MyCrashHandler.getMiniDumpDir(), "md_");
            File[] anrFiles = MyCrashHandler.getInstance().listFilesWithPrefix(MyCrashHandler.getAnrDir(), "anr_");
            File[] dataAnrFiles = MyCrashHandler.getInstance().listFilesWithPrefix(MyCrashHandler.getAppAnrLogDir(), "data_app_anr");
            // With no files in any group, no preference is read or written and the thread goes
            // straight to clearing the flag.
            if ((crashFiles != null && crashFiles.length != 0) || (mdFiles != null && mdFiles.length != 0) || (anrFiles != null && anrFiles.length != 0) || (dataAnrFiles != null && dataAnrFiles.length != 0)) {
                boolean needUpload;
                File zipFile;
                long lastTime;
                int heightCount;
                long now;
                Application context = ApplicationDelegate.getApplication();
                // Count of uploads in the current window and time of the last attempt, both read
                // from the shared config store.
                heightCount = ServiceConfigManager.getInstance(context).getIntPref("LastBugFeedCount", 0);
                lastTime = ServiceConfigManager.getInstance(context).getLongPref("LastBugFeedTime", 0);
                now = System.currentTimeMillis();
                // Up to 3 uploads at least 30 minutes apart; once 3 are reached, wait a day before counting again.
                if (heightCount >= 3) {
                    // At the cap, a full day (86400000 ms) must pass since the last attempt; then
                    // the count is reset to 0 and this run uploads. Example: count 3 with the last
                    // attempt 2 hours ago gives no upload.
                    if (now - lastTime >= 86400000) {
                        ServiceConfigManager.getInstance(context).setIntPref("LastBugFeedCount", 0);
                        needUpload = true;
                    } else {
                        needUpload = false;
                    }
                } else if (now - lastTime >= 1800000) {
                    ServiceConfigManager.getInstance(context).setIntPref("LastBugFeedCount", heightCount + 1);
                    needUpload = true;
                } else {
                    needUpload = false;
                }
                if (needUpload) {
                    // The time is stored before any zip or upload, so a run that later fails still
                    // counts as an attempt for the 30-minute and one-day checks.
                    ServiceConfigManager.getInstance(context).setLongPref("LastBugFeedTime", now);
                    if (crashFiles != null && crashFiles.length != 0) {
                        MyCrashHandler.getInstance();
                        String crashDirPath = MyCrashHandler.getDumpDir();
                        NewsLog.trace();
                        String zipPath = null;
                        if (crashDirPath != null) {
                            // A null directory leaves the path null and skips this group entirely.
                            zipPath = FileUtils.appendSeparator(crashDirPath) + "crash.zip";
                        }
                        NewsLog.trace();
                        if (zipPath != null) {
                            zipFile = new File(zipPath);
                            // Removes any leftover zip from an earlier run so the archive holds
                            // only this run's files.
                            zipFile.delete();
                            NewsLog.trace();
                            // If zipping fails, no upload is tried, but the zip is still deleted
                            // below.
                            if (ZipHelper.zip(crashFiles, zipFile)) {
                                NewsLog.trace();
                                String tag = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                NewsLog.trace();
                                // The upload name joins a fixed prefix, the client tag and the
                                // timestamp with triple underscores and ends in .zip.
                                String name = "mobileduba___" + Env.getClientTag(ApplicationDelegate.getApplication()) + "___" + tag + ".zip";
                                NewsLog.trace();
                                if (UploadFile.upload(name, DumpUploader.crashUploadTag, zipFile, null)) {
                                    NewsLog.trace();
                                    // Files are passed to trimOldFiles only after a successful
                                    // upload; on failure this method leaves them untouched.
                                    MyCrashHandler.getInstance().trimOldFiles(true, crashFiles);
                                }
                            }
                            NewsLog.trace();
                            // The archive is deleted whether or not the upload succeeded.
                            zipFile.delete();
                        }
                    }
                    // Minidumps follow the same zip, upload and trim steps, using their own
                    // directory and upload tag.
                    if (mdFiles != null && mdFiles.length != 0) {
                        String mdPath = MyCrashHandler.getMiniDumpDir();
                        NewsLog.trace();
                        String mdZipPath = null;
                        if (mdPath != null) {
                            mdZipPath = FileUtils.appendSeparator(mdPath) + "crash.zip";
                        }
                        NewsLog.trace();
                        if (mdZipPath != null) {
                            zipFile = new File(mdZipPath);
                            zipFile.delete();
                            NewsLog.trace();
                            if (ZipHelper.zip(mdFiles, zipFile)) {
                                NewsLog.trace();
                                String mdtag = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                NewsLog.trace();
                                String mdname = "mobileduba___" + Env.getClientTag(ApplicationDelegate.getApplication()) + "___" + mdtag + ".zip";
                                NewsLog.trace();
                                if (UploadFile.upload(mdname, DumpUploader.mdUploadTag, zipFile, null)) {
                                    NewsLog.trace();
                                    MyCrashHandler.getInstance().trimOldFiles(true, mdFiles);
                                }
                            }
                            NewsLog.trace();
                            zipFile.delete();
                        }
                    }
                    // ANR files repeat the same steps with the ANR directory and tag.
                    if (anrFiles != null && anrFiles.length != 0) {
                        String anrPath = MyCrashHandler.getAnrDir();
                        NewsLog.trace();
                        String anrZipPath = null;
                        if (anrPath != null) {
                            anrZipPath = FileUtils.appendSeparator(anrPath) + "crash.zip";
                        }
                        NewsLog.trace();
                        if (anrZipPath != null) {
                            zipFile = new File(anrZipPath);
                            zipFile.delete();
                            NewsLog.trace();
                            if (ZipHelper.zip(anrFiles, zipFile)) {
                                NewsLog.trace();
                                String anrtag = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                NewsLog.trace();
                                String anrname = "mobileduba___" + Env.getClientTag(ApplicationDelegate.getApplication()) + "___" + anrtag + ".zip";
                                NewsLog.trace();
                                if (UploadFile.upload(anrname, DumpUploader.anrUploadTag, zipFile, null)) {
                                    NewsLog.trace();
                                    MyCrashHandler.getInstance().trimOldFiles(true, anrFiles);
                                }
                            }
                            NewsLog.trace();
                            zipFile.delete();
                        }
                    }
                    // App ANR log files repeat the steps with their own directory and tag. A false
                    // result from an earlier group does not stop this one, though an exception in
                    // any group skips the rest.
                    if (dataAnrFiles != null && dataAnrFiles.length != 0) {
                        String dataAnrPath = MyCrashHandler.getAppAnrLogDir();
                        NewsLog.trace();
                        String dataAnrZipPath = null;
                        if (dataAnrPath != null) {
                            dataAnrZipPath = FileUtils.appendSeparator(dataAnrPath) + "crash.zip";
                        }
                        NewsLog.trace();
                        if (dataAnrZipPath != null) {
                            zipFile = new File(dataAnrZipPath);
                            zipFile.delete();
                            NewsLog.trace();
                            if (ZipHelper.zip(dataAnrFiles, zipFile)) {
                                NewsLog.trace();
                                String dataanrtag = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                                NewsLog.trace();
                                String dataanrname = "mobileduba___" + Env.getClientTag(ApplicationDelegate.getApplication()) + "___" + dataanrtag + ".zip";
                                NewsLog.trace();
                                if (UploadFile.upload(dataanrname, DumpUploader.dataAnrUploadTag, zipFile, null)) {
                                    NewsLog.trace();
                                    MyCrashHandler.getInstance().trimOldFiles(true, dataAnrFiles);
                                }
                            }
                            NewsLog.trace();
                            zipFile.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            // Cleared under the same lock that guards the flag, so other code synchronizing on it
            // sees a consistent value.
            synchronized (this.uploader.lock) {
                this.uploader.uploading = Boolean.valueOf(false);
            }
        }
    }
}
