/*
 * Writes timestamped INFO records from the "record_logger" logger to one file per session, and
 * stamps each line with the milliseconds since that session began. startLog attaches the file
 * handler, and close or delayClose detaches it. A shared sequence counter lets a later startLog
 * cancel a delayed close that is still pending. The static log methods all go through the lazily
 * created singleton and can also copy each message to LogHelper.
 */
package com.ralviria.recordlib.service.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class KewlLiveLogger {

	private Logger mLog = null;
	private FileHandler fileHandler = null;

	private Logger mParent = null;
	public boolean  mActiveLogHelper = false;
	private  long startTick = System.currentTimeMillis();
	private int mStartLogSeq = 0;
	
	public KewlLiveLogger() {
		// Reparenting to the root logger ("") sends records to the root's handlers as well, unless
		// setSkip turns parent handlers off.
		mLog = Logger.getLogger("record_logger");
		if (null != mLog) {
			mParent = mLog.getParent();
			mLog.setParent(LogManager.getLogManager().getLogger(""));
		}
	}

	private static KewlLiveLogger ins = null;

	public synchronized static KewlLiveLogger getIns() {
		if (null == ins) {
			ins = new KewlLiveLogger();
		}
		return ins;
	}

	public synchronized void startLog(Context context, String logFilePath) {
		// Counted even when a file is already open, so any delayClose scheduled before this call
		// will no longer close the handler.
		mStartLogSeq++;
		if (null != fileHandler) {
			// Only the first start opens a file; later paths are ignored until close clears the
			// handler.
			return;
		}
		startTick = System.currentTimeMillis();
		try {
			fileHandler = new FileHandler(logFilePath) {
				@Override
				public final synchronized void publish(LogRecord record) {
					new StringBuilder("filepath ").append(
							record.toString());
					super.publish(record);
				}
			};
			fileHandler.setFormatter(new OpLogFormatter());
			mLog.addHandler(fileHandler);

		} catch (Exception e) {
			// If the FileHandler cannot be created, fileHandler stays null and the next startLog
			// tries again.
			e.printStackTrace();
		}
	}
	private static boolean mNeedSkip = false;
	
	public static void setSkip(boolean mIsSKip){
		mNeedSkip = mIsSKip;
	}
	public synchronized void close() {
		if (fileHandler != null) {
			mLog.removeHandler(fileHandler);
			fileHandler.close();			
			fileHandler = null;
		}
	}

	public void delayClose(long delayTime) {
		final int seq;
		synchronized (this) {
			// Example: seq is 1 here; if startLog runs before the delay ends, the counter becomes
			// 2 and the posted task leaves the file open.
			seq = mStartLogSeq;
		}
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public final void run() {
				synchronized (KewlLiveLogger.this) {
					if (seq == mStartLogSeq) {
						close();	
					}
				}
			}
		}, delayTime);
	}
	public static void log(String string) {
		KewlLiveLogger.getIns().mLog.log(Level.INFO, string);
		// Applied after the record is logged, so a setSkip change takes effect from the next call.
		getIns().mLog.setUseParentHandlers(!mNeedSkip);
		if (getIns().mActiveLogHelper) {
			LogHelper.d("LogNoTag", string);
		}
	}

	public static void log(String string, Throwable e) {
		KewlLiveLogger.getIns().mLog.log(Level.INFO, string, e);
		getIns().mLog.setUseParentHandlers(!mNeedSkip);
		if (getIns().mActiveLogHelper) {
			LogHelper.d(string, Log.getStackTraceString(e));
		}
	}

	public static void log(String tag, String string) {
		KewlLiveLogger.getIns().mLog.log(Level.INFO, "[" + tag + "] " + string);
		getIns().mLog.setUseParentHandlers(!mNeedSkip);
		if (getIns().mActiveLogHelper) {
			LogHelper.d(tag, string);
		}
	}

	public static void log(String tag, String string, Throwable e) {
		KewlLiveLogger.getIns().mLog.log(Level.INFO, "[" + tag + "] " + string,
				e);
		getIns().mLog.setUseParentHandlers(!mNeedSkip);
		if (getIns().mActiveLogHelper) {
			LogHelper.d(tag, string + "   " + Log.getStackTraceString(e));
		}
	}

	public class OpLogFormatter extends SimpleFormatter {

		@Override
		public synchronized String format(LogRecord r) {
			Throwable e = r.getThrown();
			// milliseconds elapsed since logging started
			String time = "" + (r.getMillis() - startTick);
			if (e == null) {
				return String.format("[%s] : %s\n", 
						time, r.getMessage());
			} else
				return String.format("[%s] : %s\n%s\n", time,
								r.getMessage(), e.toString());
		}
	}
}
