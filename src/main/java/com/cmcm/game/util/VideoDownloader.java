/*
 * Provides a lazily created singleton and a static helper that opens a named file from the app's
 * downloads storage directory as a stream. openVideoStream returns an open FileInputStream only
 * when the file exists as a non-empty regular file. Otherwise, or if opening fails, it returns
 * null. The caller owns any returned stream and must close it.
 */
package com.cmcm.game.util;

import android.os.Environment;

import com.cmcm.shorts.utils.Commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Set;

public class VideoDownloader {
    public static class MatchVideo {
    }

    private static VideoDownloader instance;

    private Set<String> downloadedNames = null;

    private VideoDownloader() {

    }

    /**
     * Created on first call; the second null check inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static VideoDownloader getInstance() {
        if (instance == null) {
            synchronized (VideoDownloader.class) {
                if (instance == null)
                    instance = new VideoDownloader();
            }
        }
        return instance;
    }

    /**
     * The directory and file are checked twice, first to require a non-empty regular file and then
     * to pick the file to open. A null filename or a missing directory gives null. A
     * FileNotFoundException, for example when the file disappears between the checks, is logged
     * and also gives null.
     */
    public static InputStream openVideoStream(final String filename) {
        File downDir = new File(Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator);
        boolean isFileExists = false;
        if (downDir.exists() && downDir.isDirectory() && filename != null) {
            File videoFile = new File(downDir.getAbsolutePath(), filename);
            // only a non-empty regular file counts as downloaded
            isFileExists = videoFile.exists() && videoFile.isFile() && videoFile.length() > 0L;
        }
        if (isFileExists) {
            File file = null;
            String downPath = Commons.getStorageDir(Environment.DIRECTORY_DOWNLOADS) + File.separator;
            File mFile = new File(downPath);
            if (mFile.exists() && mFile.isDirectory() && filename != null) {
                File mFileName = new File(mFile.getAbsolutePath(), filename);
                if (mFileName.exists() && !mFileName.isDirectory()) {
                    file = mFileName;
                }
            }
            if (file != null) {
                try {
                    return new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

}
