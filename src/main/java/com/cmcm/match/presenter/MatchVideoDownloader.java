/*
 * Unpacks a bundled asset archive named after a type into the Downloads storage directory, through
 * one lazily built shared instance. download(type) returns early under low memory, for an empty
 * type, for a type already in progress, or when a non-empty file named exactly type is already in
 * that directory. Otherwise it marks the type pending and runs extractAssetZip. Extraction is
 * synchronous, so the observer callback runs before download logs and returns; on failure it
 * deletes a file named type, and in every case it clears the pending mark.
 */
package com.cmcm.match.presenter;

import android.os.Environment;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.util.CloudConfigDefine;
import com.ralviria.recordlib.service.util.KewlLiveLogger;
import com.torrovex.push.http.Download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class MatchVideoDownloader {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully built object to other
     * threads.
     */
    private static volatile MatchVideoDownloader instance;
    private final String folderName = "match_video";
    private String cloudConfig;

    private Set<String> pendingTypes = null;

    public File zipFile = null;
    public File extractDir = null;
    public String currentType;

    public MatchVideoDownloader() {
        // The config value is read once, when the object is built.
        this.cloudConfig = CloudConfigDefine.getMatchmeVideoUrl();
    }

    public static MatchVideoDownloader getInstance() {
        if (instance == null) {
            synchronized (MatchVideoDownloader.class) {
                if (instance == null) {
                    instance = new MatchVideoDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * True only when the Downloads storage directory exists and holds a regular file named exactly
     * type whose length is above zero; a null type gives false.
     */
    private static boolean isDownloaded(String type) {
        File currentDirectory = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator);
        if (currentDirectory.exists() && currentDirectory.isDirectory() && type != null) {
            File zipFile = new File(currentDirectory.getAbsolutePath(), type);
            if (zipFile.exists() && zipFile.isFile()) {
                long size = zipFile.length();
                if (size > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Unpacks the bundled asset "<type>.zip" into targetDir; reports 1000 on success, 1001 on failure
    private static void extractAssetZip(String type, String targetDir, final Download.DownloadObserver observer) {
        InputStream inputStream = null;
        try {
            inputStream = BloodEyeApplication.getInstance().getAssets().open(type + ".zip");
            File targetDirectory = new File(targetDir);
            ZipInputStream zipInputStream = new ZipInputStream(inputStream);
            ZipEntry zipEntry = zipInputStream.getNextEntry();
            // One 1 MB buffer is reused for every entry.
            byte[] bytes = new byte[1024 * 1024];
            while (zipEntry != null) {
                if (!zipEntry.isDirectory()) {
                    // Entry names are joined to targetDir unchanged, so a nested entry needs its
                    // parent folder made by an earlier directory entry; otherwise creating or
                    // opening the file throws IOException and the observer gets 1001.
                    File file = new File(targetDir + File.separator + zipEntry.getName());
                    file.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        int len;
                        // read returns -1 at the end of the current entry, which ends this loop
                        // before getNextEntry moves on.
                        while ((len = zipInputStream.read(bytes)) > 0) {
                            fileOutputStream.write(bytes, 0, len);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                } else {
                    // mkdir creates only the last path level, so parents must be listed before
                    // their children.
                    new File(targetDir + File.separator + zipEntry.getName()).mkdir();
                }
                zipEntry = zipInputStream.getNextEntry();
            }
            zipInputStream.close();
            observer.onStateChanged(0, 1000, null);
        } catch (IOException e) {
            e.printStackTrace();
            observer.onStateChanged(0, 1001, null);
        } finally {
            // On success zipInputStream.close has already closed this stream; this block covers
            // paths where an exception skipped that call.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final void download(String type) {
        if (Commons.isLowMemory())
            return;
        if (pendingTypes != null && pendingTypes.contains(type)) return;
        if (TextUtils.isEmpty(type)) return;
        if (isDownloaded(type)) return;
        String destDir = Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
        // The set is created on first use, and the type is added before extraction, so a reentrant
        // call for the same type stops at the contains check.
        if (pendingTypes == null) pendingTypes = new HashSet<>();
        pendingTypes.add(type);
        extractAssetZip(type, destDir, new Download.DownloadObserver() {
            @Override
            public final void onStateChanged(int id, int state, Object errorMsg) {
                // Any state other than 1000, which extractAssetZip reports on success, counts as
                // failure.
                if (state != 1000) {
                    // remove the partially written file on failure
                    File downloadDir = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator);
                    File file = null;
                    if (downloadDir.exists() && downloadDir.isDirectory() && type != null) {
                        File candidate = new File(downloadDir.getAbsolutePath(), type);
                        if (candidate.exists() && !candidate.isDirectory()) {
                            file = candidate;
                        }
                    }
                    if (file != null && file.exists() && file.isFile()) {
                        file.delete();
                    }
                }
                // Runs on success and failure alike, so the same type can be requested again.
                if (pendingTypes != null) pendingTypes.remove(type);
            }
        });
        // Logged only after extraction has finished, since extractAssetZip calls back before it
        // returns.
        KewlLiveLogger.log("startDecompression  type:" + type);
    }

    public static class MatchVideo {
        public int index;
        public String type;

        public MatchVideo(int index, String type) {
            this.index = index;
            this.type = type;
        }
    }

}
