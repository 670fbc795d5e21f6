/*
 * Supplies the settings and attachments for uploading record logs through one shared
 * AbsLogUploader instance. getAppKey resolves the record_log storage directory, getUploadUrl
 * builds a zip name from userName or the Android ID plus a timestamp, and getExtraFiles gathers
 * log files from three places, cutting large ones down to their tail. userName and logCallback are
 * public fields that callers set; when logCallback is null, no boot logs are attached.
 */
package com.cm.crash;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.cm.common.runtime.ApplicationDelegate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class RecordLogUploader extends AbsLogUploader {
	private static RecordLogUploader instance;
	public String userName;
	public ImLogCallback logCallback;
	
	public static synchronized RecordLogUploader getInstance() {
		if(instance == null) {
			instance = new RecordLogUploader();
		}
		return instance;
	}
	
	@Override
	public final String getAppKey() {
		return getStorageDir(ApplicationDelegate.getContext(), "record_log").getAbsolutePath();
	}
	
	/**
	 * Prefers the external files directory and proves it usable by creating a test file and
	 * opening it for reading. If that directory is missing or the probe throws, it falls back to
	 * the named subdirectory of the cache dir, which is not created here.
	 */
	private static File getStorageDir(Context context, String dirname) {
		File dir = context.getExternalFilesDir(dirname);
		if (null == dir) {
			if (TextUtils.isEmpty(dirname)) {
				return context.getCacheDir();
			} else {
				return new File(context.getCacheDir(), dirname);
			}
		}
		try {
			File testFile = new File(dir, "test");
			testFile.createNewFile();
			new FileInputStream(testFile).close();
			return dir;
		} catch (Exception e) {
			if (TextUtils.isEmpty(dirname)) {
				return context.getCacheDir();
			} else {
				return new File(context.getCacheDir(), dirname);
			}
		}
	}
	
	@Override
	public final String getFileNamePrefix() {
		return "record_";
	}
	
	@Override
	public final String getUploadParam() {
		return ConflictCommons.getBackupIp();
	}
	
	@Override
	public final String getUploadTag() {
		return ConflictCommons.getFileDumpUrl();
	}
	
	@Override
	public final String getUploadUrl() {
		// Example: with userName empty, the name is mobileduba___, then the URL-encoded Android
		// ID, then ___, then the local time as yyyyMMdd_HHmmss, then .zip. A non-empty userName
		// replaces the Android ID and is not encoded.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		NewsLog.flush();
		String androidId = URLEncoder.encode(SystemUtils.getAndroidId(ApplicationDelegate.getApplication()));
		String user = userName;
		return "mobileduba___" + (TextUtils.isEmpty(user) ? androidId : user) + "___"
				+ time + ".zip";
	}
	
	private RecordLogUploader() {
		super();
	}
	
	/**
	 * Returns null when baseDir is null or absent or when listFiles fails. The regex must match
	 * the whole file name. Names are sorted in descending string order, so QAVSDK_3.log comes
	 * before QAVSDK_12.log. A resultCount above zero and below the number found keeps only that
	 * many files from the front.
	 */
	private File[] listLogFiles(File baseDir, final String regex,
			int resultCount) {
		File[] logFiles = null;
		if (baseDir != null && baseDir.exists()) {
			logFiles = baseDir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					return filename.matches(regex);
				}
			});
			final boolean descendingSort = true;
			if (logFiles != null && logFiles.length > 0) {
				Arrays.sort(logFiles, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						File f1 = lhs, f2 = rhs;
						if (descendingSort) {
							f1 = rhs;
							f2 = lhs;
						}
						return f1.getName().compareTo(f2.getName());
					}
				});
				if (resultCount > 0 && resultCount < logFiles.length) {
					File[] fixedLengthFiles = new File[resultCount];
					System.arraycopy(logFiles, 0, fixedLengthFiles, 0, resultCount);
					logFiles = fixedLengthFiles;
				}
			}
		}
		return logFiles;
	}

	/**
	 * Copies the last maxLength bytes into a sibling file named with .cut appended and returns it.
	 * Returns null if the file is null, unreadable or not longer than maxLength, or if the copy
	 * throws. Example: a 7,000,000-byte file with maxLength 5,000,000 is read from offset
	 * 2,000,000 to its end.
	 */
	private static File truncateFile(File srcFile, final long maxLength) {
		if (srcFile != null && srcFile.canRead() && srcFile.length() > maxLength) {
			File out = new File(srcFile.getAbsolutePath() + ".cut");
			RandomAccessFile in = null;
			FileOutputStream os = null;
			byte[] buf = new byte[4096];
			try {
				in = new RandomAccessFile(srcFile, "r");
				os = new FileOutputStream(out);
				long offset = in.length() - maxLength;
				if (offset >= 0) {
					in.seek(offset);
					long wanted = maxLength;
					while (wanted > 0) {
						int read = in.read(buf);
						if (read < 0) {
							break;
						}
						wanted -= read;
						os.write(buf, 0, read);
					}
				}
			} catch (Exception e) {
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
			}
			return out;
		}
		return null;
	}

	@Override
	public final File[] getExtraFiles() {
		String packageName = ApplicationDelegate.getApplication().getPackageName();
		// Dots become path separators, so a package a.b.c maps to the nested directories a/b/c.
		packageName = packageName.replace('.', '/');
		File latestFile = null;
		// imsdk log file
		File qavDir = new File(Environment.getExternalStorageDirectory(), "Tencent/imsdklogs/" + packageName);
		// Falls back to the lower-case spelling of the first directory when the capitalized one is
		// absent.
		if (!qavDir.exists()) {
			qavDir = new File(Environment.getExternalStorageDirectory(), "tencent/imsdklogs/" + packageName);
		}
		File[] qavFiles = listLogFiles(qavDir, "QAVSDK_\\d+\\.log", 1);
		// crash log
		File[] crashFiles = MyCrashHandler.getInstance().listFilesWithPrefix(MyCrashHandler.getDumpDir(), "crash_");
		// im boot log
		File logDir = logCallback != null ? logCallback.getLogDir() : null;
		File[] bootFiles = null;
		if (logDir != null) {
			bootFiles = listLogFiles(logDir, "cmim.[0-9]*.log", 50);
		}
		if (qavFiles != null && qavFiles.length > 0) {
			latestFile = qavFiles[0];
			if (latestFile.length() > 5000000L) {
				// A null from truncateFile drops this log from the attachments instead of sending
				// the full file; the crash file below is handled the same way.
				latestFile = truncateFile(latestFile, 5000000L);
			}
		}
		File crashFile = null;
		if (crashFiles != null && crashFiles.length > 0) {
			crashFile = crashFiles[0];
			if (crashFile.length() > 5000000L) {
				crashFile = truncateFile(crashFile, 5000000L);
			}
		}
		// Attachments are added in this order: the QAV log, the crash file, then up to 50 boot
		// logs.
		ArrayList<File> extraFiles = new ArrayList<File>();
		if (latestFile != null) {
			extraFiles.add(latestFile);
		}
		if (crashFile != null) {
			extraFiles.add(crashFile);
		}
		if (bootFiles != null) {
			extraFiles.addAll(Arrays.asList(bootFiles));
		}
		File[] result = new File[extraFiles.size()];
		return extraFiles.toArray(result);
	}
	
	public interface ImLogCallback {
		File getLogDir();
	}
}
