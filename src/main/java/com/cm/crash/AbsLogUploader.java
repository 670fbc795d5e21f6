/*
 * Bundles log files for upload on a background thread. The thread lists the files in the app-key
 * directory that start with the subclass's prefix and appends any extra files. It zips them into
 * one archive in that directory and posts the archive to the subclass's URL with its tag and
 * parameter. Old files are trimmed only after a successful upload. A lock-guarded flag lets only
 * one upload run at a time, and every exit from the thread clears that flag.
 */
package com.cm.crash;

import com.cmcm.debug.ZipHelper;

import com.cm.common.http.KNetUtils;

import java.io.File;
import java.text.SimpleDateFormat;

public abstract class AbsLogUploader {
    /**
     * True from the moment upload() claims the work until the thread finishes. It is read and
     * written only while holding lock.
     */
    Boolean uploading = Boolean.valueOf(false);
    Object lock = new Object();

    class UploadThread extends Thread {
        UploadThread() {
        }

        @Override
        public final void run() {
            try {
                String appKey = AbsLogUploader.this.getAppKey();
                // getAppKey is used as a directory path here and below, not as a credential.
                File[] files = MyCrashHandler.getInstance().listFilesWithPrefix(appKey, AbsLogUploader.this.getFileNamePrefix());
                if (files != null && files.length > 0) {
                    File[] toZipFiles;
                    File[] extraFiles = null;
                    if (true) {
                        extraFiles = AbsLogUploader.this.getExtraFiles();
                    }
                    int extraCount = extraFiles != null ? extraFiles.length : 0;
                    // The log files come first and the extra files after them, and this merged
                    // array is what gets zipped and later trimmed.
                    toZipFiles = new File[(files.length + extraCount)];
                    System.arraycopy(files, 0, toZipFiles, 0, files.length);
                    if (extraCount > 0) {
                        System.arraycopy(extraFiles, 0, toZipFiles, files.length, extraCount);
                    }
                    String uploadTag = AbsLogUploader.this.getUploadTag();
                    if (toZipFiles.length != 0) {
                        NewsLog.log();
                        String zipfile = appKey;
                        if (zipfile != null) {
                            // The archive name is formed from the app-key directory and the prefix
                            // followed by "_res.zip", so repeated runs reuse the same path.
                            zipfile = FileUtils.addSlash(appKey) + AbsLogUploader.this.getFileNamePrefix() + "_res.zip";
                        }
                        NewsLog.log();
                        if (zipfile != null) {
                            File fZipfile = new File(zipfile);
                            // Removes any archive left from an earlier run before zipping.
                            fZipfile.delete();
                            NewsLog.log();
                            if (ZipHelper.zip(toZipFiles, fZipfile)) {
                                NewsLog.log();
                                new SimpleDateFormat("yyyyMMdd_HHmmss");
                                NewsLog.log();
                                String url = AbsLogUploader.this.getUploadUrl();
                                NewsLog.log();
                                if (UploadFile.upload(url, uploadTag, fZipfile, AbsLogUploader.this.getUploadParam())) {
                                    NewsLog.log();
                                    // Trimming gets the same merged array, extra files included.
                                    // It happens only when both zipping and upload report success.
                                    MyCrashHandler.getInstance().trimOldFiles(true, toZipFiles);
                                }
                            }
                            NewsLog.log();
                            // The archive is removed whether or not the upload succeeded. The
                            // source files stay unless they were trimmed above.
                            fZipfile.delete();
                        }
                    }
                }
                // Clearing the flag lets the next upload() call start a new thread.
                synchronized (AbsLogUploader.this.lock) {
                    AbsLogUploader.this.uploading = Boolean.valueOf(false);
                }
            } catch (Exception ignored) {
                synchronized (AbsLogUploader.this.lock) {
                    AbsLogUploader.this.uploading = Boolean.valueOf(false);
                }
            } catch (Throwable th) {
                synchronized (AbsLogUploader.this.lock) {
                    AbsLogUploader.this.uploading = Boolean.valueOf(false);
                }
                // Errors are rethrown after the flag is cleared, so a failed thread does not block
                // later uploads.
                throw th;
            }
        }
    }

    public abstract String getAppKey();

    public abstract String getFileNamePrefix();

    public abstract String getUploadParam();

    public abstract String getUploadTag();

    public abstract String getUploadUrl();

    /**
     * Extra files to bundle with the logs. The default contributes none, and subclasses may
     * override this method.
     */
    public File[] getExtraFiles() {
        return null;
    }

    /**
     * Checks and sets the flag under the lock, so concurrent callers start at most one thread. A
     * call made while an upload is running returns immediately.
     */
    public final void upload() {
        synchronized (this.lock) {
            if (this.uploading.booleanValue()) {
                return;
            }
            this.uploading = Boolean.valueOf(true);
        }
        if (KNetUtils.isNetworkAvailable()) {
            new UploadThread().start();
        } else {
            // Without a network, the claim is released and no thread is started, so a later call
            // can try again.
            synchronized (this.lock) {
                this.uploading = Boolean.valueOf(false);
            }
        }
    }
}
