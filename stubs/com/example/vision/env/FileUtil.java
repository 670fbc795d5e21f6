// Stand-in for the human key-point vision library (com.example.vision, native, not served by any registry): copies a model file out of the app's assets.
package com.example.vision.env;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /** Copies asset assetName to path unless it is there already; false when it can't. */
    public static boolean copyFromAssets(Context context, String assetName, String path) {
        File target = new File(path);
        if (target.isFile() && target.length() > 0) {
            return true;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            target.delete();
            return false;
        }
    }
}
