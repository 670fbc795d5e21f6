/*
 * Installs itself as the process-wide uncaught exception handler and turns each crash into a text
 * report: a device and app information header, the exception chain, an optional thread dump or
 * logcat tail, and a dump key computed from the exception. uncaughtException drives the flow: it
 * logs the trace through FileLogger, writes a crash file into the dump directory, copies that text
 * into the temp directory, sends dump-key queries to the server for non-debuggable builds, then
 * forwards to the previous handler or kills the process. Static fields filled by init (version,
 * channel, country, flags, device id) are shared by every report, so setDependence must precede
 * getInstance, and init must run before any crash. ANR events from AnrWatcher are sampled at about
 * 5% and saved through the same header and temp-file path.
 */
package com.alterel.base.crash;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.base.crash.util.log.AnrWatcher;
import com.alterel.base.crash.util.log.AnrWatcher.AnrListener;
import com.alterel.base.crash.util.log.FileLogger;
import com.alterel.base.crash.util.sign.SignatureUtil;
import com.alterel.base.crash.util.storage.DiskSpace;
import com.alterel.base.crash.util.storage.StorageInfo;
import com.cm.crash.CalcDumpKey;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.alterel.base.crash.util.system.ConflictCommons;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * 崩溃日志记录
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Supplies directories, context, product ids and process control; almost every helper here
	 * dereferences it, so it must be set through setDependence before getInstance or init.
	 */
	static BaseDependence dependence;
	private static MyCrashHandler instance;
	private static Thread.UncaughtExceptionHandler defaultHandler;
	private static boolean initialized = false;
	/**
	 * Last computed dump key, shared by saveCrashLog, saveLogFile's file name and the server
	 * queries, so each crash overwrites it; ANR files written before any crash carry "0".
	 */
	private static String dumpKey = "0";

	/**
	 * Lazy caches for the dump and temp paths; once set they keep the crash dir read at first use
	 * even if dependence changes later.
	 */
	private static boolean dumpDirInited = false;
	private static boolean tempDirInited = false;
	private static String cachedDir = null;
	private static String cachedTempDir = null;

	private static String procVersion;
	private static String codeMe;
	private static int appFlags;
	private static String channel;
	private static String country = "";
	private static String deviceId;

	private static String sqliteVersion;

	/**
	 * 10 * 60 * 1000 = 600000 ms; uncaughtException only updates the dependence's last handled
	 * time when more than this has passed since that stored time.
	 */
	private static int maxIntervalMs = 10 * 60 * 1000; // 用来判断是否间隔了十分钟
	/**
	 * Value passed to init; the header's runtime field is the current time minus this, in
	 * milliseconds.
	 */
	private static long startTime;
	/**
	 * Cleared by handleCaught for one report so the FileLogger trace, the server queries and the
	 * hand-off to the default handler or process kill are all skipped.
	 */
	private boolean enabled = true;

	static String getMinidumpDir() {
		// getCrashDir's result is concatenated with no separator check, so it must end in a path
		// separator for these subdirectories to land inside it.
		return dependence.getCrashDir() + "minidump/";
	}

	static String getAnrDir() {
		return dependence.getCrashDir() + "anr/";
	}

	static String getAnrLogsDir() {
		return dependence.getCrashDir() + "app_anrlogs/";
	}

	static String getDumpDir() {
		if (!dumpDirInited) {
			cachedDir = dependence.getCrashDir() + "dump/";
			dumpDirInited = true;
		}
		return cachedDir;
	}

	static String getTempDir() {
		if (!tempDirInited) {
			cachedTempDir = dependence.getCrashDir() + "temp/";
			tempDirInited = true;
		}
		return cachedTempDir;
	}

	/**
	 * synchronized so concurrent first calls create one instance; the constructor throws until a
	 * dependence has been set.
	 */
	public static synchronized MyCrashHandler getInstance() {
		if (instance == null) {
			instance = new MyCrashHandler();
		}
		return instance;
	}
	private MyCrashHandler() {
		if (dependence == null) {
			throw new RuntimeException("call initCrashHandler(BaseDependence dependence) first !!");
		}
	}

	public static void setDependence(BaseDependence dependence) {
		MyCrashHandler.dependence = dependence;
	}

	public static BaseDependence getDependence() {
		if (dependence == null) {
			throw new RuntimeException("call initCrashHandler(BaseDependence dependence) first !!");
		}
		return dependence;
	}

	/**
	 * Free bytes on the data partition as available blocks times block size, widened to long
	 * before multiplying so large partitions don't overflow int; 1000 blocks of 4096 bytes gives
	 * 4096000. Returns 0 if the directory is missing or StatFs throws, which saveCrashLog then
	 * treats as under its 30 MB threshold.
	 */
	private static long getAvailableDataBytes() {
		long rs = 0;

		File pk = Environment.getDataDirectory();
		if (pk != null) {
			if (pk.exists()) {
				try {
					StatFs fs = new StatFs(pk.getPath());
					int available = fs.getAvailableBlocks();
					int blockSize = fs.getBlockSize();

					rs = (long) available * blockSize;
				} catch (Exception e) {
				}
			}
		}
		return rs;
	}

    /**
     * The start time and CrashClassifier are set on every call, but everything after the
     * initialized check runs once; later calls keep the first handler installation and cached
     * values.
     */
    public final void init(final Context context, long startTime) {
		MyCrashHandler.startTime = startTime;
		CrashClassifier.init(context);
		if (initialized) {
			return;
		}
		initialized = true;
		codeMe = "";
		procVersion = "";
		appFlags = 0;
		try {
			// Placeholder channel until the background task replaces it with the product version,
			// or with an empty string if that lookup throws.
			channel = "101";

			// Runs the product version lookup and the device id read off the calling thread; a
			// crash before it finishes reports the placeholder channel, and buildInfoHeader
			// retries loadDeviceId itself.
			final AsyncTask loadDeviceIDTask = new AsyncTask() {
				@Override
				protected Object doInBackground(Object[] params) {
					try {
						channel = dependence.getProductVersion();

						MyCrashHandler.loadDeviceId();//读取了设备Id。下面需要
					} catch (Exception e) {
						channel = "";
					}
					return null;
				}
			};

			loadDeviceIDTask.execute(new Void[0]);

			// The previous default handler is kept so uncaughtException can forward crashes it
			// does not treat as handled.
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();// defaultHandler = 全局的默认的错误程序处理器
			Thread.setDefaultUncaughtExceptionHandler(this);// 把MyCrashHandler作为程序的全局异常捕捉器
			procVersion = BaseDependence.getVersionName(context);
			// codeMe and procVersion receive the same version name.
			codeMe = BaseDependence.getVersionName(context);

			country = dependence.getCountry();

			ApplicationInfo appInfo = context.getApplicationInfo();
			if (appInfo != null) {
				appFlags = appInfo.flags;
			}
		} catch (Exception e) {
			// If any step above throws, the version strings and channel are reset to empty; the
			// handler may already be installed by then.
			codeMe = "";
			procVersion = "";
			channel = "";
		}

        // Only callbacks where nextInt(100) is below 5, about 5 in 100, write a report, and the
        // returned text is then copied into the temp directory via saveLogFile.
        AnrWatcher.getInstance().setListener(new AnrListener() {

            @Override
            public final void onAnr(final String s, final long thread) {
                if (new Random().nextInt(100) < 5) {

                    saveLogFile("anr", saveAnrLog(s,thread));
                }
            }
        });

	}

	/**
	 * Prunes anr_ files to the newest three, writes the header plus the ANR message to
	 * anr_<version>_<time>_<thread>.txt and returns the text, or an empty string if the header
	 * could not be built. Separately, about 5 of 100 calls also trigger an upload of pending
	 * reports.
	 */
	private String saveAnrLog(final String msg, long thread) {
		String trace = "";

		Random rand = new Random();
		try {
			deleteOldFiles(listFilesByPrefix(getAnrDir(), "anr_"));
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date curDate = new Date(System.currentTimeMillis());
			String time = formatter.format(curDate);

			File f = new File(getAnrDir());
			if (!f.exists()) {
				// mkdir creates only the last level, so the crash directory itself must already
				// exist, otherwise the FileWriter below throws and the exception is caught.
				f.mkdir();
			}
			String fileName = getAnrDir() + "anr_" + procVersion + "_" + time + "_" + thread + ".txt";
			File file = new File(fileName);
			FileWriter writer = new FileWriter(file);
			try {
				trace = buildInfoHeader();
				trace += "\n\n";
				trace += msg;
				writer.write(trace);
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			Log.getStackTraceString(e);
		}
		if (rand.nextInt(100) < 5) {
			CrashReportService.uploadPending();
		}
		return trace;
	}

	/**
	 * 保留最新的三个文件，其他的删除。
	 */
	final void deleteOldFiles(File[] infoFilesArray) {
		// Keeps the three names that sort last; names share a prefix and version followed by a
		// yyyyMMdd_HHmmss stamp, so for one version this keeps the three newest. With five files,
		// indices 0 and 1 are deleted; null or three or fewer does nothing.
		if (infoFilesArray != null && infoFilesArray.length > 3) {
			Arrays.sort(infoFilesArray, new Comparator() {
				public int compare(Object object1, Object object2) {
					File infoFile1 = (File) object1;
					File infoFile2 = (File) object2;
					return infoFile1.getName().compareTo(infoFile2.getName());
				}
			});

			int i = infoFilesArray.length - 3;
			for (int k = 0; k < i; k++) {
				File oldDir = infoFilesArray[k];
				oldDir.delete();
			}
		}
	}

	/**
	 * Formats totalPss/dalvikPss/nativePss/otherPss/maxHeap/extra, where extra is the comma-joined
	 * otherStats array read by reflection; if that read fails the last segment is empty, as in
	 * "51234/12000/20000/19234/268435456/".
	 */
	private static String getMemoryInfo() {
		Debug.MemoryInfo info = new Debug.MemoryInfo();
		Debug.getMemoryInfo(info);
		long maxSize = Runtime.getRuntime().maxMemory();

		StringBuffer extraMemoryInfo = new StringBuffer(128);
		{
			try {
				// otherStats is a non-public field, so any reflection failure is swallowed and
				// leaves the extra segment empty.
				Field field = info.getClass().getDeclaredField("otherStats");
				field.setAccessible(true);
				int[] otherStats = (int[]) field.get(info);
				if (otherStats != null && otherStats.length > 0) {
					for (int i = 0; i < otherStats.length; i++) {
						extraMemoryInfo.append(otherStats[i]);
						if (i < otherStats.length - 1) {
							extraMemoryInfo.append(',');
						}
					}
				}
			} catch (Exception e) {
            }
		}

        StringBuilder sb = new StringBuilder();
        sb.append(info.getTotalPss()).append('/') // Total PSS
          .append(info.dalvikPss).append('/') // Dalvik PSS
          .append(info.nativePss).append('/') // Native PSS
          .append(info.otherPss).append('/') // Other PSS
          .append(maxSize).append('/') // 系统分配给当前应用的最大堆空间
          .append(extraMemoryInfo.toString());
		return sb.toString();
	}

	/**
	 * Counts entries in /proc/self/fd as open descriptors; 0 means the path doesn't exist, -1 that
	 * listing threw, and -2 that it exists but is not a directory.
	 */
	private static int getFdCount() {
		int fdCount = -2;
		try {
			File fdFile = new File("/proc/self/fd");
			if (!fdFile.exists()) {
				return 0;
			}
			if (fdFile.isDirectory()) {
				File[] fds = fdFile.listFiles();
				return fds.length;
			}
		} catch (Exception e) {
			fdCount = -1;
		}

		return fdCount;
	}

	/**
	 * Reads the Android id once; a failure stores an empty string, which also stops later retries
	 * because the field is no longer null.
	 */
	private static void loadDeviceId() {
		try {
			if (deviceId == null)
				deviceId = BaseDependence.getAndroidId(dependence.getContext());
		} catch (Exception e) {
			deviceId = "";
		}
	}

	/**
	 * Cached after the first call; any Throwable, including linkage errors, is recorded as "-1".
	 */
	private static void loadSqliteVersion()
	{
		if (sqliteVersion == null) {
			try {
				sqliteVersion = dependence.getSqliteVersion();
			} catch (Throwable t) {
				sqliteVersion = "-1";
			}
		}
	}


	/**
	 * Builds the key=value block that starts every crash and ANR report: app version and flags,
	 * device id, build properties with "unknown" defaults, locale, channel, values supplied by the
	 * dependence, memory, fd count, uptime, storage free/total and dex counters. It calls
	 * loadDeviceId and loadSqliteVersion itself so those fields are filled even before init's
	 * background task runs. A two-element signature result adds its second element as a final
	 * line.
	 */
	private static String buildInfoHeader() {
		Context context = dependence.getContext().getApplicationContext();
		StorageInfo storage = DiskSpace.getDataDirectorySpace();
		String memory = "";
		if (storage != null) {
			memory = storage.freeSpace + "/" + storage.totalSpace;
		}

		loadDeviceId();
		loadSqliteVersion();
		StringBuilder header = new StringBuilder("-----infromation----\n");
		header.append("me=" + procVersion);
		header.append("\ncodeme=" + codeMe);
		header.append("\nappflags=" + String.valueOf(appFlags));
		// Derived from the cached flags, so it reads false if init never reached the
		// ApplicationInfo lookup.
		header.append("\ndebug=" + String.valueOf((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
		header.append("\nimei=" + deviceId);
		header.append("\naid=" + deviceId);
		header.append("\nboard=" + SystemProperties.get("ro.product.board", "unknown"));
		header.append("\nbootloader=" + SystemProperties.get("ro.bootloader", "unknown"));
		header.append("\nbrand=" + SystemProperties.get("ro.product.brand", "unknown"));
		header.append("\ncpu_abi=" + SystemProperties.get("ro.product.cpu.abi", "unknown"));
		header.append("\ncpu_abi2=" + SystemProperties.get("ro.product.cpu.abi2", "unknown"));
		header.append("\ndevice=" + SystemProperties.get("ro.product.device", "unknown"));
		header.append("\ndisplay=" + SystemProperties.get("ro.build.display.id", "unknown"));
		header.append("\nfingerprint=" + SystemProperties.get("ro.build.fingerprint", "unknown"));
		header.append("\nhardware=" + SystemProperties.get("ro.hardware", "unknown"));
		header.append("\nhost=" + SystemProperties.get("ro.build.host", "unknown"));
		header.append("\nid=" + SystemProperties.get("ro.build.id", "unknown"));
		header.append("\nmanufacturer=" + SystemProperties.get("ro.product.manufacturer", "unknown"));
		header.append("\nmodel=" + SystemProperties.get("ro.product.model", "unknown"));
		header.append("\nproduct=" + SystemProperties.get("ro.product.name", "unknown"));
		header.append("\nradio=" + SystemProperties.get("gsm.version.baseband", "unknown"));
		header.append("\ntags=" + SystemProperties.get("ro.build.tags", "unknown"));
		header.append("\ntype=" + SystemProperties.get("ro.build.type", "unknown"));
		header.append("\nuser=" + SystemProperties.get("ro.build.user", "unknown"));
		header.append("\ncodename=" + SystemProperties.get("ro.build.version.codename", "unknown"));
		header.append("\nincremental=" + SystemProperties.get("ro.build.version.incremental", "unknown"));
		header.append("\nrelease=" + SystemProperties.get("ro.build.version.release", "unknown"));
		header.append("\nsdk=" + SystemProperties.get("ro.build.version.sdk", "unknown"));
		header.append("\nlanguage=" + Locale.getDefault().getLanguage());
		header.append("\nchannel=" + channel);
		header.append("\ncountry=" + country);
		header.append("\nrom_info=" + dependence.getRomInfo());
		header.append("\nliveme_uid=" + dependence.getUserId());
		header.append("\nactnumber=" + 0);
		header.append("\nforegact=" + dependence.getForegroundActivity());
		header.append("\nactSequence=" + dependence.getActivityTrace());
		header.append("\nmeminfo=" + getMemoryInfo());
		header.append("\nnativefd=" + getFdCount());
		// With a start time of 0 this is the time since the epoch rather than since launch.
		header.append("\nruntime=" + (System.currentTimeMillis() - MyCrashHandler.startTime));
		header.append("\nLauncher=" + BaseDependence.getLauncherLabel(context));
		header.append("\nRoot=" + Integer.toString(0));
		header.append("\nstorage=" + memory);
		header.append("\nprocname=" + dependence.getProcessName());
		header.append("\nmsver=" + Integer.toString(0));
		header.append("\nsqlite_ver=" + sqliteVersion);
        header.append("\nprodid=" + ConflictCommons.productId);
		header.append("\ndexnum=" + DexInfo.dexCount + "/" + DexInfo.loadedCount + "/" + DexInfo.installedCount);


		new SignatureUtil();
		String sign[] = SignatureUtil.getPackageSignatures(context.getPackageName());
		if (sign != null && sign.length == 2) {
			header.append("\n" + sign[1]);
		}

		return header.toString();
	}


	/**
	 * Runs logcat with the given arguments into a file in the cache dir, waits for it to exit,
	 * then keeps only the newest lines, each tab-prefixed. Any failure, such as a missing file
	 * after exec throws, returns whatever was collected, usually an empty string.
	 */
	private static String readLogcat(String params) {
		StringBuilder sb = new StringBuilder();
		List<String> lines = new ArrayList<String>();
		try {
			Context context = dependence.getContext().getApplicationContext();
			File cacheDir = context.getCacheDir();
			File logFile = new File(cacheDir, "logcat_txt.temp");
			if (logFile.exists()) {
				// Deleting first means the reader sees only this run's output.
				logFile.delete();
			}

			try {
				Process process = Runtime.getRuntime().exec("logcat " + params + " -f " + logFile.getAbsolutePath());
				process.waitFor();
				process.destroy();
			} catch (IOException e) {
			}

			BufferedReader bufferedReader = new BufferedReader(new FileReader(logFile));
			String st;
			while ((st = bufferedReader.readLine()) != null) {
				// The size check runs before adding, so the list holds at most 301 lines, the
				// newest ones.
				if (lines.size() > 300) {
					lines.remove(0);
				}
				lines.add(st);
			}
			bufferedReader.close();
			logFile.delete();
			for (String line : lines) {
				sb.append("\t" + line + "\n");
			}
		} catch (Throwable e) {
		}

		return sb.toString();
	}

	/**
	 * Writes one crash report to crash_<version>_<time>_<dumpKey>.txt in the dump directory and
	 * returns the text it built, which the caller copies to the temp directory. generateFileFlag
	 * records progress: 3 by default, 1 if pruning failed, 7 if the key could not be computed,
	 * with bit 64 ORed in when a later step throws. On a failed write or one fixed key value, the
	 * stack trace, header and flag go out through CrashReportService.uploadDump instead.
	 */
	private String saveCrashLog(final Throwable ex, final String attachinfo) {
		String trace = "";
		String stacktrace = "";
		boolean success = false;
		FileWriter writer = null;
		int generateFileFlag = 3;
		try {
			try {
				// Throws if no dependence is set; flag 1 is recorded before the exception reaches
				// the outer catch.
				getInstance();
				deleteOldFiles(listFilesByPrefix(getDumpDir(), "crash_"));
			} catch (Exception e) {
				generateFileFlag = 1;
				throw e;
			}

			try {
				// The key is part of the file name; on failure the fixed "1000" key is used and
				// flag 7 is set.
				dumpKey = CalcDumpKey.calcDumpKey(ex);
			} catch (Exception e) {
				generateFileFlag = 7;
				dumpKey = "1000";
			}

			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date curDate = new Date(System.currentTimeMillis());
			String time = formatter.format(curDate);

			File f = new File(getDumpDir());
			if (!f.exists()) {
				f.mkdirs();
			}

			String fileName = getDumpDir() + "crash_" + procVersion
					+ "" + "_" + time + "_" + dumpKey + ".txt";
			File file = new File(fileName);

			writer = new FileWriter(file);
			trace = buildInfoHeader();
			trace += "\n\n----exception localized message----\n";
			String localizeStr = ex.getLocalizedMessage();
			if (localizeStr != null) {
				trace += localizeStr;
			}
			trace += "\n\n----exception stack trace----\n";

			// For classified crashes dex details are appended, and below 30 MB (31457280 bytes)
			// free the key becomes "65535" after the file name was chosen, so the name and the
			// dumpkey line can differ.
			if (CrashClassifier.needsDexInfo(ex)) {
				trace = trace + DexInfo.getDetails(dependence.getContext().getApplicationContext()) + "\n";
				if (getAvailableDataBytes() < 30 * 1024 * 1024) {
					dumpKey = "65535";//存储空间不足
				}
			}
			// The header goes to the file before the loop; the loop then writes each throwable
			// through printWriter and captures it a second time into trace so the returned text
			// matches the file.
			writer.write(trace);
			PrintWriter printWriter = new PrintWriter(writer);
			Throwable cause = ex;
			// printStackTrace already prints a throwable's causes, so each cause appears once
			// inside its parent's block and again as the head of its own.
			while (cause != null) {
				cause.printStackTrace(printWriter);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(baos);
				cause.printStackTrace(pw);
				pw.flush();
				String stackTraceString = new String(baos.toByteArray());
				trace = trace + stackTraceString;
				trace = trace + "\n";
				cause = cause.getCause();
			}
			writer.write("-----dumpkey----");
			trace = trace + "-----dumpkey----";
			writer.write("\ndumpkey=" + dumpKey + "\n\n");
			trace = trace + "\ndumpkey=" + dumpKey + "\n\n";
			// attachinfo is the thread dump or logcat text chosen by uncaughtException; null or
			// empty adds nothing.
			if (!TextUtils.isEmpty(attachinfo)) {
				String needSaveInfo = "\n\n----attachinfo----\n" + attachinfo;
				trace = trace + needSaveInfo;
				writer.write(needSaveInfo);
			}
			printWriter.close();
			writer.close();
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ec) {
				}
			}
			// Combined with earlier values this gives 65 after a pruning failure (1|64), 67 for a
			// later error with the default 3, or 71 after a key failure (7|64).
			generateFileFlag |= 64;
			stacktrace = Log.getStackTraceString(e);
		}

		//文件生成失败 或 已知dumpkey
		if (!success || "1304663739".equals(dumpKey)) {
			// The upload body is the stack trace, then the header, the status flag and the write
			// failure's stack trace, which is empty when the file was written.
			String srcFileName = Log.getStackTraceString(ex) + "\n\n";
			srcFileName = srcFileName + buildInfoHeader();
			srcFileName = srcFileName + "\n\n";
			srcFileName = srcFileName + " generateFileStatus = " + generateFileFlag;
			srcFileName = srcFileName + "\n\n";
			srcFileName = srcFileName + stacktrace;

			String dumpkey = dumpKey;
			String prod = dependence.getProductId();
			String ver = BaseDependence.getPackageName(dependence.getContext().getApplicationContext());
			String pv = String.valueOf(Build.VERSION.SDK_INT);
			String name = dependence.getProcessName();
			String procVer = procVersion;
			String uuid = deviceId;
			String productVer = dependence.getProductVersion();
			// uuid was captured above, so the URL carries the device id cached before this
			// refresh.
			loadDeviceId();

			StringBuilder sb = new StringBuilder();
			// Parameters are appended without URL encoding; the dump key fills both dumpkey and f.
			sb.append(ServerAddressUtils.SERVER + "/dumpv1").append("?ver=").append("1.6").append("&upflag=0");
			sb.append("&dumpkey=").append(dumpkey).append("&prod_id=").append(prod);
			sb.append("&pkg_name=").append(ver);
			sb.append("&f=").append(dumpkey).append("&mdl_ver=").append(pv);
			sb.append("&proc_name=").append(name).append("&proc_ver=").append(procVer);
			sb.append("&uuid=").append(uuid).append("&product_ver=").append(productVer);

			String tempUrl = sb.toString();
			// The checksum is a CRC32 over the query plus a fixed calc suffix, using the default
			// charset; the query that is sent carries the decimal CRC value as calc instead of
			// that suffix.
			String cleanType = "examplevendor";
			tempUrl += "&calc=" + cleanType;
			CRC32 crc32 = new CRC32();
			crc32.update(tempUrl.getBytes());
			String calc = Long.toString(crc32.getValue());
			sb.append("&calc=" + calc);
			CrashReportService.uploadDump(sb.toString(), srcFileName);

		}
		// Called even when writing failed, with whatever text was built so far.
		if (listener != null) {
			listener.onCrashHandled(dumpKey, ex, trace);
		}
		return trace;
	}


	/**
	 * ANR/CRASH
	 * 保存到临时文件夹
	 */
	private static void saveLogFile(final String preffix, final String context) {
		// Copies report text into the temp directory as <time>_<prefix>_<version>_<dumpKey>.txt,
		// using the last computed key, so an ANR file can carry a key from an earlier crash.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		Date curDate = new Date(System.currentTimeMillis());
		String time = formatter.format(curDate);

		String path = getTempDir();
		File file = null;
		File f = new File(getTempDir());
		if (!f.exists()) {
			f.mkdirs();
		}

		String fileName = path + time + "_" + preffix + "_" + procVersion + "_" + dumpKey + ".txt";
		file = new File(fileName);
		// trimFiles deletes at most one file per call, so a directory holding many files shrinks
		// by only one per write.
		trimFiles(file);

		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(context);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception ec) {
				}
			}
		}
	}

	/**
	 * 目录中超过十个文件时删除最老的一个，以免数据过大。
	 */
	private static int trimFiles(File filePath) {
		// When the parent holds more than ten entries the one with the oldest modification time is
		// deleted; with eleven files one goes, leaving ten before the new file is written. Always
		// returns 0.
		File fileDir = filePath.getParentFile();
		if (fileDir != null && fileDir.canWrite()) {
			File[] files = fileDir.listFiles();
			if (files.length > 10) {
				File oldFile = files[0];
				long oldTime = files[0].lastModified();
				for (int i = 1; i < files.length; i++) {
					if (files[i].lastModified() < oldTime) {
						oldTime = files[i].lastModified();
						oldFile = files[i];
					}
				}
				oldFile.delete();
			}
		}
		return 0;
	}

	/**
	 * Returns files in dirPath whose names start with prefix, sorted by name descending, or null
	 * if the directory is missing, cannot be listed, or has no match. deleteOldFiles re-sorts
	 * ascending, so this order does not change which files it keeps.
	 */
	final File[] listFilesByPrefix(String dirPath, final String prefix) {
		File file = new File(dirPath);
		if (!file.exists()) {
			return null;
		}

		String[] files = file.list(new FilenameFilter() {
			public boolean accept(File directory, String filename) {
				return filename.startsWith(prefix);
			}
		});
		if (files == null || files.length == 0) {
			return null;
		}

		// 按文件名从后往前排序
		Arrays.sort(files, new Comparator() {
			public int compare(Object object1, Object object2) {
				String filename1 = (String) object1;
				String filename2 = (String) object2;
				return filename2.compareTo(filename1);
			}
		});

		File[] infoFiles = new File[files.length];
		for (int i = 0; i < files.length; ++i) {
			infoFiles[i] = new File(withSeparator(dirPath) + files[i]);
		}
		return infoFiles;
	}

	/**
	 * Ensures a trailing separator: null or empty becomes the separator alone, "a/b" becomes
	 * "a/b/", and "a/b/" is unchanged.
	 */
	private static String withSeparator(final String path) {
		String newpath = path;
		if (path == null || path.length() <= 0) {
			newpath = File.separator;
		} else {
			final char c = path.charAt(path.length() - 1);
			if (c != File.separatorChar) {
				newpath += File.separatorChar;
			}
		}
		return newpath;
	}

	/**
	 * Builds a dump-key query with the same layout and CRC32 calc value as the upload in
	 * saveCrashLog, except name goes in mdl_file_name and ver in mdl_ver, then hands it to
	 * CrashReportService.sendReport.
	 */
	private static void reportDump(String server, String dumpkey, String prod, String name, String ver, String procName, String procVer, String uuid, String productVer) {
		StringBuilder sb = new StringBuilder();
		sb.append(server).append("?ver=").append("1.6").append("&upflag=0");
		sb.append("&dumpkey=").append(dumpkey).append("&prod_id=").append(prod);
		sb.append("&mdl_file_name=").append(name);
		sb.append("&mdl_ver=").append(ver);
		sb.append("&proc_name=").append(procName).append("&proc_ver=").append(procVer);
		sb.append("&uuid=").append(uuid).append("&product_ver=").append(productVer);

		String url = sb.toString();
		String cleanType = "examplevendor";
		url += "&calc=" + cleanType;
		CRC32 crc32 = new CRC32();
		crc32.update(url.getBytes());
		String calc = Long.toString(crc32.getValue());
		sb.append("&calc=" + calc);
		CrashReportService.sendReport(sb.toString());
	}

	/**
	 * Wraps the throwable in a RuntimeException and runs the full crash path on the current
	 * thread, including forwarding to the previous default handler.
	 */
	public static void reportException(Throwable throwable) {
		RuntimeException exception = new RuntimeException(throwable);
		getInstance().uncaughtException(Thread.currentThread(), exception);
	}

	/**
	 * Runs the report path with enabled cleared, so the files are written but the FileLogger
	 * trace, server queries and handler forwarding are skipped; uploadPending still runs for
	 * non-debug builds. enabled is restored only when the call returns normally.
	 */
	public final void handleCaught(Throwable throwable) {
		enabled = false;
		RuntimeException exception = new RuntimeException(throwable);
		getInstance().uncaughtException(Thread.currentThread(), exception);
		enabled = true;
	}

	/**
	 * Logs a begin marker, each throwable in the cause chain and an end marker under the UNEXC
	 * tag; the end marker is written in finally even if a trace fails. Skipped for null arguments
	 * or when disabled.
	 */
	private void logUncaught(final Thread thread, final Throwable ex) {
		if (thread == null || ex == null) {
			return;
		}
		if (!enabled) {
			return;
		}

		String dumpkey = "1000";
		try {
			try {
				dumpkey = CalcDumpKey.calcDumpKey(ex);
			} catch (Exception e) {
			}
			FileLogger.log("UNEXC", "===== uncaughtException.TraceBegin:" + thread.toString() + " Msg:" + ex.getMessage() + " DumpKey:" + dumpkey + "=====");
			Throwable cause = ex;
			while (cause != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(baos);
				cause.printStackTrace(pw);
				pw.flush();
				String stackTraceString = new String(baos.toByteArray());
				FileLogger.log("UNEXC", stackTraceString);
				cause = cause.getCause();
			}
		} catch (Throwable tc) {
		} finally {
			FileLogger.log("UNEXC", "===== uncaughtException.TraceEnd:" + thread.toString() + " =====");
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		new StringBuilder("crash!! ").append(dependence.getProductId());
		logUncaught(thread, ex);

		// The crash time is recorded before any report is built.
		dependence.setCrashTime(System.currentTimeMillis());

		String logs = null;
		boolean isHandled = false;
		try {
			// CrashClassifier picks the attachment: every thread's stack, or the last 600 lines of
			// the main and system logcat buffers when READ_LOGS is granted, otherwise a fixed
			// note. A failure leaves logs null and the report has no attachment.
			if (CrashClassifier.needsThreadDump(ex)) {
				Map<Thread, StackTraceElement[]> st = Thread.getAllStackTraces();
				logs = "\n";
				for (Map.Entry<Thread, StackTraceElement[]> entry : st.entrySet()) {
					logs += entry.getKey().toString() + "\n";
					for (StackTraceElement stackTraceElement : entry.getValue()) {
						logs += "\t" + stackTraceElement.toString() + "\n";
					}
				}
			} else if (CrashClassifier.needsLogcat(ex)) {
				boolean hasReadLogsPermission = (dependence.getContext().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.READ_LOGS) == PackageManager.PERMISSION_GRANTED);
				if (!hasReadLogsPermission) {
					logs = " UNABLE READ LOGCAT MESSAGE ";
				} else {
					logs = "****** MAIN LOG ******\n" +
							readLogcat("-d -v threadtime -b main -t 600") +
							"\n\n****** SYSTEM LOG ******" +
							readLogcat("-d -v threadtime -b system -t 600");
				}
			}
		} catch (Throwable t) {
		}

		// saveCrashLog returns report text, not a path, and that text is what saveLogFile writes.
		String path = saveCrashLog(ex, logs);
		saveLogFile("crash", path);
		// Debuggable builds skip both the server queries and uploadPending.
		boolean debug = (appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? true : false;
		if (!debug) {
			if (enabled) {
				loadDeviceId();
				try {
					// Both queries carry the same fields to different endpoints; an exception from
					// the first skips the second.
					reportDump(ServerAddressUtils.SERVER + "/dump/publicnet/querydumpkey.php", dumpKey, dependence.getProductId(), BaseDependence.getPackageName(dependence.getContext().getApplicationContext()), String.valueOf(Build.VERSION.SDK_INT), dependence.getProcessName(), procVersion, deviceId, dependence.getProductVersion());
					reportDump(ServerAddressUtils.SERVER + "/api/index", dumpKey, dependence.getProductId(), BaseDependence.getPackageName(dependence.getContext().getApplicationContext()), String.valueOf(Build.VERSION.SDK_INT), dependence.getProcessName(), procVersion, deviceId, dependence.getProductVersion());
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			CrashReportService.uploadPending();
		}
		if (enabled) {
			// One fixed dump key marks the crash as handled, so the default handler is skipped and
			// the process is killed. Other keys only refresh the last handled time after more than
			// ten minutes: last 0 and now 700000 ms updates it, now 500000 does not.
			if (!TextUtils.isEmpty(dumpKey) && "3992010516".equals(dumpKey)) {
				isHandled = true;
			} else {
				try {
					long now = System.currentTimeMillis();
					long last = dependence.getLastHandledTime();
					long delta = now - last;
					if (delta > maxIntervalMs) {
						Context context = dependence.getContext().getApplicationContext();

						dependence.setLastHandledTime(now);
					}
				} catch (Exception e) {
				}
			}
		}

		if (enabled) {
			if (!isHandled) {
				// Nothing is forwarded if no handler was installed before init.
				if (defaultHandler != null && thread != null) {
					defaultHandler.uncaughtException(thread, ex);
				}

			} else {
				dependence.killProcess();
			}
		}
	}

	/**
	 * Receives the dump key, the original throwable and the report text after each saveCrashLog
	 * call, including failed writes.
	 */
	public interface CrashListener {


		void onCrashHandled(String dumpKey, Throwable throwable, String trace);
	}

	/**
	 * Public and unsynchronized; assign it before crashes can occur so every report reaches it.
	 */
	public CrashListener listener;
}
