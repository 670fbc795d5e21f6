/*
 * Builds the file system locations used by the draft module in two trees. The log tree lies under
 * the app cache directory (DraftDir/Log) and holds the logList file plus one subdirectory per
 * draft id, with capture, edit and publish entries. The resource tree lies under external storage
 * or a fallback (…/Res/<id>/capture, edit or publish). Getters call each other, so a deep path
 * such as the capture video directory first resolves and creates every parent. Every public getter
 * creates directories along the way, and getDraftListPath also creates an empty list file.
 */
package com.meicam.nvcheez.draft;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.cm.common.util.MD5Util;
import com.cmcm.BloodEyeApplication;

import java.io.File;
import java.io.IOException;

/**
 * 草稿模块 路径工具类
 */
public class DraftPathUtils {

    /**
     * Captured once from the application singleton when the class loads; getDraftBaseDir reads the
     * cache path from it.
     */
    public static Context mContext = BloodEyeApplication.getInstance();

    public static final String TAG = "DraftPathUtils";

    public static final String SEPARATOR = File.separator;

    private static final String DIR_DRAFT_BASE = "DraftDir";

    private static final String DIR_DRAFT_LOG = "Log";

    private static final String PATH_DRAFT_LOG_LIST = "logList"; // 存放全部草稿列表

    private static final String DIR_DRAFT_RES = "Res";
    private static final String PATH_DRAFT_PUBLISH = "publish"; // 发布储存文件
    private static final String PATH_DRAFT_PUBLISH_VIDEO = "publish_video"; // 生成的终视频版本文件
    /**
     * The final video's file name is the MD5 digest of this constant name, so every draft's video
     * has the same file name inside its own directory.
     */
    private static final String PATH_DRAFT_PUBLISH_VIDEO_MD5 = MD5Util.getMd5(PATH_DRAFT_PUBLISH_VIDEO);
    private static final String PATH_DRAFT_PUBLISH_COVER = "publish_cover"; // 生成的终视频封面存放文件

    private static final String PATH_DRAFT_CAPTURE = "capture"; // 拍摄储存文件
    private static final String PATH_DRAFT_CAPTURE_VIDEO = "capture_video"; // 拍摄视频片段生成文件
    private static final String PATH_DRAFT_CAPTURE_MUSIC = "capture_music"; // 拍摄音乐文件存放地址

    private static final String PATH_DRAFT_EDIT = "edit"; // 编辑储存文件
    private static final String PATH_DRAFT_EDIT_VIDEO = "edit_video"; // 编辑视频片段生成文件
    private static final String PATH_DRAFT_EDIT_MUSIC = "edit_music"; // 编辑音乐文件存放地址

    /**
     * When the application's cache directory is null, the base is just the separator. Otherwise it
     * is <cache>/DraftDir; e.g. a cache of /data/x/cache gives /data/x/cache/DraftDir.
     */
    private static String getDraftBaseDir() {
        return BloodEyeApplication.getInstance().getCacheDir() == null ? File.separator :
                mContext.getCacheDir().getPath() + SEPARATOR + DIR_DRAFT_BASE;
    }

    /********************************************************************************************** 以下为 草稿LOG模块的路径
     **********************************************************************************************/

    /**
     * 获取草稿记录目录
     */
    private static String getDraftLogDir() {
        String path = getDraftBaseDir() + SEPARATOR + DIR_DRAFT_LOG;
        makeDirs(path);
        return path;
    }

    /**
     * 草稿列表本地存放路径
     */
    public static String getDraftListPath() {
        // Creates an empty list file when none exists. An IOException is only printed, and the
        // path is returned anyway.
        String draftListPath = getDraftLogDir() + SEPARATOR + PATH_DRAFT_LOG_LIST;
        File draftListFile = new File(draftListPath);
        if (!draftListFile.exists()) {
            try {
                draftListFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return draftListPath;
    }

    /**
     * 获取指定草稿的记录目录
     */
    public static String getDraftLogDir(String compileKey) {
        // E.g. key abc gives <cache>/DraftDir/Log/abc, created if missing. The capture, edit and
        // publish log paths append their name to it without creating that last entry.
        String path = getDraftLogDir() + SEPARATOR + compileKey;
        makeDirs(path);
        return path;
    }

    /**
     * 发布数据 路径
     */
    public static String getPublishLogPath(String compileKey) {
        return getDraftLogDir(compileKey) + SEPARATOR + PATH_DRAFT_PUBLISH;
    }

    /**
     * 拍摄数据 路径
     */
    public static String getCaptureLogPath(String compileKey) {
        return getDraftLogDir(compileKey) + SEPARATOR + PATH_DRAFT_CAPTURE;
    }

    /**
     * 编辑 路径
     */
    public static String getEditLogPath(String compileKey) {
        return getDraftLogDir(compileKey) + SEPARATOR + PATH_DRAFT_EDIT;
    }

    /**
     * mkdirs returns false for a directory that already exists, so isDirectory is checked as well.
     * The callers shown ignore the result.
     */
    private static boolean makeDirs(String path) {
        File file = new File(path);
        boolean b = file.mkdirs();
        if (b || file.isDirectory()) {
            return true;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("----- makeDirs fail -----path : ").append(file.getAbsolutePath());
            return false;
        }
    }

    /********************************************************************************************** 以上为 草稿LOG模块的路径
     **********************************************************************************************/

    /********************************************************************************************** 以下为 草稿RES模块的路径
     **********************************************************************************************/

    /**
     * 获取 草稿 资源 储存 基目录
     */
    private static String getDraftResBaseDir() {
        // Uses the internal cache directory only when external storage is not mounted and is
        // removable. Otherwise it tries the external files directory DraftDir, then the external
        // cache directory (without DraftDir), then the separator if every candidate is null. Res
        // is appended here but not created.
        String dir = File.separator;
        if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            if (BloodEyeApplication.getInstance().getCacheDir() != null) {
                dir = BloodEyeApplication.getInstance().getCacheDir().getPath();
            }
        } else {
            File externalFilesDir = BloodEyeApplication.getInstance().getExternalFilesDir(DIR_DRAFT_BASE);
            if (externalFilesDir != null) {
                dir = externalFilesDir.getPath();
            } else {
                File externalCacheDir = BloodEyeApplication.getInstance().getExternalCacheDir();
                if (externalCacheDir != null) {
                    dir = externalCacheDir.getPath();
                }
            }
        }
        return dir + SEPARATOR + DIR_DRAFT_RES;
    }

    /**
     * 获取 草稿 资源 储存 目录
     */
    public static String getDraftResDir(String resKey) {
        String path = getDraftResBaseDir() + SEPARATOR + resKey;
        makeDirs(path);
        return path;
    }

    /**
     * 发布 目录路径
     */
    public static String getPublishResDir(String compileKey) {
        String path = getDraftResDir(compileKey) + SEPARATOR + PATH_DRAFT_PUBLISH;
        makeDirs(path);
        return path;
    }

    /**
     * 发布 生成最终视频路径
     */
    public static String getPublishVideoPath(String compileKey) {
        // An empty key throws RuntimeException instead of building a path under an empty id.
        if (TextUtils.isEmpty(compileKey)) {
            StringBuilder sb = new StringBuilder();
            sb.append("getPublishVideoPath = ").append(Log.getStackTraceString(new Throwable()));
            throw new RuntimeException("getPublishVideoPath   id 为null");
        }

        String path = getPublishResDir(compileKey) + SEPARATOR + PATH_DRAFT_PUBLISH_VIDEO;
        makeDirs(path);
        // Returns a file path inside the publish_video directory; the directory is created, the
        // file is not.
        return path + SEPARATOR + PATH_DRAFT_PUBLISH_VIDEO_MD5;
    }

    /**
     * 发布 封面 目录
     */
    public static String getPublishCoverDir(String compileKey) {
        String path = getPublishResDir(compileKey) + SEPARATOR + PATH_DRAFT_PUBLISH_COVER;
        makeDirs(path);
        return path;
    }

    /**
     * 发布 封面 路径
     */
    public static String getPublishCoverPath(String compileKey, String coverUUID) {
        // Cover files are named <coverUUID>.jpg inside the created cover directory.
        String path = getPublishCoverDir(compileKey) + SEPARATOR + coverUUID + ".jpg";
        return path;
    }

    /**
     * 拍摄 目录路径
     */
    public static String getCaptureResDir(String compileKey) {
        String path = getDraftResDir(compileKey) + SEPARATOR + PATH_DRAFT_CAPTURE;
        makeDirs(path);
        return path;
    }

    /**
     * 拍摄 视频 存放目录
     */
    public static String getCaptureVideoDir(String compileKey) {
        String path = getCaptureResDir(compileKey) + SEPARATOR + PATH_DRAFT_CAPTURE_VIDEO;
        makeDirs(path);
        return path;
    }

    /**
     * 拍摄 生成视频片段 路径
     *
     * @param clipName 视频片段名称
     */
    public static String getCaptureVideoClipPath(String compileKey, String clipName) {
        // clipName is appended with no separator, so it must start with one to land inside the
        // capture video directory; e.g. /c1.mp4 gives …/capture_video/c1.mp4.
        String path = getCaptureVideoDir(compileKey) + clipName;
        return path;
    }

    /**
     * 拍摄 声音 存放目录
     */
    public static String getCaptureMusicDir(String compileKey) {
        String path = getCaptureResDir(compileKey) + SEPARATOR + PATH_DRAFT_CAPTURE_MUSIC;
        makeDirs(path);
        return path;
    }

    /**
     * 拍摄 声音 路径
     */
    public static String getCaptureMusicPath(String compileKey) {
        // The file name is the current time in milliseconds, so each call gives a new path under
        // capture_music.
        String path = getCaptureMusicDir(compileKey) + SEPARATOR + System.currentTimeMillis();
        return path;
    }

    /**
     * 编辑 目录路径
     */
    public static String getEditResDir(String compileKey) {
        String path = getDraftResDir(compileKey) + SEPARATOR + PATH_DRAFT_EDIT;
        makeDirs(path);
        return path;
    }

    /**
     * 编辑 视频 存放目录
     */
    public static String getEditVideoDir(String compileKey) {
        String path = getEditResDir(compileKey) + SEPARATOR + PATH_DRAFT_EDIT_VIDEO;
        makeDirs(path);
        return path;
    }

    /**
     * 编辑 视频片段 路径 (位于拍摄视频目录下)
     *
     * @param clipName 视频片段名称
     */
    public static String getEditVideoClipPath(String compileKey, String clipName) {
        // The same separator rule as getCaptureVideoClipPath applies. The edit_video directory
        // from getEditVideoDir is not involved.
        String path = getCaptureVideoDir(compileKey) + clipName;
        return path;
    }

    /**
     * 编辑 声音 存放目录
     */
    public static String getEditMusicDir(String compileKey) {
        String path = getEditResDir(compileKey) + SEPARATOR + PATH_DRAFT_EDIT_MUSIC;
        makeDirs(path);
        return path;
    }

    /**
     * 编辑 声音 路径
     */
    public static String getEditMusicPath(String compileKey) {
        // Uses the same millisecond naming as getCaptureMusicPath, under edit_music.
        String path = getEditMusicDir(compileKey) + SEPARATOR + System.currentTimeMillis();
        return path;
    }
    /********************************************************************************************** 以上为 草稿RES模块的路径
     **********************************************************************************************/
}
