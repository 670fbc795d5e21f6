/*
 * Collects the app's cache, database, shared-preference, internal files and external cache and
 * files directory paths when constructed, and deletes file trees recursively. Deletion runs either
 * directly or by posting a loop over a folder list to IOThreadHandler, which then passes code 1 to
 * the callback. deleteRecursive catches its own exceptions, so one failing path does not stop the
 * loop over the remaining folders.
 */
package com.cmcm.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;

import com.cm.common.run.IOThreadHandler;
import com.cmcm.user.account.AsyncActionCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * 本应用数据清理管理器
 */
public class DataCleanManager {
    /**
     * 用来缓存的文件夹
     */
    public String cacheDir = "";
    /**
     * 缓存的数据库文件夹
     */
    private String databasesDir = "";
    /**
     * 缓存的sharedPreference
     */
    private String sharedPrefsDir = "";
    /**
     * 应用内部的文件目录
     */
    public String filesDir = "";
    /**
     * 外部存储空间中的缓存目录
     */
    public String externalCacheDir = "";
    /**
     * 外部存储空间中的文件目录，由缓存目录推算得到
     */
    public String externalFilesDir = "";
    private String[] dirPaths;

    public DataCleanManager() {
        Context context = BloodEyeApplication.getInstance().getApplicationContext();
        cacheDir = context.getCacheDir().toString();
        databasesDir = "/data/data/" + context.getPackageName() + "/databases";
        sharedPrefsDir = "/data/data/" + context.getPackageName() + "/shared_prefs";
        filesDir = context.getFilesDir().toString();
        // When storage is not mounted the two external paths stay empty strings, and
        // deleteRecursive returns at once for them.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { // 判断sd卡是否存在
            externalCacheDir = context.getExternalCacheDir().toString();
            // Removes every occurrence of "cache" from the external cache path and appends
            // "files", so ".../Android/data/pkg/cache" becomes ".../Android/data/pkg/files".
            externalFilesDir = externalCacheDir.replace("cache", "") + "files";
        }
        dirPaths = new String[] { cacheDir, databasesDir, sharedPrefsDir, filesDir, externalCacheDir,
                externalFilesDir };
    }

    /**
     * 递归调用，删除文件、文件夹
     *
     * @param filePath
     */
    public final void deleteRecursive(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        try {
            File file = new File(filePath);
            // Children are removed depth-first, but the directory itself stays: the check below
            // still sees a directory and only builds a message string. A null result from
            // listFiles throws inside the try and ends this call.
            if (file.isDirectory()) {
                File[] childFile = file.listFiles();
                for (int i = 0; i < childFile.length; i++) {
                    deleteRecursive(childFile[i].getAbsolutePath());
                }
            }
            if (!file.isDirectory()) {
                boolean resault = file.delete();
                new StringBuilder("the file path = ").append(file.getPath().toString()).append(
                        ", and the resault = ").append(resault);
            } else {
                new StringBuilder("the dire path = ").append(file.getPath().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties each folder of the list on a background thread, then reports 1 to the callback.
     */
    public final void cleanFoldersAsync(final ArrayList<String> folders, final AsyncActionCallback callback) {
        // Folders are processed in list order on IOThreadHandler. The callback, if it is not null,
        // gets 1 after the last folder has been processed, on that handler rather than on the
        // caller's thread.
        IOThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (String folder : folders) {
                    deleteRecursive(folder);
                }
                if (callback != null) {
                    callback.onResult(1, null);
                }
            }
        });
    }
}
