package com.meicam.nvcheez.utils;

import com.cmcm.BloodEyeApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Where the editor keeps downloaded assets, and file-name and unzip helpers.
 */
public class PathUtil {
    /** Where published videos are saved. */
    public static final String PUBLISH_DIRECTORY =
            android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM)
                    + "/Cheez";
    /** Download kinds: music cover, music file, sticker cover, sticker package, face sticker cover, face sticker package. */
    private static final String[] DIRS = {"music", "music", "sticker", "sticker", "fusticker", "fusticker"};
    private static final String[] EXTENSIONS = {".png", ".mp3", ".png", ".zip", ".png", ".zip"};

    /**
     * The local copy of a published video with the given draft id (PUBLISH_DIRECTORY/<id>.mp4); its folder is made.
     */
    public static String getPublishFilePath(String id) {
        File dir = new File(PUBLISH_DIRECTORY);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, id + ".mp4").getPath();
    }

    /**
     * The file a download of the given kind (0..5) and asset id goes to; its folder is made.
     */
    public static String getDownloadFullName(int type, String id) {
        File dir = new File(BloodEyeApplication.getInstance().getFilesDir(), "nvcheez/" + DIRS[type]);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, id + EXTENSIONS[type]).getAbsolutePath();
    }

    /**
     * The extension without its dot ("" when there is none).
     */
    public static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        return dot > slash ? path.substring(dot + 1) : "";
    }

    /**
     * The path without its extension.
     */
    public static String getFileNameNoEx(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        return dot > slash ? path.substring(0, dot) : path;
    }

    /**
     * The first file in the folder (searched down) whose name ends with the extension, or null.
     */
    public static String getFileByExtension(String dirPath, String extension) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(extension)) {
                return f.getAbsolutePath();
            }
        }
        for (File f : files) {
            if (f.isDirectory()) {
                String found = getFileByExtension(f.getAbsolutePath(), extension);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Unpacks the zip into the folder; false when it cannot be read.
     */
    public static boolean Unzip(String zipPath, String destDir) {
        try {
            unzip(zipPath, destDir);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void unzip(String zipPath, String destDir) throws IOException {
        File dest = new File(destDir);
        dest.mkdirs();
        String destCanonical = dest.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(zipPath)) {
            java.util.Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destCanonical)) {
                    throw new IOException("zip entry outside the folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     FileOutputStream os = new FileOutputStream(out)) {
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        os.write(buf, 0, n);
                    }
                }
            }
        }
    }
}
