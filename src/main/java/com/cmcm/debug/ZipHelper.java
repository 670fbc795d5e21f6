/*
 * Builds and extracts zip archives. The directory form of zip walks a folder recursively through
 * addToZip and names entries relative to the folder's parent, so the folder's own name becomes the
 * archive's top level. The array form stores the given files flat by name. unzip writes each entry
 * under a target directory after checking its canonical path.
 */
package com.cmcm.debug;

import com.cm.crash.PathOperFunc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipHelper {
    /**
     * A null source or destination returns without creating a file. For example, source
     * "/sdcard/_live_log_" gives parentDir "/sdcard/" and entries such as "_live_log_/logcat.log".
     * Exceptions reach the caller.
     */
    public static void zip(String sourceDir, String dstFile) throws Exception {
        if (sourceDir == null) {
            return;
        }
        if (dstFile == null) {
            return;
        }
        ZipOutputStream zipout = new ZipOutputStream(new FileOutputStream(dstFile));
        File sourceFile = new File(sourceDir);
        addToZip(sourceFile.getParent() + File.separator, sourceFile.getName(), zipout);
        zipout.flush();
        zipout.close();
    }

    /**
     * parentDir plus filePath rebuilds the disk path, while filePath alone becomes the entry name.
     * This keeps entry names relative as the recursion goes deeper.
     */
    private static void addToZip(String parentDir, String filePath, ZipOutputStream zipout) throws Exception {
        if (zipout == null) {
            return;
        }
        File sourceFile = new File(parentDir + filePath);
        if (sourceFile.isFile()) {
            ZipEntry zipEntry = new ZipEntry(filePath);
            FileInputStream fis = new FileInputStream(sourceFile);
            zipout.putNextEntry(zipEntry);
            byte[] buffer = new byte[1024];
            while (true) {
                int len = fis.read(buffer, 0, 1024);
                if (len == -1) {
                    break;
                }
                zipout.write(buffer, 0, len);
            }
            fis.close();
            return;
        }
        // Directory contents are listed through PathOperFunc, and the list is released on both the
        // normal and the exception path.
        PathOperFunc.IKStringList fileList = PathOperFunc.listEntries(sourceFile.getPath());
        if (fileList == null) {
            if (fileList != null) {
                fileList.release();
            }
            return;
        }
        try {
            int size = fileList.size();
            // An empty directory still gets an entry ending in the separator, so it appears in the
            // archive.
            if (size <= 0) {
                zipout.putNextEntry(new ZipEntry(filePath + File.separator));
            }
            for (int i = 0; i < size; i++) {
                addToZip(parentDir, filePath + File.separator + fileList.get(i), zipout);
            }
            if (fileList != null) {
                fileList.release();
            }
        } catch (Throwable th) {
            if (fileList != null) {
                fileList.release();
            }
            throw th;
        }
    }

    /** Packs the files (flat, by name) into dst; false when any of it fails. */
    public static boolean zip(File[] files, File dst) {
        java.util.zip.ZipOutputStream out = null;
        try {
            out = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(dst));
            byte[] buf = new byte[8192];
            for (File f : files) {
                // Null elements and anything that is not a plain file, such as a directory, are
                // skipped silently, so no subfolder contents are added.
                if (f == null || !f.isFile()) {
                    continue;
                }
                out.putNextEntry(new java.util.zip.ZipEntry(f.getName()));
                java.io.FileInputStream in = new java.io.FileInputStream(f);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
            // Returns true even when every element was skipped and the archive is empty.
            return true;
        } catch (IOException e) {
            // Any IOException stops packing and returns false; a partly written dst is left in
            // place.
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * A null stream returns at once. Closing the ZipInputStream in finally also closes the
     * caller's stream. Entries are extracted until getNextEntry returns null.
     */
    public static void unzip(InputStream zipFileStream, File cacheDir) throws IOException {
        if (zipFileStream == null) {
            return;
        }
        ZipInputStream stream = new ZipInputStream(new BufferedInputStream(zipFileStream));
        try {
            byte[] buffer = new byte[8192];
            while (true) {
                ZipEntry entry = stream.getNextEntry();
                if (entry == null) {
                    return;
                }
                File file = new File(cacheDir, entry.getName());
                // Refuse entries whose path leaves the target directory.
                String targetPath = cacheDir.getCanonicalPath();
                String entryPath = file.getCanonicalPath();
                if (!entryPath.equals(targetPath) && !entryPath.startsWith(targetPath + File.separator)) {
                    throw new IOException("Entry outside target directory: " + entry.getName());
                }
                // A file entry has its parent directories created on demand; a directory entry
                // only creates the directory.
                File dir = entry.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                } else if (!entry.isDirectory()) {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        while (true) {
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive.
                            int count = stream.read(buffer);
                            if (count == -1) {
                                break;
                            }
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }
            }
        } finally {
            stream.close();
        }
    }
}
