/*
 * Manages native crash dumps. A static initializer loads the native dumper library, setDefaultPath
 * chooses a base cache directory and derives the dump and zip directories, and install creates a
 * subdirectory and hands it to the native installer. Helpers parse numeric version directory
 * names, take CRC32s and file suffixes. zipDumpFile packs one dump plus an info entry into a zip
 * under the zip directory, and report schedules a delayed main-thread check that reschedules
 * itself with a growing delay. All state lives in static fields, so setDefaultPath must run before
 * install, report or zipping, which read the paths it sets.
 */
package com.cmcm.util;

import android.app.Application;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.cm.crash.RuntimeCheck;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CMCDumper {

    /**
     * Root for dumps: the chosen base directory plus "/cdump". It stays null until setDefaultPath
     * runs.
     */
    private static String mDumpPath = null;
    /**
     * Directory for zip archives, set to mDumpPath plus "/dzips".
     */
    private static String mDumpZipPath = null;
    /**
     * Text written into each zip's .info entry. When it is null or empty, that entry is created
     * with no content.
     */
    private static String mDumpInfo = null;

    static {
        // Load failures are only logged, so the class still initializes. Calling a native method
        // afterwards throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("cmcdumper");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 安装dump
     */
    public native static int install(String dump_base_dir, String soFilePath);

    /*
     * 卸载dump
     */
    public native static int uninstall();

    /*
     * 模拟crash，测试dump
     */
    public native static void test(int type);

    /**
     * Picks the first usable base in three tiers. First is the app's external cache dir, when
     * external storage is mounted and not removable and the dir exists. Next is the internal cache
     * dir if it exists, and last is /sdcard/cmim, created if missing. Returns 0 in every case.
     */
    public static int setDefaultPath(Application application) {
        String tmpBasePath = null;

        // A breakable block: every path ends in break, so it runs once, and each failed check
        // leaves tmpBasePath null for the next tier.
        do {
            boolean tmpStorageMounted = false;

            tmpStorageMounted =
                    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
            if (!tmpStorageMounted) {
                break;
            }

            if (Environment.isExternalStorageRemovable()) {
                break;
            }

            File extDir = application.getExternalCacheDir();
            String extPath = null;
            if (extDir != null) {
                extPath = extDir.getPath();
            }
            if (extPath == null || extPath.isEmpty()) {
                break;
            }

            File tmpFile = new File(extPath);
            if (!tmpFile.exists()) {
                break;
            }

            tmpBasePath = extPath;
            break;
        } while (true);

        if (tmpBasePath == null || tmpBasePath.isEmpty()) {
            File sdrDir = application.getCacheDir();
            String sdrPath = null;
            if (sdrDir != null) {
                sdrPath = sdrDir.getPath();
            }
            if (sdrPath != null && !sdrPath.isEmpty()) {
                File tmpFile = new File(sdrPath);
                if (tmpFile.exists()) {
                    tmpBasePath = sdrPath;
                }
            }
        }

        // Last resort when neither cache directory qualified.
        if (tmpBasePath == null || tmpBasePath.isEmpty()) {
            File tmpFile = new File("/sdcard/cmim");
            if (!tmpFile.exists()) {
                tmpFile.mkdirs();
            }

            tmpBasePath = "/sdcard/cmim";
        }

        // Example: a base of /data/app/cache gives mDumpPath /data/app/cache/cdump and
        // mDumpZipPath /data/app/cache/cdump/dzips.
        mDumpPath = tmpBasePath + "/" + "cdump";
        mDumpZipPath = mDumpPath + "/" + "dzips";

        return 0;
    }

    /**
     * Creates a fixed numeric subdirectory under mDumpPath and passes it to the native install
     * with a null second argument. Because the name is all digits, getDumpPathVersionList later
     * reports it as a version. If setDefaultPath has not run, mDumpPath is null and the path
     * starts with the text "null".
     */
    public static int install() {
        String tmpBaseDumpPath = mDumpPath + "/" + "30630001";
        File tmpFile = new File(tmpBaseDumpPath);

        if (!tmpFile.exists()) {
            tmpFile.mkdirs();
        }

        return install(tmpBaseDumpPath, null);
    }

    /**
     * Streams the file in 8 KB chunks through CRC32 and returns the 32-bit value cast to int, so
     * values above Integer.MAX_VALUE come back negative. Returns 0 for a null, missing,
     * non-regular or empty file, or when opening or reading fails.
     */
    private static int getFileCrc32(File file) {
        // do/while(false) serves as a block that any check can leave with break.
        do {
            long tmpCrc32 = 0;
            if (file == null) {
                break;
            }

            if (!file.exists()) {
                break;
            }

            if (!file.isFile()) {
                break;
            }

            if (file.length() <= 0) {
                break;
            }

            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (inputStream == null) {
                break;
            }

            byte[] tmpBuffer = new byte[8 * 1024];
            int tmpReadCount = 0;
            CRC32 tmpCRC32 = new CRC32();

            boolean tmpBrokenFlag = false;
            do {
                try {
                    tmpReadCount = inputStream.read(tmpBuffer);
                } catch (IOException e) {
                    tmpBrokenFlag = true;
                    e.printStackTrace();
                } catch (Exception e) {
                    tmpBrokenFlag = true;
                    e.printStackTrace();
                }

                if (tmpBrokenFlag) {
                    break;
                }

                if (tmpReadCount < 0) {
                    break;
                }

                // A zero-byte read loops again; only a negative count, meaning end of stream, ends
                // the loop.
                if (tmpReadCount == 0) {
                    continue;
                }

                tmpCRC32.update(tmpBuffer, 0, tmpReadCount);
            } while (true);

            // The stream is closed before the error flag is checked, so it is closed on both the
            // success and failure paths.
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (tmpBrokenFlag) {
                break;
            }

            tmpCrc32 = tmpCRC32.getValue();
            return (int) tmpCrc32;
        } while (false);
        return 0;
    }

    /**
     * Splits on a literal dot and returns the last piece: "a.b.dmp" gives "dmp". A name without a
     * dot comes back whole. Because split drops trailing empty strings, "abc." gives "abc", and
     * "." splits to an empty array and gives null, as do null and empty input.
     */
    public static String getFileNameSuffix(String fileName) {
        do {
            if (fileName == null) {
                break;
            }

            if (fileName.isEmpty()) {
                break;
            }

            String[] fileNameArray = null;
            fileNameArray = fileName.split("\\" + ".");
            if (fileNameArray == null) {
                break;
            }

            if (fileNameArray.length <= 0) {
                break;
            }

            String tmpFileNameSuffix = fileNameArray[fileNameArray.length - 1];
            if (tmpFileNameSuffix == null) {
                break;
            }

            if (tmpFileNameSuffix.isEmpty()) {
                break;
            }

            return tmpFileNameSuffix;
        } while (false);
        return null;
    }

    /**
     * Takes the path segment at position level from the end (1 is the last, 2 its parent) and
     * parses it as an unsigned decimal. For "/base/cdump/123", level 1 gives 123, while level 2
     * reads "cdump" and gives 0. Null or empty paths, levels outside 1..2, empty segments and any
     * non-digit all give 0, which callers treat as no version.
     */
    public static long splitDumpFilePathVersion(String dumpFilePath, int level) {
        do {
            if (dumpFilePath == null) {
                break;
            }

            if (dumpFilePath.isEmpty()) {
                break;
            }

            if (level <= 0) {
                break;
            }
            if (level > 2) {
                break;
            }

            String[] pathLevelArray = null;
            // Trailing empty strings are dropped, so "/base/123/" still yields "123" at level 1.
            // The leading slash adds an empty first element, so "/123" at level 2 reads "" and
            // returns 0.
            pathLevelArray = dumpFilePath.split("/");
            if (pathLevelArray == null) {
                break;
            }

            if (pathLevelArray.length < level) {
                break;
            }

            int hitItemIndex = pathLevelArray.length - level;
            String levelItemString = pathLevelArray[hitItemIndex];
            if (levelItemString == null) {
                break;
            }

            if (levelItemString.isEmpty()) {
                break;
            }

            byte[] levelItemBytes = null;
            try {
                levelItemBytes = levelItemString.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            long versionCode = 0;
            if (levelItemBytes != null) {
                if (levelItemBytes.length <= 0) {
                    break;
                }

                // Bytes 48 to 57 are the ASCII digits '0' to '9'. Each step shifts one decimal
                // place, so "305" builds up as 3, then 30, then 305.
                for (int index = 0; index < levelItemBytes.length; ++index) {
                    do {
                        // 含有非数字字符时不是版本号目录
                        if (levelItemBytes[index] < 48 || levelItemBytes[index] > 57) {
                            return 0L;
                        }

                        versionCode = versionCode * 10 + (levelItemBytes[index] - 48);
                    } while (false);
                }
            }
            return versionCode;
        } while (false);
        return 0L;
    }

    /**
     * Returns the numeric versions of the direct subdirectories of dumpPath, in listFiles order
     * and unsorted. Subdirectories whose names contain a non-digit or parse to 0 are skipped.
     * Returns null when the path is null, empty, missing or not a directory; a valid directory
     * with no such subdirectories gives an empty list.
     */
    public static List<Long> getDumpPathVersionList(String dumpPath) {
        do {
            if (dumpPath == null) {
                break;
            }

            if (dumpPath.isEmpty()) {
                break;
            }

            File tmpFile = new File(dumpPath);
            if (!tmpFile.exists()) {
                break;
            }

            if (!tmpFile.isDirectory()) {
                break;
            }

            final List<Long> version_path_list = new ArrayList<Long>();
            FileFilter versionPathFilter = new FileFilter() {
                @Override
                public boolean accept(File file) {
                    do {
                        if (file == null) {
                            break;
                        }

                        if (!file.isDirectory()) {
                            break;
                        }

                        long tmpLongVersion = 0;
                        tmpLongVersion = splitDumpFilePathVersion(file.getAbsolutePath(), 1);
                        if (tmpLongVersion <= 0) {
                            break;
                        }

                        version_path_list.add(tmpLongVersion);
                    } while (false);
                    // The filter rejects every entry and collects versions as a side effect, so
                    // the array from listFiles is empty and the list is the real result.
                    return false;
                }
            };

            tmpFile.listFiles(versionPathFilter);
            return version_path_list;
        } while (false);
        return null;
    }

    /**
     * Schedules one check on the main looper after interval milliseconds. It does so only with a
     * non-null listener and only in the main process; other processes return without scheduling.
     * The listener goes into mReportListener, replacing any earlier one.
     */
    public static void report(final long interval, final CMCDumperReportListener listener) {
        do {
            if (listener == null) {
                break;
            }

            if (!RuntimeCheck.isMainProcess()) {
                StringBuilder strBuilder = new StringBuilder();
                strBuilder.append("NO REPORT PID ").append(android.os.Process.myPid());
                break;
            }

            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("START REPORT PID ").append(android.os.Process.myPid());

            Handler tmpMainHandler = new Handler(Looper.getMainLooper());
            Runnable reportRunnable = new Runnable() {
                @Override
                public void run() {
                    do {
                        // If setDefaultPath never ran, the check ends here and nothing is
                        // rescheduled.
                        if (mDumpPath == null) {
                            break;
                        }

                        if (mDumpPath.isEmpty()) {
                            break;
                        }

                        boolean tmpReportResult = reportDumpFile();
                        // On a false result the check reschedules itself with double the delay,
                        // capped at 300000 ms (5 minutes). 100000 becomes 200000, then 400000 is
                        // capped to 300000, which then repeats.
                        if (tmpReportResult != true) {
                            if (interval * 2 > 5 * 60 * 1000) {
                                report(5 * 60 * 1000, listener);
                            } else {
                                report(interval * 2, listener);
                            }
                        }
                    } while (false);
                }
            };

            mReportListener = listener;
            tmpMainHandler.postDelayed(reportRunnable, interval);
        } while (false);
    }

    /**
     * Listener from the most recent report call; only report writes it.
     */
    private static CMCDumperReportListener mReportListener = null;

    /**
     * Its result decides whether the report runnable schedules another attempt.
     */
    private static boolean reportDumpFile() {
        return true;
    }

    /**
     * Walks the regular files in each numeric version directory under mDumpPath. Files older than
     * the age limit are deleted. Files with a "dmp" suffix in any case are zipped into
     * mDumpZipPath, removing the source on success. As in getDumpPathVersionList, the filter works
     * by side effect and rejects every entry.
     */
    private static void scanAndZipDumpFile() {
        do {
            List<Long> versionPathList = getDumpPathVersionList(mDumpPath);
            if (versionPathList == null) {
                break;
            }

            if (versionPathList.isEmpty()) {
                break;
            }

            for (int index = 0; index < versionPathList.size(); ++index) {
                // tmpVersion is captured by the anonymous filter and passed to zipDumpFile for
                // every dump in this directory.
                long tmpVersion = versionPathList.get(index);
                File tmpFile = new File(mDumpPath + "/" + versionPathList.get(index));
                FileFilter dumpPathFilter = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        do {
                            if (file == null) {
                                break;
                            }

                            if (!file.exists()) {
                                break;
                            }

                            if (!file.isFile()) {
                                break;
                            }

                            long lastModifyTime = file.lastModified();
                            // Age is truncated to whole days before comparing. A file 15 days and
                            // 23 hours old is kept; one 16 days old is deleted.
                            if ((System.currentTimeMillis() - lastModifyTime) / 1000 / 86400 > 15) {
                                file.delete();
                                break;
                            }

                            String tmpSuffix = getFileNameSuffix(file.getName());
                            if (tmpSuffix == null) {
                                break;
                            }
                            if (tmpSuffix.isEmpty()) {
                                break;
                            }

                            if (tmpSuffix.equalsIgnoreCase("dmp")) {
                                String tmpZipResult = zipDumpFile(file.getAbsolutePath(), tmpVersion,
                                        true);

                                if (tmpZipResult != null) {
                                    if (tmpZipResult.isEmpty()) {
                                        tmpZipResult = null;
                                    }
                                }
                            }
                        } while (false);
                        return false;
                    }
                };

                tmpFile.listFiles(dumpPathFilter);
            }
        } while (false);
    }

    /**
     * Writes two entries into the caller's open zip stream: "<name>.info" with mDumpInfo and a
     * version line, then "<name>" with the dump bytes copied in 64 KB chunks. Returns 0 on
     * success, and -1 if the file is missing or cannot be opened. Returns -2 if it is not a
     * regular file, -3 if it is empty (after deleting it), and -20 if the data entry cannot be
     * started. Returns -30 if a read or write fails or fewer bytes than the file length were
     * copied. The caller owns and closes the zip stream.
     */
    private static int zipDumpFile(String dumpFilePath, long dumpFileVersion,
            ZipOutputStream zipOutputStream, boolean removeFile) {
        do {
            File tmpFile = new File(dumpFilePath);

            if (!tmpFile.exists()) {
                return -1;
            }

            if (!tmpFile.isFile()) {
                return -2;
            }

            if (tmpFile.length() <= 0) {
                tmpFile.delete();
                tmpFile = null;
                return -3;
            }

            long tmpFileSize = tmpFile.length();
            FileInputStream dumpFileReader = null;
            try {
                dumpFileReader = new FileInputStream(tmpFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (dumpFileReader == null) {
                return -1;
            }

            String maxEntryName = tmpFile.getName();
            if (maxEntryName == null || maxEntryName.isEmpty()) {
                maxEntryName = "UNKNOW" + ".dmp";
            }

            do {
                // The leading newline puts the version on its own line after the info text, for
                // example "\ncrash_dump_vcode=123" for version 123.
                String versionString = "\n" + "crash_dump_vcode=" + String.valueOf(dumpFileVersion);
                try {
                    String tmpInfoEntryName = maxEntryName + ".info";
                    ZipEntry tmpZipEntry = new ZipEntry(tmpInfoEntryName);
                    zipOutputStream.putNextEntry(tmpZipEntry);

                    // 只有存在附加信息时才写入info内容和版本号
                    if (mDumpInfo != null && mDumpInfo.length() > 0) {
                        byte[] infoBytes = mDumpInfo.getBytes("UTF-8");
                        if (infoBytes != null && infoBytes.length > 0) {
                            zipOutputStream.write(infoBytes);
                        }

                        byte[] versionBytes = versionString.getBytes("UTF-8");
                        if (versionBytes != null && versionBytes.length > 0) {
                            zipOutputStream.write(versionBytes);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    // After a non-IO failure the name is cleared, so new ZipEntry(null) below
                    // throws NullPointerException. That is caught and ends in -20.
                    maxEntryName = null;
                } catch (Throwable e) {
                    e.printStackTrace();
                    maxEntryName = null;
                }
            } while (false);

            boolean hitZipResult = true;
            try {
                ZipEntry tmpZipEntry = new ZipEntry(maxEntryName);
                zipOutputStream.putNextEntry(tmpZipEntry);
            } catch (IOException e) {
                hitZipResult = false;
                e.printStackTrace();
            } catch (Exception e) {
                hitZipResult = false;
                e.printStackTrace();
            } catch (Throwable e) {
                hitZipResult = false;
                e.printStackTrace();
            }
            if (hitZipResult) {
                boolean copyReadResult = true;
                boolean copyWriteResult = true;
                long readedSize = 0;
                byte[] copyBuffer = new byte[64 * 1024];
                int readCount = 0;
                do {
                    // Copying stops once the count reaches the length measured before opening, so
                    // bytes appended later are not copied.
                    if (readedSize >= tmpFileSize) {
                        break;
                    }

                    try {
                        readCount = dumpFileReader.read(copyBuffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                        copyReadResult = false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        copyReadResult = false;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        copyReadResult = false;
                    }

                    if (!copyReadResult) {
                        break;
                    }

                    if (readCount < 0) {
                        break;
                    }

                    // A zero-byte read retries without counting toward readedSize.
                    if (readCount == 0) {
                        continue;
                    }

                    try {
                        zipOutputStream.write(copyBuffer, 0, readCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        copyWriteResult = false;
                    } catch (Throwable e) {
                        e.printStackTrace();
                        copyWriteResult = false;
                    }

                    if (!copyWriteResult) {
                        break;
                    }

                    readedSize += readCount;
                } while (true);

                // Closed before any result check, so the reader is closed on every return past
                // this point.
                try {
                    dumpFileReader.close();
                    dumpFileReader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                if (!copyReadResult) {
                    return -30;
                }

                if (!copyWriteResult) {
                    return -30;
                }

                // Hitting end of file early leaves readedSize below tmpFileSize and fails here
                // even without an exception.
                if (tmpFileSize != readedSize) {
                    return -30;
                }
            } else {
                try {
                    dumpFileReader.close();
                    dumpFileReader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                return -20;
            }

            // The dump is removed only after all its bytes were copied, which happens before the
            // caller closes the zip.
            if (removeFile == true) {
                tmpFile.delete();
                tmpFile = null;
                return 0;
            }

            tmpFile = null;
            return 0;
        } while (false);
    }

    /**
     * Creates mDumpZipPath/<dump name>.zip holding the dump and returns that path; for a dump
     * named 1.dmp the zip is 1.dmp.zip. Returns null for a null or empty path, if the zip
     * directory cannot be made, if a non-empty zip already exists, or on any failure while
     * zipping.
     */
    public static String zipDumpFile(String dumpFilePath, long dumpFileVersion, boolean removeFile) {
        do {
            if (dumpFilePath == null) {
                break;
            }

            if (dumpFilePath.isEmpty()) {
                break;
            }

            // A plain file sitting at the zip directory's path is deleted so mkdirs can create the
            // directory.
            File tmpFile = new File(mDumpZipPath);
            if (tmpFile.exists()) {
                if (!tmpFile.isDirectory()) {
                    tmpFile.delete();
                }
            }

            if (!tmpFile.exists()) {
                if (!tmpFile.mkdirs()) {
                    break;
                }
            }

            File dumpFile = new File(dumpFilePath);
            String tmpDumpZipFilePath = null;
            tmpDumpZipFilePath =
                    mDumpZipPath + "/"
                            + dumpFile.getName()
                            + ".zip";

            File dumpZipFile = new File(tmpDumpZipFilePath);
            // An existing non-empty zip counts as already done: the method returns null and leaves
            // the dump untouched. An empty or non-file entry is deleted so it can be rebuilt.
            if (dumpZipFile.exists()) {
                if (dumpZipFile.isFile() && dumpZipFile.length() > 0) {
                    break;
                } else {
                    if (!dumpZipFile.delete()) {
                        break;
                    }
                }
            }

            int opResult = 0;
            ZipOutputStream tmpOutputStream = null;
            FileOutputStream dumpZipStream = null;
            try {
                dumpZipStream = new FileOutputStream(tmpDumpZipFilePath);
                tmpOutputStream = new ZipOutputStream(dumpZipStream);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            do {
                opResult = 0;
                if (dumpZipStream == null || tmpOutputStream == null) {
                    opResult = -20;
                    break;
                }

                opResult =
                        zipDumpFile(dumpFilePath, dumpFileVersion, tmpOutputStream, removeFile);
                if (opResult != 0) {
                    // Inner codes shift by 1000 to stay distinct from the -20 set above for
                    // unopened streams: -3 becomes -1003 and -30 becomes -1030. The code is never
                    // returned; it only marks failure.
                    opResult = opResult - 1000;
                }
            } while (false);

            // Closing the ZipOutputStream finishes the archive and closes the file stream under
            // it, so the second close below acts on an already closed stream.
            if (tmpOutputStream != null) {
                try {
                    tmpOutputStream.close();
                    tmpOutputStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (dumpZipStream != null) {
                try {
                    dumpZipStream.close();
                    dumpZipStream = null;
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // On failure the partly written zip file is removed.
            if (opResult != 0) {
                dumpZipFile.delete();
                break;
            }

            return tmpDumpZipFilePath;
        } while (false);
        return null;
    }

    /**
     * Callbacks handed to report, which keeps the instance in mReportListener.
     */
    public interface CMCDumperReportListener {
        boolean isNeedReportToInfoc();

        boolean isNeedUploadDumpFile();

        boolean reportJniCrashToInfoc(long crashTime, long processId, long threadId,
                String crashInfo);

        boolean uploadJniCrashFile(String fileName, long crashTime, long processId, long threadId,
                CMCDumperUploadListener uploadListener);
    }

    /**
     * Passed to CMCDumperReportListener.uploadJniCrashFile as its last argument.
     */
    public interface CMCDumperUploadListener {
        void onCMCDumperUploadCallback(int result, long crashTime, long processId, long threadId,
                String errorString);
    }
}
