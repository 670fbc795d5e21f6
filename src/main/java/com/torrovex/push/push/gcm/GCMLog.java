package com.torrovex.push.push.gcm;

import com.torrovex.push.push.PushUtil;

public class GCMLog {

	private static GCMLog instance;

	long createTime = 0;

	private GCMLog() {
		createTime = System.currentTimeMillis() / 1000;
	}

	public static GCMLog getInstance() {
		if (instance == null) {
			instance = new GCMLog();
		}
		return instance;
	}

	/**
	 * Does nothing while PushUtil has no instance.
	 */
	public static void flushLog() {
		PushUtil push = PushUtil.getInstance();
		if (push == null) {
			return;
		}
		push.flushLog();
	}

	/**
	 * Does the same as flushLog.
	 */
	public static void flushPending() {
		PushUtil push = PushUtil.getInstance();
		if (push == null) {
			return;
		}
		push.flushLog();
	}


	/** Marks the start of a logged step; it writes no log output. */
	public static void begin() {
	}

	/** Marks the end of a logged step; it writes no log output. */
	public static void end() {
	}
}
