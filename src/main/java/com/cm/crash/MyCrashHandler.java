/*
 * Acts as the process's uncaught-exception handler and turns a crash into a local text report, an
 * operation-log trace and a report request. uncaughtException is the entry point. It logs the
 * throwable chain through OpLog, records the crash time and gathers attachment text (every
 * thread's stack, logcat output, or an exception's own attachment). It then has writeCrashReport
 * write a crash_ file whose header comes from buildInfoHeader. The dump key that writeCrashReport
 * stores in a static field is read afterwards for the report URL and for choosing between
 * Commons.killSelf and the default handler. Most state is static, including the context that the
 * first getInstance call captures.
 */
package com.cm.crash;

import com.alterel.base.crash.CrashClassifier;
import com.alterel.base.crash.DexInfo;
import com.cmcm.shorts.utils.ServerAddressUtils;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.cm.common.http.KNetUtils;
import com.cm.common.runtime.ApplicationDelegate;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static MyCrashHandler instance;
    /**
     * Handler that uncaughtException forwards to at the end; when it is null nothing is forwarded.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;
    private static String deviceId;
    private static String meTag;
    private static String codeMe;
    private static int appFlags;
    /**
     * Key of the latest crash, set by writeCrashReport (computed, "1000" when calculation fails,
     * or "65535" on low storage) and read afterwards by uncaughtException for the report URL and
     * the kill check.
     */
    private static String dumpKey = "0";
    private static String dumpDir;
    private static String channel;
    private static boolean dumpDirInitialized;
    /**
     * Set only by the first getInstance call; buildInfoHeader, readLogcat and uncaughtException
     * dereference it.
     */
    private static Context context;
    private static String sqliteVersion;
    private static int logTimeoutMs = 600000;
    /**
     * Creation time of this instance; buildInfoHeader reports the milliseconds elapsed since then
     * as runtime=.
     */
    private long startTime = System.currentTimeMillis();
    private static boolean initialized;
    /**
     * Gates the OpLog trace, the report request and the final kill-or-forward step; it starts
     * true.
     */
    private boolean enabled = true;

    /**
     * These directory getters build the path on each call by appending a fixed subfolder to
     * Commons.getDumpDirectory(), so the results are subfolders only if that path ends with a
     * separator.
     */
    public static String getMiniDumpDir() {
        return Commons.getDumpDirectory() + "minidump/";
    }

    public static String getAnrDir() {
        return Commons.getDumpDirectory() + "anr/";
    }

    public static String getAppAnrLogDir() {
        return Commons.getDumpDirectory() + "app_anrlogs/";
    }

    public static String getDumpDir() {
        // The path is computed once and cached, so later changes in Commons.getDumpDirectory()
        // aren't picked up.
        if (!MyCrashHandler.dumpDirInitialized) {
            MyCrashHandler.dumpDir = Commons.getDumpDirectory() + "dump/";
            MyCrashHandler.dumpDirInitialized = true;
        }
        return MyCrashHandler.dumpDir;
    }

    /**
     * Synchronized so only one instance is created; the first call also captures the application
     * context that the static helpers use.
     */
    public static synchronized MyCrashHandler getInstance() {
        if (MyCrashHandler.instance == null) {
            MyCrashHandler.instance = new MyCrashHandler();
            MyCrashHandler.context = ApplicationDelegate.getApplication();
        }
        return MyCrashHandler.instance;
    }

    private static long getFreeDataBytes() {
        long freeBytes = 0;
        File dataDirectory = Environment.getDataDirectory();
        if (dataDirectory != null && dataDirectory.exists()) {
            try {
                StatFs statFs = new StatFs(dataDirectory.getPath());
                // Both factors are widened to long before multiplying, so large partitions don't
                // overflow int; e.g. 2,000,000 blocks of 4096 bytes give 8,192,000,000. A missing
                // data directory or any failure yields 0.
                freeBytes = ((long) statFs.getAvailableBlocks()) * ((long) statFs.getBlockSize());
            } catch (Exception ignored) {
            }
        }
        return freeBytes;
    }

    /**
     * Deletes all given files, or keeps only the three with the greatest names.
     */
    public final void trimOldFiles(boolean deleteAll, File[] files) {
        int index;
        // A null array, which listFilesWithPrefix returns for a missing directory or no match, is
        // a no-op.
        if (files != null) {
            if (deleteAll) {
                for (index = 0; index < files.length; ++index) {
                    // deleteAll removes every entry whatever the count; failed deletes are
                    // ignored.
                    files[index].delete();
                }
            }
            else if (files.length > 3) {
                Arrays.sort(files, new Comparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        File firstFile = ((File) first);
                        File secondFile = ((File) second);
                        return firstFile.getName().compareTo(secondFile.getName());
                    }
                });
                // Ascending order puts the smallest names first, so deleting the first length - 3
                // keeps the three greatest; with 5 files, indexes 0 and 1 are deleted. Arrays of
                // three or fewer are left untouched.
                for (index = 0; index < files.length - 3; ++index) {
                    files[index].delete();
                }
            }
        }
    }

    /**
     * Builds one slash-separated line: total, Dalvik, native and other PSS, then the VM's max heap
     * in bytes, then otherStats joined with commas, e.g. 120000/40000/30000/50000/268435456/1,2,3.
     * If reflection fails the last field is empty.
     */
    private static String getMemoryInfoString() {
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        StringBuffer otherStats = new StringBuffer(128);
        try {
            // otherStats is not public, so it is read by reflection
            Field field = memoryInfo.getClass().getDeclaredField("otherStats");
            field.setAccessible(true);
            int[] stats = (int[]) field.get(memoryInfo);
            if (stats != null && stats.length > 0) {
                for (int index = 0; index < stats.length; ++index) {
                    otherStats.append(stats[index]);
                    if (index < stats.length - 1) {
                        otherStats.append(',');
                    }
                }
            }
        }
        catch (Exception ignored) {
        }

        return memoryInfo.getTotalPss() + "/" + memoryInfo.dalvikPss + "/" + memoryInfo.nativePss + "/" + memoryInfo.otherPss + "/" + Runtime.getRuntime().maxMemory() + "/" + otherStats.toString();
    }

    /**
     * Returns the number of entries in /proc/self/fd, 0 when that path doesn't exist, -2 when it
     * exists but isn't a directory, and -1 on any exception, such as listFiles returning null.
     */
    private static int getOpenFdCount() {
        int count = -2;
        try {
            File fdDir = new File("/proc/self/fd");
            if (!fdDir.exists()) {
                return 0;
            }
            if (fdDir.isDirectory()) {
                return fdDir.listFiles().length;
            }
        }
        catch (Exception ignored) {
            count = -1;
        }
        return count;
    }

    /**
     * Looks the id up only while it is null; an exception stores an empty string, which stops
     * later lookups, whereas a null result is retried on the next call.
     */
    private static void initDeviceId() {
        try {
            if (MyCrashHandler.deviceId == null) {
                MyCrashHandler.deviceId = SystemUtils.getDeviceId(MyCrashHandler.context);
            }
        }
        catch (Exception ignored) {
            MyCrashHandler.deviceId = "";
        }
    }

    /**
     * Produces one key=value line per item. System properties default to unknown, several keys
     * (actnumber, foregact, storage, procname, msver) are written with no value, and Root is
     * always 0.
     */
    private String buildInfoHeader() {
        MyCrashHandler.initDeviceId();
        StringBuilder builder = new StringBuilder("-----infromation----\n");
        builder.append("me=");
        builder.append(MyCrashHandler.meTag);
        builder.append("\n");
        builder.append("codeme=");
        builder.append(MyCrashHandler.codeMe);
        builder.append("\n");
        builder.append("appflags=");
        builder.append(String.valueOf(MyCrashHandler.appFlags));
        builder.append("\n");
        builder.append("debug=");
        // Tests bit value 2 of appFlags; e.g. appFlags 3 gives debug=true, 4 gives false.
        builder.append(String.valueOf(((MyCrashHandler.appFlags & 2) != 0)));
        builder.append("\n");
        // imei and aid both carry the same device id.
        builder.append("imei=");
        builder.append(MyCrashHandler.deviceId);
        builder.append("\n");
        builder.append("aid=");
        builder.append(MyCrashHandler.deviceId);
        builder.append("\n");
        builder.append("board=");
        builder.append(SystemProperties.get("ro.product.board", "unknown"));
        builder.append("\n");
        builder.append("bootloader=");
        builder.append(SystemProperties.get("ro.bootloader", "unknown"));
        builder.append("\n");
        builder.append("brand=");
        builder.append(SystemProperties.get("ro.product.brand", "unknown"));
        builder.append("\n");
        builder.append("cpu_abi=");
        builder.append(SystemProperties.get("ro.product.cpu.abi", "unknown"));
        builder.append("\n");
        builder.append("cpu_abi2=");
        builder.append(SystemProperties.get("ro.product.cpu.abi2", "unknown"));
        builder.append("\n");
        builder.append("device=");
        builder.append(SystemProperties.get("ro.product.device", "unknown"));
        builder.append("\n");
        builder.append("display=");
        builder.append(SystemProperties.get("ro.build.display.id", "unknown"));
        builder.append("\n");
        builder.append("fingerprint=");
        builder.append(SystemProperties.get("ro.build.fingerprint", "unknown"));
        builder.append("\n");
        builder.append("hardware=");
        builder.append(SystemProperties.get("ro.hardware", "unknown"));
        builder.append("\n");
        builder.append("host=");
        builder.append(SystemProperties.get("ro.build.host", "unknown"));
        builder.append("\n");
        builder.append("id=");
        builder.append(SystemProperties.get("ro.build.id", "unknown"));
        builder.append("\n");
        builder.append("manufacturer=");
        builder.append(SystemProperties.get("ro.product.manufacturer", "unknown"));
        builder.append("\n");
        builder.append("model=");
        builder.append(SystemProperties.get("ro.product.model", "unknown"));
        builder.append("\n");
        builder.append("product=");
        builder.append(SystemProperties.get("ro.product.name", "unknown"));
        builder.append("\n");
        builder.append("radio=");
        builder.append(SystemProperties.get("gsm.version.baseband", "unknown"));
        builder.append("\n");
        builder.append("tags=");
        builder.append(SystemProperties.get("ro.build.tags", "unknown"));
        builder.append("\n");
        builder.append("type=");
        builder.append(SystemProperties.get("ro.build.type", "unknown"));
        builder.append("\n");
        builder.append("user=");
        builder.append(SystemProperties.get("ro.build.user", "unknown"));
        builder.append("\n");
        builder.append("codename=");
        builder.append(SystemProperties.get("ro.build.version.codename", "unknown"));
        builder.append("\n");
        builder.append("incremental=");
        builder.append(SystemProperties.get("ro.build.version.incremental", "unknown"));
        builder.append("\n");
        builder.append("release=");
        builder.append(SystemProperties.get("ro.build.version.release", "unknown"));
        builder.append("\n");
        builder.append("sdk=");
        builder.append(SystemProperties.get("ro.build.version.sdk", "unknown"));
        builder.append("\n");
        builder.append("language=");
        builder.append(Locale.getDefault().getLanguage());
        builder.append("\n");
        builder.append("channel=");
        builder.append(MyCrashHandler.channel);
        builder.append("\n");
        builder.append("actnumber=");
        builder.append("\n");
        builder.append("foregact=");
        builder.append("\n");
        builder.append("meminfo=");
        builder.append(MyCrashHandler.getMemoryInfoString());
        builder.append("\n");
        builder.append("nativefd=");
        builder.append(MyCrashHandler.getOpenFdCount());
        builder.append("\n");
        builder.append("runtime=");
        // Milliseconds since this handler instance was constructed.
        builder.append(System.currentTimeMillis() - this.startTime);
        builder.append("\n");
        builder.append("Launcher=");
        builder.append(SystemUtils.getLauncherName(MyCrashHandler.context));
        builder.append("\n");
        builder.append("Root=");
        builder.append(Integer.toString(0));
        builder.append("\n");
        builder.append("storage=");
        builder.append("");
        builder.append("\n");
        builder.append("procname=");
        builder.append("\n");
        builder.append("msver=");
        builder.append("\n");
        builder.append("sqlite_ver=");
        builder.append(MyCrashHandler.sqliteVersion);
        builder.append("\n");
        builder.append("prodid=");
        new GetPkgSignatureHash();
        // The second hash is appended, on the line after prodid=, only when exactly two hashes
        // come back; otherwise the header ends with prodid= and no newline.
        String[] signatureHashes = GetPkgSignatureHash.getPackageSignatureHashes(MyCrashHandler.context.getPackageName());
        if (signatureHashes != null && signatureHashes.length == 2) {
            builder.append("\n" + signatureHashes[1]);
        }

        return builder.toString();
    }

    /**
     * Dumps logcat with the given options and returns its last lines, each indented by a tab.
     */
    private static String readLogcat(String options) {
        StringBuilder builder = new StringBuilder();
        ArrayList lines = new ArrayList();
        try {
            File cacheDir = MyCrashHandler.context.getCacheDir();
            File tempFile = new File(cacheDir, "logcat_txt.temp");
            // A leftover temp file is removed first so that its old content isn't read if logcat
            // fails to write.
            if (tempFile.exists()) {
                tempFile.delete();
            }

            try {
                // Output goes to the file through -f, and waitFor blocks until logcat exits, which
                // the -d option passed by uncaughtException makes it do after dumping. A failed
                // exec is ignored; the FileReader then fails on the missing file and the method
                // returns an empty string.
                Process process = Runtime.getRuntime().exec("logcat " + options + " -f " + tempFile.getAbsolutePath());
                process.waitFor();
                process.destroy();
            }
            catch (IOException ignored) {
            }

            BufferedReader reader = new BufferedReader(new FileReader(tempFile));
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                // Removing before adding caps the list at 301 lines, so only the tail of the dump
                // is kept: once 301 lines are held, each new line drops the oldest.
                if (lines.size() > 300) {
                    lines.remove(0);
                }

                lines.add(line);
            }

            reader.close();
            tempFile.delete();
            Iterator iterator = lines.iterator();
            while (iterator.hasNext()) {
                builder.append("\t" + iterator.next() + "\n");
            }
        }
        catch (Throwable ignored) {
        }

        return builder.toString();
    }

    /**
     * Writes crash_<meTag>_<time>.txt in the dump directory and returns the text it built; the
     * file and the returned string differ, since the dump key section goes only to the file. An
     * exception closes the writer and returns whatever was built so far.
     */
    private String writeCrashReport(Throwable throwable, String attachInfo) {
        String report = "";
        FileWriter writer = null;
        try {
            // Makes sure the singleton, and with it the static context, exists before anything
            // reads them.
            MyCrashHandler.getInstance();
            // Older reports are trimmed before the new one is created, so up to four crash_ files
            // can exist afterwards.
            this.trimOldFiles(false, this.listFilesWithPrefix(MyCrashHandler.getDumpDir(), "crash_"));
            try {
                // Stored in the static field because uncaughtException reads it after this method
                // returns.
                MyCrashHandler.dumpKey = CalcDumpKey.calcDumpKey(throwable);
            }
            catch (Exception ignored) {
                MyCrashHandler.dumpKey = "1000";
            }

            // Second-level timestamp; two reports with the same meTag in the same second share a
            // file name, and the later one overwrites the earlier.
            String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            File dir = new File(MyCrashHandler.getDumpDir());
            if (!dir.exists()) {
                // mkdir creates only the last level, so the parent of the dump directory must
                // already exist.
                dir.mkdir();
            }

            File reportFile = new File(MyCrashHandler.getDumpDir() + "crash_" + MyCrashHandler.meTag + "_" + time + ".txt");
            writer = new FileWriter(reportFile);
            report = this.buildInfoHeader() + "\n\n----exception localized message----\n";
            String localizedMessage = throwable.getLocalizedMessage();
            if (localizedMessage != null) {
                report += localizedMessage;
            }

            report += "\n\n----exception stack trace----\n";
            if (CrashClassifier.needsDexInfo(throwable)) {
                report += DexInfo.getDetails(MyCrashHandler.context) + "\n";
                // less than 30 MB free on the data partition
                if (MyCrashHandler.getFreeDataBytes() < 31457280L) {
                    // Overrides the computed key, so a crash for which the classifier asks for dex
                    // details reports one fixed key when storage is low.
                    MyCrashHandler.dumpKey = "65535";
                }
            }

            writer.write(report);
            PrintWriter fileWriter = new PrintWriter(writer);
            // Walks the cause chain; each link is written to the file and also appended to the
            // returned string.
            for (; throwable != null; throwable = throwable.getCause()) {
                throwable.printStackTrace(fileWriter);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                PrintWriter streamWriter = new PrintWriter(stream);
                throwable.printStackTrace(streamWriter);
                streamWriter.flush();
                report += new String(stream.toByteArray()) + "\n";
            }

            // The dump key section is written to the file only, not to the returned report.
            writer.write("-----dumpkey----");
            writer.write("\ndumpkey=" + MyCrashHandler.dumpKey + "\n\n");
            if (!TextUtils.isEmpty(attachInfo)) {
                String attachSection = "\n\n----attachinfo----\n" + attachInfo;
                report += attachSection;
                writer.write(attachSection);
            }

            // Closing the PrintWriter also closes the FileWriter it wraps, so the second close has
            // no effect.
            fileWriter.close();
            writer.close();
            return report;
        }
        catch (Exception exception) {
            exception.printStackTrace();
            IOUtils.closeQuietly(writer);
        }

        return report;
    }

    /**
     * Lists the files in a directory whose names start with the prefix, in descending name order.
     */
    public final File[] listFilesWithPrefix(String dirPath, String prefix) {
        File[] files = null;
        File dir = new File(dirPath);
        if (dir.exists()) {
            String[] names = dir.list(new FilenameFilter() {
                @Override
                public final boolean accept(File parent, String name) {
                    return name.startsWith(prefix);
                }
            });
            // No match, or a directory that can't be listed, gives null rather than an empty
            // array.
            if ((names != null) && (names.length != 0)) {
                Arrays.sort(names, new Comparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        return ((String) second).compareTo(((String) first));
                    }
                });
                files = new File[names.length];
                int index = 0;
                while (index < names.length) {
                    files[index] = new File(FileUtils.addTrailingSeparator(dirPath) + names[index]);
                    ++index;
                }
            }
        }

        return files;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The OpLog trace is written only for a non-null thread and throwable in the main process
        // while enabled; every later step runs regardless.
        if (thread != null && throwable != null && RuntimeCheck.isMainProcess() && this.enabled) {
            String traceDumpKey = "1000";
            try {
                try {
                    // Computed separately from writeCrashReport's key; "1000" stays if the
                    // calculation fails.
                    traceDumpKey = CalcDumpKey.calcDumpKey(throwable);
                }
                catch (Exception ignored) {
                }
                OpLog.logInfo("UNEXC", "===== uncaughtException.TraceBegin:" + thread.toString() + " Msg:" + throwable.getMessage() + " DumpKey:" + traceDumpKey + "=====");
                Throwable cause = throwable;
                // Each link of the cause chain is logged as its own entry.
                while (cause != null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    PrintWriter writer = new PrintWriter(stream);
                    cause.printStackTrace(writer);
                    writer.flush();
                    OpLog.logInfo("UNEXC", new String(stream.toByteArray()));
                    cause = cause.getCause();
                }
            }
            catch (Throwable ignored) {
            }

            OpLog.logInfo("UNEXC", "===== uncaughtException.TraceEnd:" + thread.toString() + " =====");
        }

        // The crash time is saved before the report is written.
        ServiceConfigManager.getInstance(MyCrashHandler.context).saveCrashTime(System.currentTimeMillis());
        String attachInfo = null;
        try {
            // First match wins: a stack dump of every live thread; else, for logcat-classified
            // crashes, the main and system buffers (600 lines requested, at most 301 kept each) if
            // READ_LOGS is granted (0 means granted), or a fixed message if not; else an
            // AttachInfoException's own text; else null, so no attach section is written.
            if (!CrashClassifier.needsThreadDump(throwable)) {
                if (CrashClassifier.needsLogcat(throwable)) {
                    attachInfo = MyCrashHandler.context.checkCallingOrSelfPermission("android.permission.READ_LOGS") == 0 ? "****** MAIN LOG ******\n" + MyCrashHandler.readLogcat("-d -v threadtime -b main -t " + 600) + "\n\n****** SYSTEM LOG ******" + MyCrashHandler.readLogcat("-d -v threadtime -b system -t " + 600) : " UNABLE READ LOGCAT MESSAGE ";
                }
                else if ((throwable instanceof AttachInfoException)) {
                    attachInfo = ((AttachInfoException) throwable).mAttachInfo;
                }
            }
            else {
                // Each thread is written as its toString line followed by its frames, each
                // tab-indented.
                Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
                attachInfo = "\n";
                Iterator<Map.Entry<Thread, StackTraceElement[]>> iterator = allStackTraces.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Thread, StackTraceElement[]> entry = iterator.next();
                    attachInfo = attachInfo + entry.getKey().toString() + "\n";
                    StackTraceElement[] stackTrace = entry.getValue();
                    int length = stackTrace.length;
                    for (int index = 0; index < length; ++index) {
                        attachInfo = attachInfo + "\t" + stackTrace[index].toString() + "\n";
                    }
                }
            }
        }
        catch (Throwable ignored) {
        }

        // Sets dumpKey, which the URL and the kill check below read.
        this.writeCrashReport(throwable, attachInfo);
        // flag 2 marks a debuggable build
        boolean debuggable = (MyCrashHandler.appFlags & 2) != 0;

        // Debuggable builds skip both the report request and the upload.
        if (!debuggable) {
            if (this.enabled) {
                MyCrashHandler.initDeviceId();
                try {
                    String reportDumpKey = MyCrashHandler.dumpKey;
                    String productId = ConflictCommons.getDumpVersion();
                    String moduleFileName = Env.getModuleFileName(MyCrashHandler.context);
                    String sdkVersion = String.valueOf(Build.VERSION.SDK_INT);
                    String processVersion = MyCrashHandler.meTag;
                    String uuid = MyCrashHandler.deviceId;
                    String productVersion = MyCrashHandler.channel;
                    // Query values come from the locals above; mdl_ver carries the SDK level and
                    // proc_name is empty.
                    StringBuilder urlBuilder = new StringBuilder();
                    urlBuilder.append(ServerAddressUtils.SERVER + "/Api/index");
                    urlBuilder.append("?ver=1.6&upflag=0&dumpkey=");
                    urlBuilder.append(reportDumpKey);
                    urlBuilder.append("&prod_id=");
                    urlBuilder.append(productId);
                    urlBuilder.append("&mdl_file_name=");
                    urlBuilder.append(moduleFileName);
                    urlBuilder.append("&mdl_ver=");
                    urlBuilder.append(sdkVersion);
                    urlBuilder.append("&proc_name=");
                    urlBuilder.append("");
                    urlBuilder.append("&proc_ver=");
                    urlBuilder.append(processVersion);
                    urlBuilder.append("&uuid=");
                    urlBuilder.append(uuid);
                    urlBuilder.append("&product_ver=");
                    urlBuilder.append(productVersion);
                    // the checksum is computed over the query with a fixed salt appended
                    String saltedUrl = urlBuilder.toString() + "&calc=exampleco";
                    // The CRC32 is taken over the salted string's bytes in the default charset,
                    // and the real URL then gets calc= with that value in decimal, e.g.
                    // calc=123456789.
                    CRC32 crc = new CRC32();
                    crc.update(saltedUrl.getBytes());
                    urlBuilder.append("&calc=");
                    urlBuilder.append(Long.toString(crc.getValue()));
                    CrashReportService.startReport(urlBuilder.toString());
                }
                catch (Exception exception) {
                    exception.printStackTrace();
                }
            }

            DumpUploader uploader = DumpUploader.getInstance();
            boolean startUpload;
            // Checking and setting uploading under the uploader's lock lets only one crash start
            // an upload at a time.
            synchronized (uploader.lock) {
                if (uploader.uploading) {
                    startUpload = false;
                }
                else {
                    uploader.uploading = true;
                    startUpload = true;
                }
            }

            if (startUpload) {
                // Uploads run only when the network is available and on Wi-Fi; otherwise the flag
                // is released so that a later crash can try again.
                if (KNetUtils.isNetworkAvailable() && (KNetUtils.isWifiConnected())) {
                    new DumpUploader$1(uploader).start();
                }
                else {
                    uploader.uploading = false;
                }
            }
        }

        // Compares the key with one fixed value; a match makes the process kill itself instead of
        // forwarding the crash.
        boolean killSelf = (this.enabled) && (!TextUtils.isEmpty(MyCrashHandler.dumpKey)) && "3992010516".equals(MyCrashHandler.dumpKey);

        if (this.enabled) {
            MyCrashHandler.getFreeDataBytes();
            if (killSelf) {
                Commons.killSelf();
            }
            else if ((MyCrashHandler.defaultHandler != null) && (thread != null)) {
                MyCrashHandler.defaultHandler.uncaughtException(thread, throwable);
                return;
            }
        }
    }
}
