/*
 * Shared helpers for crash handling: channel ids, random numbers, bounded recursive deletion,
 * choice of the dump directory, and ending the process. Each channel id is looked up in order:
 * first the static cache, then a preference, then the first line of an asset file. A value found
 * in the asset is written back to the preference so later launches skip the asset. Directory
 * deletion goes through a path-listing helper whose lists must be released after use.
 */
package com.cm.crash;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.cm.common.runtime.ApplicationDelegate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

public final class Commons {
    /**
     * Created on the first call to nextRandomInt rather than at class load.
     */
    static Random lazyRandom;
    private static Random seededRandom = new Random(System.currentTimeMillis());

    /**
     * 0 means not yet found, so a lookup that finds nothing is retried on the next call.
     */
    private static int channelId;
    private static String channelIdString;

    /**
     * Returns the trimmed first line of an asset. It returns null when there is no application,
     * when the asset cannot be opened or read, or when the file is empty. The readers are closed
     * on every path, and errors other than IOException are rethrown after closing.
     */
    private static String readAssetFirstLine(String filename) {
        Context ctx = ApplicationDelegate.getApplication();
        if (ctx == null) {
            return null;
        }
        AssetManager am = ctx.getAssets();
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        String result = null;
        try {
            inputStream = am.open(filename);
            if (inputStream != null) {
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);
                result = bufferedReader.readLine();
                if (result != null) {
                    result = result.trim();
                }
            }
            IOUtils.closeQuietly(bufferedReader);
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(inputStream);
            return result;
        } catch (IOException e) {
            System.err.println("Commons.readAssetsFileLineString :" + filename + "错误");
            result = null;
            IOUtils.closeQuietly(bufferedReader);
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(inputStream);
            return result;
        } catch (Throwable th) {
            IOUtils.closeQuietly(bufferedReader);
            IOUtils.closeQuietly(inputStreamReader);
            IOUtils.closeQuietly(inputStream);
            throw th;
        }
    }

    public static synchronized String getChannelIdString2() {
        String channelIdText;
        synchronized (Commons.class) {
            if (!TextUtils.isEmpty(channelIdString)) {
                channelIdText = channelIdString;
            } else {
                ServiceConfigManager scm = ServiceConfigManager.getInstance(ApplicationDelegate.getApplication());
                // The assignment stores the preference value directly in the cached field. An
                // empty result falls through to the asset "cn2".
                if (scm == null || TextUtils.isEmpty(channelIdString = scm.getStringPref("appChannelId2", ""))) {
                    channelIdString = readAssetFirstLine("cn2");
                    if (!TextUtils.isEmpty(channelIdString)) {
                        if (scm != null) {
                            scm.setStringPref("appChannelId2", channelIdString);
                        }
                    } else {
                        // "0" is cached but not saved to the preference, so later calls in this
                        // process return it without reading the asset again.
                        channelIdString = "0";
                    }
                }
                channelIdText = channelIdString;
            }
        }
        return channelIdText;
    }

    /** The channel ids and the device, for the crash report header. */
    public static String getCommonsInfo() {
        return "channel=" + getChannelIdString() + " channel2=" + getChannelIdString2()
                + " model=" + android.os.Build.MODEL + " sdk=" + android.os.Build.VERSION.SDK_INT;
    }

    public static String getChannelIdString() {
        // The decimal form of the channel id, which is "0" when none was found.
        return Integer.valueOf(getChannelId()).toString();
    }

    public static synchronized int getChannelId() {
        int i;
        synchronized (Commons.class) {
            if (channelId == 0) {
                ServiceConfigManager scm = ServiceConfigManager.getInstance(ApplicationDelegate.getApplication());
                if (scm != null) {
                    channelId = scm.getIntPref("appChannelId", 0);
                    // A stored 0 counts as missing, so the lookup falls through to the asset.
                    if (channelId != 0) {
                        return channelId;
                    }
                }
                String cidStr = readAssetFirstLine("cn");
                if (!TextUtils.isEmpty(cidStr)) {
                    // Integer.valueOf throws NumberFormatException when the first line is not a
                    // decimal integer.
                    channelId = Integer.valueOf(cidStr).intValue();
                    if (scm != null) {
                        scm.setIntPref("appChannelId", channelId);
                    }
                }
            }
            i = channelId;
        }
        return i;
    }

    public static int nextRandomInt(int limit) {
        if (lazyRandom == null) {
            lazyRandom = new Random(System.currentTimeMillis());
        }
        // Random.nextInt throws IllegalArgumentException unless limit is positive, and it returns
        // values from 0 to limit minus 1.
        return lazyRandom.nextInt(limit);
    }

    public static void deleteContents(File path) {
        // Deletes the files under path but keeps the directory and its subdirectories.
        deleteFileOrDirectory(path, false);
    }

    public static void deleteDirectory(File path) {
        // Deletes the files and also removes each directory once its children are gone, including
        // path itself.
        deleteFileOrDirectory(path, true);
    }

    /**
     * A null path is ignored and a plain file is deleted directly. Anything else, whether a
     * directory or a missing path, goes to the depth-limited walk starting at 10 levels.
     */
    private static void deleteFileOrDirectory(File path, boolean deleteWholeDir) {
        if (path != null) {
            if (path.isFile()) {
                path.delete();
            } else {
                deleteDirectoryDepth(path, 10, deleteWholeDir);
            }
        }
    }

    private static void deleteDirectoryDepth(File path, int depth, boolean deleteWholeDir) {
        // Once depth reaches 0, nothing is listed or deleted. Directories nested deeper than the
        // limit keep their contents, so their parents cannot be removed.
        if (depth > 0) {
            depth--;
            PathOperFunc.IFilesAndFoldersStringList tree = PathOperFunc.listEntries(path.getPath());
            if (tree != null) {
                PathOperFunc.IKStringList entries = null;
                try {
                    entries = tree.getFiles();
                    if (entries != null) {
                        for (String name : entries) {
                            deleteFileOrDirectory(new File(FileUtils.addSlash(path.getPath()) + name), deleteWholeDir);
                        }
                        entries.release();
                    }
                    // the file list is already released; only the folder list is left to clean up
                    entries = null;
                    entries = tree.getFolders();
                    if (entries != null) {
                        for (String name : entries) {
                            deleteDirectoryDepth(new File(FileUtils.addSlash(path.getPath()) + name), depth, deleteWholeDir);
                        }
                    }
                } finally {
                    // Releases the folder list and the tree even when a deletion throws.
                    if (entries != null) {
                        entries.release();
                    }
                    tree.release();
                }
            }
            // Runs after the children are handled so that the directory can be empty. File.delete
            // just returns false on a directory that is not empty.
            if (deleteWholeDir && path.exists()) {
                path.delete();
            }
        }
    }

    private static String withTrailingSeparator(String path) {
        if (TextUtils.isEmpty(path)) {
            return File.separator;
        }
        // "/a/b" becomes "/a/b/", "/a/b/" is unchanged, and an empty path becomes just the
        // separator.
        return path.charAt(path.length() + -1) != File.separatorChar ? path + File.separatorChar : path;
    }

    /**
     * Returns null for these exceptions so that getDumpDirectory falls back to its other choices.
     */
    private static File getExternalFilesDirOrNull() {
        try {
            return ApplicationDelegate.getApplication().getExternalFilesDir(null);
        } catch (NullPointerException e) {
            return null;
        } catch (SecurityException e2) {
            return null;
        } catch (ArrayIndexOutOfBoundsException e3) {
            return null;
        }
    }

    /**
     * Returns a directory path ending in a separator, or null when there is no application. With
     * external storage mounted, it starts from a fixed folder at the storage root and prefers the
     * app-specific external files directory on API 8 and later. If that directory cannot be
     * created, the app's internal data directory is used.
     */
    public static String getDumpDirectory() {
        String dumpDir;
        Context app = ApplicationDelegate.getApplication();
        if (app == null) {
            return null;
        }
        if (Environment.getExternalStorageState().equals("mounted")) {
            dumpDir = Environment.getExternalStorageDirectory().getPath() + "/ishow_en/";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                File extDir = getExternalFilesDirOrNull();
                if (extDir != null) {
                    if (!extDir.exists()) {
                        extDir.mkdirs();
                    }
                    dumpDir = withTrailingSeparator(extDir.getPath());
                }
            }
            File dumpFile = new File(dumpDir);
            // mkdir creates only the last level, so an existence check decides whether the path is
            // usable.
            dumpFile.mkdir();
            if (!dumpFile.exists()) {
                dumpDir = null;
            }
            if (dumpDir != null) {
                return dumpDir;
            }
        }
        return withTrailingSeparator(app.getApplicationInfo().dataDir);
    }

    public static void killSelf() {
        try {
            // Waits 1.5 seconds before killing the process. An interrupted sleep is caught here
            // and skips the kill.
            Thread.sleep(1500L);
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
