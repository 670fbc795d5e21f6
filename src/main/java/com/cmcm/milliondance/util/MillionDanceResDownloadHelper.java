/*
 * Finds cached dance resources by key in the shared downloads storage directory, as key.json and
 * key.mp3, and unpacks zip files bundled in the app assets. The enum has a single constant, which
 * carries the downLoadList of names in progress. ResDownloadObserver updates that list when a
 * download ends. extractAssetZip reports its result through the same observer interface as network
 * downloads, with 1000 for success and 1001 for failure.
 */
package com.cmcm.milliondance.util;

import android.os.Environment;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.Commons;
import com.torrovex.push.http.Download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public enum MillionDanceResDownloadHelper {

    Instance;


    /**
     * Counts the json as cached only if it is a regular file with at least one byte; a null key or
     * a missing directory gives false.
     */
    public static boolean hasCachedJson(String key) {
        boolean cached = false;
        File file = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator);
        if (file.exists() && file.isDirectory()) {
            final String jsonName = key;
            if (jsonName != null) {
                File jsonFile = new File(file.getAbsolutePath(), jsonName + ".json");
                if (jsonFile.exists() && jsonFile.isFile() && jsonFile.length() > 0) {
                    cached = true;
                }
            }
        }
        return cached;
    }

    /**
     * Unlike hasCachedJson, this also returns an empty file, so callers can find and delete
     * partial downloads.
     */
    static File getJsonFile(String key) {
        File file = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator);
        if (file.exists() && file.isDirectory()) {
            final String jsonName = key;
            if (jsonName != null) {
                File jsonFile = new File(file.getAbsolutePath(), jsonName + ".json");
                if (jsonFile.exists() && !jsonFile.isDirectory()) {
                    return jsonFile;
                }
            }
        }
        return null;
    }

    /**
     * Returns the absolute path of key.mp3, or null when the directory or file is missing.
     */
    public static String getMp3Path(String key) {
        String localPath = null;
        File file = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator);
        if (file.exists() && file.isDirectory()) {
            final String mp3Name = key;
            File mp3File = new File(file.getAbsolutePath(), mp3Name + ".mp3");
            if (mp3File.exists() && !mp3File.isDirectory()) {
                localPath = mp3File.getAbsolutePath();
            }
        }
        return localPath;
    }

    /**
     * Gives an open stream only for a non-empty cached json, and null otherwise or when opening
     * fails; the caller owns and must close the stream.
     */
    public static InputStream openJsonStream(String key) {
        if (hasCachedJson(key)) {
            File jsonFile = getJsonFile(key);
            if (jsonFile != null) {
                try {
                    FileInputStream fis = new FileInputStream(jsonFile);
                    return fis;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Reads the asset named fileName.zip entry by entry and writes each file under destDir,
     * creating directory entries as it meets them.
     */
    public static void extractAssetZip(String fileName, String destDir, Download.DownloadObserver callback) {
        InputStream inputStream = null;
        try {
            inputStream = BloodEyeApplication.getInstance().getAssets().open(fileName + ".zip");
            File destDirFile = new File(destDir);
            ZipInputStream zip = new ZipInputStream(inputStream);
            ZipEntry zipEntry = zip.getNextEntry();
            // One 1 MB buffer is reused for every entry instead of allocating per file.
            final int bufferSize = 1024 * 1024;
            final byte[] buffer = new byte[bufferSize];
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    File destFile = new File(destDir + File.separator + zipEntry.getName());
                    destFile.createNewFile();
                    FileOutputStream output = new FileOutputStream(destFile);
                    try {
                        int len;
                        // read stops at the end of the current entry, so this loop copies one file
                        // and the outer loop moves to the next entry.
                        while ((len = zip.read(buffer)) > 0) {
                            output.write(buffer, 0, len);
                        }
                    } finally {
                        output.close();
                    }
                } else {
                    File destFile = new File(destDir + File.separator + zipEntry.getName());
                    destFile.mkdir();
                }
                zipEntry = zip.getNextEntry();
            }
            zip.close();
            // Reached only after every entry was written; 1000 is the success state that
            // ResDownloadObserver checks for.
            callback.onStateChanged(0, 1000, null);
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O error, including a missing asset, is reported as state 1001, so the observer
            // treats it as a failure and deletes the json.
            callback.onStateChanged(0, 1001, null);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface Callback {
        void onComplete();
    }

    /**
     * Null until assigned elsewhere; observers remove a name from it as each download ends.
     */
    public Set<String> downLoadList = null;
}
