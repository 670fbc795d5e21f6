/*
 * Writes a string to a file and reads it back, through a lazily created singleton.
 */
package com.meicam.nvcheez.draft;

import android.text.TextUtils;

import com.cmcm.util.UIUtil;

import java.io.File;
import java.io.IOException;

public class DataParHelper {
    private static volatile DataParHelper mInstance;

    /**
     * Double-checked locking; volatile makes sure other threads see a fully constructed instance.
     */
    public static DataParHelper getInstance() {
        if (mInstance == null) {
            synchronized (DataParHelper.class) {
                if (mInstance == null) {
                    mInstance = new DataParHelper();
                }
            }
        }
        return mInstance;
    }

    public boolean writeParcelable(String data, String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        // Any existing file is deleted first so that createNewFile, which returns false for an
        // existing file, can succeed.
        if (file.exists()) {
            file.delete();
        }

        boolean createSuccess = false;
        try {
            createSuccess = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If creation fails or throws, returns false without writing.
        if (createSuccess) {
            return UIUtil.FileUtils.writeStringToFile(data, file);
        }
        return createSuccess;
    }

    public String readParcelable(String path) {

        // An empty or null path returns an empty string without touching the file system.
        if (TextUtils.isEmpty(path)) {
            return "";
        }

       return UIUtil.FileUtils.readFileToString(path);
    }
}
