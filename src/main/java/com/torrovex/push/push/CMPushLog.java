/*
 * Lazily created singleton that records its creation time in whole seconds, plus a static hook
 * that makes sure the PushUtil singleton and its push service exist.
 */
package com.torrovex.push.push;

public class CMPushLog {
	
	private static CMPushLog instance = null;
	long createdTimeSeconds = 0;
	
	private CMPushLog() {
		createdTimeSeconds = System.currentTimeMillis() / 1000;
	}
	
	public static CMPushLog getInstance() {
		if (instance == null) {
			instance = new CMPushLog();
		}
		return instance;
	}
	
	public static void initPushService() {
		// PushUtil.getInstance creates its instance on demand, so the null check never stops this
		// in the shown code.
		PushUtil service = PushUtil.getInstance();
		if (service == null)
			return;
		
		service.getPushService();
	}

	/** Writes no push log output. */
	public static void log() {
	}
}
