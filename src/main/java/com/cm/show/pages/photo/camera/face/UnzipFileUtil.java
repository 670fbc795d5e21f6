/*
 * Extracts a zip archive into a target directory, either by walking its entries with java.util.zip
 * or by passing both paths to BQLive.savePreference, chosen by an integer mode. unzip builds an
 * UnzipLibraryRunnable and calls its run method directly, so the work happens on the caller's
 * thread. run sends mode 0 to unzipFiltered and mode 1 to unzipWithLibrary, and any other mode
 * does nothing. Both paths report through an optional UnzipCallBack, and a null callBack is
 * allowed on every path.
 */
package com.cm.show.pages.photo.camera.face;

import android.text.TextUtils;

import com.raldetix.mojif.bqlive.BQLive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压文件
 */

public class UnzipFileUtil {
    private static final String TAG = UnzipFileUtil.class.getCanonicalName();

    public static void unzip(String zipPath, String targetDir, UnzipLibraryRunnable.UnzipCallBack callBack, int mode) {
        new UnzipLibraryRunnable(zipPath, targetDir, callBack, mode).run();
    }

    /**
     * Returns true once every entry has been handled and the archive closed. Returns false, after
     * calling onFailure, when an IOException escapes from opening, reading or writing.
     */
    private static boolean unzipFiltered(String zipPath, String targetDir, String filter, UnzipLibraryRunnable.UnzipCallBack callBack) {
        boolean result = false;
        ZipFile archive = null;
        try {
            archive = new ZipFile(zipPath);
            // The canonical base gets a trailing separator so the prefix test below is exact:
            // targetDir "/data/x" gives "/data/x/", which a sibling such as "/data/xy/a" does not
            // match.
            String basePath = new File(targetDir + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            Enumeration<? extends ZipEntry> e = archive.entries();
            ZipEntry ze;
            int len = 1024;
            // A single 1024-byte buffer is reused for every entry.
            byte[] offset = new byte[len];
            while (e.hasMoreElements()) {
                ze = e.nextElement();
                // Directory entries are skipped; the folders a file needs are created by
                // createFileWithParents.
                if (!ze.isDirectory()) {

                    String zipName = ze.getName();
                    // Converts backslash-separated names to the platform separator, e.g.
                    // "img\a.png" becomes "img/a.png" where the separator is "/".
                    if (zipName != null && zipName.indexOf("\\") != -1) {
                        zipName = zipName.replaceAll("\\\\", File.separator);
                    }

                    String zipTarget = targetDir + File.separator + zipName;

                    // A null or empty filter keeps every entry; otherwise an entry is skipped
                    // unless its target path contains the filter text.
                    if (!TextUtils.isEmpty(filter) && zipTarget.indexOf(filter) == -1) {
                        continue;
                    }

                    // Skips any entry whose resolved path lands outside the target directory, for
                    // example a name with "../" segments.
                    if (!new File(zipTarget).getCanonicalPath().startsWith(basePath)) {
                        continue;
                    }

                    File outFile = createFileWithParents(zipTarget);
                    // Opening the stream truncates any existing file of the same name.
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
                    BufferedInputStream bis = null;
                    try {
                        bis = new BufferedInputStream(archive.getInputStream(ze));
                        int readLen = 0;
                        while ((readLen = bis.read(offset, 0, len)) != -1) {
                            bos.write(offset, 0, readLen);
                        }
                        bos.flush();
                    } finally {
                        try {
                            // The output stream is closed first, and the input stream is still
                            // closed if that close throws.
                            bos.close();
                        } finally {
                            if (bis != null) {
                                bis.close();
                            }
                        }
                    }
                }
            }
            archive.close();
            result = true;

            if (callBack != null) {
                callBack.onSuccess();

                // Deletion is asked for only after a successful extraction, and result stays true
                // whether or not the file is removed.
                if (callBack.shouldDeleteZip()) {
                    try {
                        File zipFile = new File(zipPath);
                        zipFile.delete();
                    } catch (Exception e1) {
                        result = true;
                        e1.printStackTrace();
                    }

                }
            }

        } catch (FileNotFoundException fe) {

            // FileNotFoundException is also raised when an output file cannot be opened, which
            // stops extraction partway and leaves earlier files in place.
            if (callBack != null) {
                callBack.onFailure();
            }

            fe.printStackTrace();
        } catch (IOException ioe) {

            if (callBack != null) {
                callBack.onFailure();
            }
            ioe.printStackTrace();
        } finally {
            // Closes the archive on every exit path, including failures before the success branch.
            if (archive != null) {
                try {
                    archive.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    /**
     * Always returns true, so callers learn the outcome only from onSuccess or onFailure.
     */
    private static boolean unzipWithLibrary(String zipPath, String targetDir, UnzipLibraryRunnable.UnzipCallBack callBack) {
        try {
            BQLive.savePreference(zipPath, targetDir);

            if (callBack != null) {
                callBack.onSuccess();
            }

        } catch (Exception e) {
            e.printStackTrace();

            if (callBack != null) {
                callBack.onFailure();
            }
        }

        return true;
    }

    /**
     * Creates missing parent folders and an empty file; a createNewFile failure is only printed,
     * and the File is returned either way.
     */
    private static File createFileWithParents(String path) {
        File resultFile = new File(path);
        File parentFile = resultFile.getParentFile();

        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        try {
            if (!resultFile.exists()) {
                resultFile.createNewFile();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultFile;
    }

    /**
     * The constructor is private, so instances come only from unzip, and filter is always null.
     */
    public static class UnzipLibraryRunnable implements Runnable {

        private String zipPath ;
        private String targetDir;
        private String filter;

        private UnzipCallBack callBack;

        /**
         * 0 selects entry-by-entry extraction, 1 selects BQLive.
         */
        private int mode;

        private UnzipLibraryRunnable(String zipPath, String targetDir, UnzipCallBack callBack, int mode) {
            this.zipPath = zipPath;
            this.targetDir = targetDir;
            this.filter = null;
            this.callBack = callBack;
            this.mode = mode;
        }

        public interface UnzipCallBack {
             void onSuccess();
             void onFailure();
             /**
              * Read only by unzipFiltered, right after onSuccess.
              */
             boolean shouldDeleteZip();
        }

        @Override
        public void run() {
            if (mode == 0) {
                unzipFiltered(zipPath, targetDir, filter, callBack);
            } else if (mode == 1) {
                unzipWithLibrary(zipPath, targetDir, callBack);
            }
        }
    }
}
