package com.raldetix.mojif.bqlive.storage;

import java.io.File;

public class FileUtils2 {

    /**
     * Deletes the file, or the folder with everything in it; true when it is gone.
     */
    public static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete() || !file.exists();
    }
}
