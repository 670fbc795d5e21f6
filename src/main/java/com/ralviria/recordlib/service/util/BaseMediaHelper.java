/*
 * Holds the state of one video edit in a parcelable EditVideoInfo and builds the on-disk paths
 * that recording and editing write to. Every getter and setter on the helper reads or writes the
 * current EditVideoInfo, so replacing it with setEditVideoInfo redirects all of them. Path
 * builders start from the temp root chosen by getTmpDirPath or from app-specific or public media
 * dirs, preferring external storage when it is mounted or built in, and create the directories
 * they return. The delete methods prune that tree, and static helpers map a resolution code to a
 * camera quality and frame size.
 */
package com.ralviria.recordlib.service.util;

import android.content.Context;
import android.media.CamcorderProfile;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.ralviria.recordlib.service.core.KsyRecordClientConfig;
import com.ralviria.recordlib.service.model.base.MediaSection;
import com.ralviria.recordlib.service.model.processor.MediaPlayerController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseMediaHelper {
    private static final String TAG = BaseMediaHelper.class.getCanonicalName();

    public static final String DIR_PUBLIC = "Cheez";
    public static final String DIR_COMPILE = "compile";
    public static final String DIR_EDIT = "edit";
    public static final String DIR_CUT = "cut";
    public static final String DIR_REC = "rec";
    public static final String DIR_REVERSE = "video_reverse";
    public static final String DIR_TMP = "video_tmp";
    public static final String DIR_COVER = "covers";
    public static final String DIR_COVER_ANIMATION = "cover_animation";
    public static final String DIR_SCREENSHOTS = "screenshots";
    public static final String DIR_VIDEO_SPICE = "video_spice";
    public static final String DIR_AUDIO_SPICE = "audio_spice";
    public static final String DIR_BGM = "bgm";
    public static final String DIR_SOUND_EFFECT = "sound_effect";
    public static final String DIR_WATERMARK = "watermark";
    public static final String DIR_DANCE_MUSIC = "dance_music";
    public static final String DIR_DANCE_RESOURCE = "dance_resource";
    public static final String DIR_DANCE_ZIP = "dance_zip";
    public static final String DIR_STICK_RESOURCE = "publish_stick_resource";
    public static final String DIR_STICK_ZIP = "publish_stick_zip";

    public static final String NAME_VOICE_TMP_SUFFIX = "_voice_tmp";
    public static final String NAME_BGM_TMP_SUFFIX = "_bgm_tmp";

    public static final String VIDEO_FILE = "Cheez_short_video_";
    private static final String MP3_SUFFIX = ".mp3";

    /**
     * Carries a whole edit across process or component boundaries. The parcel layout is
     * positional, so writeToParcel and the Parcel constructor must list the fields in exactly the
     * same order and types; adding a field to one without the other shifts every later read.
     */
    public static class EditVideoInfo implements Parcelable {
        // Video editing data related.
        public long durationMs;
        public long bgmDuration;
        public int width;
        public int height;
        public long writtenVideoNum;
        public String mVideoPath = "";
        public String mCoverPath = "";
        public String mAudioPath = "";
        public String mOriginalAudioPath = "";
        public String mOutputPath = "";
        public String mBgmLocalPath = "";

        /**
         * Stays null until a caller sets it, so getMediaSection can return null.
         */
        public ArrayList<MediaSection> mMediaSections;

        public EditVideoInfo() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(mVideoPath);
            out.writeString(mCoverPath);
            out.writeString(mAudioPath);
            out.writeString(mOriginalAudioPath);
            out.writeString(mOutputPath);
            out.writeString(mBgmLocalPath);
            out.writeLong(durationMs);
            out.writeLong(bgmDuration);
            out.writeInt(width);
            out.writeInt(height);
            out.writeLong(writtenVideoNum);
            out.writeList(mMediaSections);
        }

        public static final Parcelable.Creator<EditVideoInfo> CREATOR
                = new Parcelable.Creator() {
            public EditVideoInfo createFromParcel(Parcel in) {
                return new EditVideoInfo(in);
            }

            public EditVideoInfo[] newArray(int size) {
                return new EditVideoInfo[size];
            }
        };

        protected EditVideoInfo(Parcel in) {
            mVideoPath = in.readString();
            mCoverPath = in.readString();
            mAudioPath = in.readString();
            mOriginalAudioPath = in.readString();
            mOutputPath = in.readString();
            mBgmLocalPath = in.readString();
            durationMs = in.readLong();
            bgmDuration = in.readLong();
            width = in.readInt();
            height = in.readInt();
            writtenVideoNum = in.readLong();
            mMediaSections = in.readArrayList(MediaSection.class.getClassLoader());
        }
    }

    public String getBgmLocalPath() {
        return mEditVideoInfo.mBgmLocalPath;
    }

    public void setBgmLocalPath(String mBgmLocalPath) {
        this.mEditVideoInfo.mBgmLocalPath = mBgmLocalPath;
    }

    /**
     * Must be set (by a subclass) before any instance path method runs, since getTmpDirPath,
     * genOutputFilePath and genBgmStorageDir dereference it.
     */
    protected Context mContext;
    /**
     * Single backing store for all the path, size and duration accessors below; setEditVideoInfo
     * swaps the object itself rather than copying fields into it.
     */
    protected EditVideoInfo mEditVideoInfo = new EditVideoInfo();
    private MediaPlayerController mediaPlayerController = new MediaPlayerController();
    public MediaPlayerController getMediaPlayerController() {
        return mediaPlayerController;
    }

    public void setMediaPlayerController(MediaPlayerController mediaPlayerController) {
        this.mediaPlayerController = mediaPlayerController;
    }
    
    public EditVideoInfo getEditVideoInfo() {
        return mEditVideoInfo;
    }

    public void setEditVideoInfo(EditVideoInfo info) {
        mEditVideoInfo = info;
    }

    public String getVideoPath() {
        return mEditVideoInfo.mVideoPath;
    }

    public void setVideoPath(String videoPath) {
        this.mEditVideoInfo.mVideoPath = videoPath;
    }

    public String getCoverPath() {
        return mEditVideoInfo.mCoverPath;
    }

    public void setCoverPath(String coverPath) {
        this.mEditVideoInfo.mCoverPath = coverPath;
    }

    public String getAudioPath() {
        return mEditVideoInfo.mAudioPath;
    }

    public void setAudioPath(String audioPath) {
        this.mEditVideoInfo.mAudioPath = audioPath;
    }

    public String getOriginalAudioPath() {
        return mEditVideoInfo.mOriginalAudioPath;
    }

    public void setOriginalAudioPath(String audioPath) {
        this.mEditVideoInfo.mOriginalAudioPath = audioPath;
    }

    public String getOutputPath() {
        return mEditVideoInfo.mOutputPath;
    }

    public void setOutputPath(String outputPath) {
        this.mEditVideoInfo.mOutputPath = outputPath;
    }

    public long getDurationMs() {
        return mEditVideoInfo.durationMs;
    }
    
    public void setDurationMs(long durationMs) {
        this.mEditVideoInfo.durationMs = durationMs;
    }

    public long getBgmDurationMs() {
        return mEditVideoInfo.bgmDuration;
    }
    
    public void setBgmDurationMs(long bgmDuration) {
        this.mEditVideoInfo.bgmDuration = bgmDuration;
    }

    public int getWidth() {
        return mEditVideoInfo.width;
    }

    public void setWidth(int width) {
        this.mEditVideoInfo.width = width;
    }

    public int getHeight() {
        return mEditVideoInfo.height;
    }

    public void setHeight(int height) {
        this.mEditVideoInfo.height = height;
    }

    public long getWrittenVideoNum() {
        return mEditVideoInfo.writtenVideoNum;
    }

    public void setWrittenVideoNum(long num) {
        this.mEditVideoInfo.writtenVideoNum = num;
    }

    public ArrayList getMediaSection() {
        return mEditVideoInfo.mMediaSections;
    }

    public void setMediaSections(ArrayList mediaSections) {
        this.mEditVideoInfo.mMediaSections = mediaSections;
    }

    /**
     * Subclasses supply the persistence of the current edit state.
     */
    public abstract void saveToPref();

    // deletes all files in the temp dir, including those in sub dirs
    public void delFiles()
    {
        LogHelper.d(TAG, "----- delFiles -----"
                + Log.getStackTraceString(new Throwable()));
        // Logs the current call stack before deleting, so the log shows which caller wiped the
        // temp tree.
        String tempDirPath = getTmpDirPath();
        File file = new File(tempDirPath);
        if (file.isDirectory()) {
            if (file.exists()) {
                deleteAllFiles(file);
            }
        }
    }

    // 递归删除所有文件
    private void deleteAllFiles(File root) {
        // listFiles returns null when root is not a directory or cannot be read, which makes the
        // call a no-op. Only non-directory entries are deleted, so the folder structure under root
        // is left in place, empty.
        File files[] = root.listFiles();
        if (files != null)
            for (File f : files) {
                if (f.isDirectory()) { // 判断是否为文件夹
                    deleteAllFiles(f);
                } else {
                    if (f.exists()) { // 判断是否存在
                        LogHelper.d(TAG, "----- del file -----path : "
                                + f.getAbsolutePath());
                        try {
                            // File.delete reports failure by returning false rather than throwing,
                            // so a file that cannot be removed is skipped silently; the catch only
                            // logs exceptions such as a security denial.
                            f.delete();
                        } catch (Exception e) {
                            LogHelper.d(TAG,
                                    "----- del file exception -----path : "
                                            + f.getAbsolutePath());
                        }
                    }
                }
            }
    }

    // get tempDirPath ending with "/video_tmp"
    public String getTmpDirPath() {
        // Last-resort value, a path under the filesystem root, used only when every storage lookup
        // below returns null.
        String tempDirPath = File.separator + mContext.getPackageName() + File.separator + DIR_TMP;
        // External storage is used when it is mounted or when it is not removable, meaning
        // built-in storage that is assumed present; removable storage that is not mounted sends
        // the lookup to the internal cache dir.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            // getExternalFilesDir with a type argument already returns a folder named video_tmp,
            // so no suffix is appended here, unlike the cache fallbacks.
            File externalDir = mContext.getExternalFilesDir(DIR_TMP);
            if (externalDir != null) {
                tempDirPath = externalDir.getPath();
            } else {
                externalDir = mContext.getExternalCacheDir();
                if (externalDir != null) {
                    tempDirPath = externalDir.getPath() + File.separator + DIR_TMP;
                }
            }
        } else {
            File cacheDir = mContext.getCacheDir();
            if (cacheDir != null) {
                tempDirPath = cacheDir.getPath() + File.separator + DIR_TMP;
            }
        }
        // The directory is not created here; the gen and get path methods call makeDirs on the
        // paths they build from it.
        return tempDirPath;
    }

    // get tempDirPath ending with "/video_tmp"
    public static String getTmpDirPath(Context context) {
        // Static twin of the instance method taking an explicit Context; the two bodies must stay
        // identical so the static and instance genAudioPath resolve the same folder.
        String tempDirPath = File.separator + context.getPackageName() + File.separator + DIR_TMP;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File externalDir = context.getExternalFilesDir(DIR_TMP);
            if (externalDir != null) {
                tempDirPath = externalDir.getPath();
            } else {
                externalDir = context.getExternalCacheDir();
                if (externalDir != null) {
                    tempDirPath = externalDir.getPath() + File.separator + DIR_TMP;
                }
            }
        } else {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                tempDirPath = cacheDir.getPath() + File.separator + DIR_TMP;
            }
        }
        return tempDirPath;
    }

    // delete files of a dir which the folder is exist
    public void deleteFilesInDir(String dirpath) {
        File fileVoiceDir = new File(dirpath);
        if (fileVoiceDir.exists()) {
            // Deletes only the direct children of dirpath. A subdirectory that still holds files
            // is not removed, because File.delete fails on a non-empty directory.
            File[] files = fileVoiceDir.listFiles();
            if (files != null && files.length != 0) {
                for (int i = 0; i < files.length; i++) {
                    if (files[i] != null) {
                        files[i].delete();
                    }
                }
            }
        }
    }

    // drops leading entries from the list, then deletes the files not listed
    public void deleteStartFile(String dirpath, ArrayList<String> audioPathArrays) {
        File fileVoiceDir = new File(dirpath);
        if (fileVoiceDir.exists()) {
            File[] files = fileVoiceDir.listFiles();
            // Acts only when the directory holds more than six entries; with six or fewer neither
            // the list nor the directory changes.
            if (files != null && files.length != 0 && files.length > 6) {
                // Removes files.length minus 6 entries from the front of the caller's list, which
                // is mutated in place; the list must hold at least that many entries or remove(0)
                // throws IndexOutOfBoundsException. Example: 9 files and a 9-entry list leave the
                // last 6 entries, and files whose path is not among them are then deleted.
                for (int i = 0; i < (files.length - 6); i++) {
                    audioPathArrays.remove(0);
                }
                deleteNotExist(dirpath, audioPathArrays, files);
            }
        }
    }

    // drops trailing entries from the list, then deletes the files not listed
    public void deleteLastFile(String dirpath, ArrayList<String> audioPathArrays) {
        if (audioPathArrays == null) {
            return;
        }

        File fileVoiceDir = new File(dirpath);
        if (fileVoiceDir.exists()) {
            File[] files = fileVoiceDir.listFiles();
            if (files != null && files.length != 0 && files.length > 6) {
                // Removes the entry at index 6 once per file beyond six while the list is longer
                // than six, so the caller's list keeps its first entries. Example: 9 files and a
                // 9-entry list leave the first 6 entries before pruning the directory.
                for (int i = 6; i < files.length; i++) {
                    if (audioPathArrays.size() > 6) {
                        audioPathArrays.remove(6);
                    }
                }
                deleteNotExist(dirpath, audioPathArrays, files);
            }
        }
    }

    private void deleteNotExist(String dirpath, ArrayList<String> audioPathArrays, File[] files) {
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                // The path is built by plain concatenation, so list entries match only when
                // dirpath ends with a separator and the entries use the same spelling of the
                // directory.
                String p = dirpath + files[i].getName();
                boolean isExist = false;
                // Exact string comparison against each remaining entry; any file whose path is not
                // in the list is deleted.
                for (int j = 0; j < audioPathArrays.size(); j++) {
                    if (p.equals(audioPathArrays.get(j))) {
                        isExist = true;
                    }
                }
                if (!isExist) { // 文件在list中不存在
                    files[i].delete();
                }
            }
        }
    }

    public String genOutputFilePath() {
        // Root-relative fallback, used when no storage dir is available.
        String externalDir = "/";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            // Output goes to the shared public Movies folder, under a Cheez subfolder, rather than
            // app-private storage, so the finished video stays outside the app's own folders; the
            // internal cache dir is used only when removable storage is not mounted.
            File exDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            if (exDir != null) {
                externalDir = exDir.getPath() + File.separator + DIR_PUBLIC;
            }
        } else {
            File cacheDir = mContext.getCacheDir();
            if (cacheDir != null) {
                externalDir = cacheDir.getPath() + File.separator + DIR_PUBLIC;
                makeDirs(externalDir);
            }
        }
        makeDirs(externalDir);

        // Each call generates a new timestamped name, so two calls return different paths unless
        // they fall in the same millisecond.
        return externalDir + File.separator + genFileName() + ".mp4";
    }

    public String genBgmStorageDir(String fileName) {
        // Returns "/" when external storage is unavailable or the music dir lookup fails; unlike
        // the static variant there is no internal cache fallback.
        String externalDir = "/";
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File exDir = mContext.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (exDir != null) {
                externalDir = exDir.getPath() + File.separator + DIR_BGM + File.separator + fileName;
                // The fileName segment is itself created as a directory, so the returned path
                // names a folder to store into, not a file.
                makeDirs(externalDir);
            }
        }

        return externalDir;
    }

    public static String genBgmStorageDir(Context context,String fileName) {
        // Returns null for a null context or when no storage dir is found, unlike the instance
        // method, which falls back to "/".
        String externalDir = null;
        if(context == null){
            return null;
        }
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File exDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (exDir != null) {
                externalDir = exDir.getPath() + File.separator + DIR_BGM + File.separator + fileName;
                makeDirs(externalDir);
            }
        } else {
            File cacheDir = context.getCacheDir();
            if (cacheDir != null) {
                externalDir = cacheDir.getPath() + File.separator + DIR_BGM + File.separator + fileName;
                makeDirs(externalDir);
            }
        }

        return externalDir;
    }

    private static String regularizeFileName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }

        // Flattens a name into a single path segment: separators become underscores and spaces are
        // dropped, e.g. "a/b c" becomes "a_bc". Null or empty input gives "", which makes
        // getDanceMusicFile produce a file named just ".mp3".
        return filename.replace(File.separatorChar, '_').replace(" ", "");
    }

    public static File getDanceMusicFile(Context ctx, String fileName) {
        File mp3File = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File exDir = ctx.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
            if (exDir != null) {
                String externalDir = exDir.getPath() + File.separator + DIR_DANCE_MUSIC + File.separator;
                makeDirs(externalDir);
                fileName = regularizeFileName(fileName);
                // Only builds the File object, inside a directory that is created; the mp3 itself
                // is not created or checked. Returns null when external storage or the music dir
                // is unavailable.
                mp3File = new File(externalDir, fileName + MP3_SUFFIX);
            }
        }

        return mp3File;
    }

    public static String getDanceMusicZipDir(Context ctx) {
        String mp3Dir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File exDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (exDir != null) {
                // Returned with a trailing separator so callers can append a file name directly;
                // null when external storage or the downloads dir is unavailable. The three
                // methods below follow the same pattern.
                mp3Dir = exDir.getPath() + File.separator + DIR_DANCE_ZIP + File.separator;
                makeDirs(mp3Dir);
            }
        }

        return mp3Dir;
    }

    public static String getPublishStickZipDir(Context ctx) {
        String stickDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File exDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (exDir != null) {
                stickDir = exDir.getPath() + File.separator + DIR_STICK_ZIP + File.separator;
                makeDirs(stickDir);
            }
        }

        return stickDir;
    }

    public static String getPublishStickResourceDir(Context ctx) {
        String stickDir = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File exDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (exDir != null) {
                stickDir = exDir.getPath() + File.separator + DIR_STICK_RESOURCE + File.separator;
                makeDirs(stickDir);
            }
        }

        return stickDir;
    }

    public static String getDanceMusicResourceDir(Context ctx) {
        String dancePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable()) {
            File exDir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (exDir != null) {
                dancePath = exDir.getPath() + File.separator + DIR_DANCE_RESOURCE + File.separator;
                makeDirs(dancePath);
            }
        }

        return dancePath;
    }

    public String genFileName() {
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
        long milli = System.currentTimeMillis();

        // The millisecond remainder is appended without zero-padding, e.g. 45 ms gives a "-45"
        // suffix, so names made in the same second can differ in length.
        return (VIDEO_FILE + sdf2.format(new Date(milli)) + "-" + (milli % 1000));
    }

    public String genScreenShotsDir(String bgmPath) {
        // An empty or null bgmPath gives the screenshots folder itself; otherwise bgmPath becomes
        // a subfolder. The result always ends with a separator.
        String dir = getTmpDirPath() + File.separator + DIR_SCREENSHOTS + File.separator
                + (TextUtils.isEmpty(bgmPath) ? "" : (bgmPath + File.separator));
        makeDirs(dir);
        return dir;
    }

    public String genCoverPath(String bgmPath) {
        String dir = getTmpDirPath() + File.separator + DIR_COVER;
        makeDirs(dir);
        // bgmPath is used as the cover's base file name, not as a directory.
        return dir + File.separator + bgmPath + ".jpg";
    }

    public String getCompilePath(String outFileName, boolean isVideo) {
        String dir = getTmpDirPath() + File.separator + DIR_COMPILE;
        makeDirs(dir);
        // Video outputs get .mp4 and audio outputs .wav.
        return dir + File.separator + outFileName + (isVideo ? ".mp4" : ".wav");
    }

    public void clearCompile() {
        String dir = getTmpDirPath() + File.separator + DIR_COMPILE;
        File video = new File(dir);
        // Deletes every file under the compile dir, including in its subdirectories, but keeps the
        // folders themselves.
        deleteAllFiles(video);
    }

    public String genVideoPath(String videoDir, String videoFileName, String suffix) {
        String dir = getTmpDirPath() + File.separator + DIR_VIDEO_SPICE
                + (TextUtils.isEmpty(videoDir) ? "" : (File.separator + videoDir));
        makeDirs(dir);
        // A non-empty suffix is appended verbatim, so it must include its leading dot; empty or
        // null falls back to ".mp4".
        return dir + File.separator + videoFileName + (TextUtils.isEmpty(suffix) ? ".mp4" : suffix);
    }

    public static String genAudioPath(Context context, String audioDir, String audioFileName, boolean isPCM) {
        String dir = getTmpDirPath(context) + File.separator + DIR_AUDIO_SPICE
                + (TextUtils.isEmpty(audioDir) ? "" : (File.separator + audioDir));
        makeDirs(dir);
        // PCM audio gets a .wav extension; anything else gets .tmp.
        return dir + File.separator + audioFileName + (isPCM ? ".wav" : ".tmp");
    }

    public String genAudioPath(String audioDir, String audioFileName, boolean isPCM) {
        String dir = getTmpDirPath() + File.separator + DIR_AUDIO_SPICE
                + (TextUtils.isEmpty(audioDir) ? "" : (File.separator + audioDir));
        makeDirs(dir);
        return dir + File.separator + audioFileName + (isPCM ? ".wav" : ".tmp");
    }

    // dirpath make
    private static boolean makeDirs(String dir) {
        File folder = new File(dir);
        // mkdirs returns false when the directory already exists, so the isDirectory check counts
        // an existing folder as success; false means the path could not be created or is a regular
        // file.
        boolean ret = folder.mkdirs() || folder.isDirectory();
        if (!ret) {
            LogHelper.d(TAG, "----- makeDirs fail -----path : " + folder.getAbsolutePath());
        }
        return ret;
    }

    private KsyRecordClientConfig mRecordConfig;

    public KsyRecordClientConfig getRecordConfig() {
        return mRecordConfig;
    }

    public void setRecordConfig(KsyRecordClientConfig recordConfig) {
        mRecordConfig = recordConfig;
    }

    public static int getQuality(int resolution) {
        // Code 1 maps to 480P and 3 to 1080P; every other value, including 2, maps to 720P.
        switch (resolution) {
            case 1:
                return CamcorderProfile.QUALITY_480P;
            case 3:
                return CamcorderProfile.QUALITY_1080P;
            default:
                return CamcorderProfile.QUALITY_720P;
        }
    }

    public static int getVidHeightConfig(int resolution) {
        // Codes 1, 2 and 3 give 720, 1280 and 1920; any other value gives 1088. Paired with
        // getVidWidthConfig, code 1 yields 480 by 720 and code 3 yields 1088 by 1920.
        switch (resolution) {
            case 1:
                return 720;
            case 2:
                return 1280;
            case 3:
                return 1920;
            default:
                return 1088;
        }
    }

    public static int getVidWidthConfig(int resolution) {
        // Code 1 gives 480 and code 3 gives 1088; every other code, including 2, gives 720.
        switch (resolution) {
            case 1:
                return 480;
            case 3:
                return 1088;
            default:
                return 720;
        }
    }

}
