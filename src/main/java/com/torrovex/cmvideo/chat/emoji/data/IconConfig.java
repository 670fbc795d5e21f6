/*
 * Keeps a lazily created singleton that holds page configs, each a start and count pair, with two
 * pairs fixed in the constructor. It also provides getAssetFile, which copies an app asset into a
 * "cachewebp" directory under the app's files directory. The copy is kept for reuse as long as the
 * app version code saved in ConfigManager under the asset's name matches the current one.
 */
package com.torrovex.cmvideo.chat.emoji.data;

import com.app.infoc.Commons;
import com.cmcm.BloodEyeApplication;
import com.cmcm.user.config.ConfigManager;
import com.lib.utils.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class IconConfig {
    private static IconConfig instance = null;
    public ArrayList<EmojPageConfigData> pageConfigs = new ArrayList<>();

    public static class EmojPageConfigData {
        public int count;
        public int start;

        public EmojPageConfigData(int start, int count) {
            this.start = start;
            this.count = count;
        }
    }

    /**
     * The first call builds the instance and its two page configs; later calls return that same
     * object.
     */
    public static IconConfig getInstance() {
        if (instance == null) {
            instance = new IconConfig();
        }
        return instance;
    }

    private IconConfig() {
        // These give pages (start 0, count 5) and (start 6, count 7).
        this.pageConfigs.add(new EmojPageConfigData(0, 5));
        this.pageConfigs.add(new EmojPageConfigData(6, 7));
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here; the caller
     * closes them.
     */
    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bArr = new byte[1024];
        while (true) {
            int read = inputStream.read(bArr);
            if (read == -1) {
                return;
            }
            outputStream.write(bArr, 0, read);
        }
    }

    /**
     * On first use this builds "<filesDir>/cachewebp/", creates the directory, and stores the path
     * in application.processName; later calls reuse it. The result is that path plus fileName, for
     * example "<filesDir>/cachewebp/a.webp".
     */
    private static String buildCachePath(String fileName) {
        StringBuilder sb = new StringBuilder();
        BloodEyeApplication application = BloodEyeApplication.getInstance();
        if (application.processName == null) {
            application.processName = application.getFilesDir().getAbsolutePath() + File.separatorChar + "cachewebp" + File.separatorChar;
            File file = new File(application.processName);
            if (!file.exists() || !file.isDirectory()) {
                file.mkdirs();
            }
        }
        sb.append(application.processName);
        sb.append(fileName);
        return sb.toString();
    }

    // Copies the asset into the cache dir unless a copy made for the current version exists
    public static File getAssetFile(String assetName) {
        String cachePath = buildCachePath(assetName);
        File file = new File(cachePath);
        // These start unequal, so if either lookup throws, the existing file is not reused and the
        // asset is copied again. A missing key reads as 0.
        int savedVersion = -1;
        int versionCode = 0;
        try {
            versionCode = Commons.getVersionCode(BloodEyeApplication.getInstance());
            savedVersion = ConfigManager.getInstance().getInt(assetName, 0);
        } catch (Exception unused) {
        }
        if (file.exists() && savedVersion == versionCode) {
            return file;
        }
        // The parent is cut at the last separator, which also covers asset names with subfolders,
        // such as "emoji/x.webp", whose folder buildCachePath does not create.
        String parentPath = cachePath.substring(0, cachePath.lastIndexOf(File.separatorChar));
        if (parentPath != null && parentPath.length() > 0) {
            File parentDir = new File(parentPath);
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }
        }
        String copyPath = buildCachePath(assetName);
        FileOutputStream fileOutputStream = null;
        InputStream input = null;
        try {
            fileOutputStream = new FileOutputStream(copyPath);
            input = BloodEyeApplication.getInstance().getAssets().open(assetName);
            copyStream(input, fileOutputStream);
            input.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            IoUtils.closeQuietly(input);
            IoUtils.closeQuietly(fileOutputStream);
            new File(copyPath).delete();
        }
        // This File is returned whether or not the copy worked, so after a failure it does not
        // exist; the version code is still saved below in either case.
        File copiedFile = new File(cachePath);
        ConfigManager.getInstance().saveInt(assetName, versionCode);
        return copiedFile;
    }
}
