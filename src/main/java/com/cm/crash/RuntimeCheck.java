/*
 * Classifies the current process by its name and remembers the thread that did so, so that other
 * code can require the main process or that thread. detectProcess has to run first, on the thread
 * that later checks treat as the UI thread: until then every flag is false, assertMainProcess
 * throws and isUiThread returns false.
 */
package com.cm.crash;

public class RuntimeCheck {
	public static String ipcSuffix = ":ipc";
	public static String crashFeedbackSuffix = ":crash.feedback";
	public static String qalServiceProcessName = "com.cmcm.shorts:QALSERVICE";
	public static String singleWebViewProcessName = "com.cmcm.shorts:SingleWebView";
    public static String pushSuffix = ".push";
	
	private static boolean mainProcess = false;
	private static boolean feedbackProcess = false;
	private static boolean ipcProcess = false;
    private static boolean pushProcess = false;
	private static Thread uiThread = null;

	private static boolean qalServiceProcess = false;
	private static boolean singleWebViewProcess = false;
	
	/**
	 * Substring tests run in order and the first match wins, so a name containing :crash.feedback
	 * is never tested for the others. A name matching none, such as a bare package name, is the
	 * main process. Flags are never cleared.
	 */
	public static void detectProcess(String currentProcess) {
		uiThread = Thread.currentThread();
		if (currentProcess.contains(crashFeedbackSuffix)) {
			feedbackProcess = true;
		} else if (currentProcess.contains(ipcSuffix)) {
			ipcProcess = true;
		} else if (currentProcess.contains(pushSuffix)) {
			pushProcess = true;
		} else if (currentProcess.contains(qalServiceProcessName)) {
			qalServiceProcess = true;
		} else if (currentProcess.contains(singleWebViewProcessName)) {
			singleWebViewProcess = true;
		} else {
			mainProcess = true;
		}
	}
	
	public static void assertMainProcess() {
		if (!mainProcess) {
			throw new RuntimeException("Must run in UI Process");
		}
	}
	
	public static void assertUiThread() {
		if (Thread.currentThread() != uiThread) {
			throw new RuntimeException("Must run in UI Thread");
		}
	}
	
	public static boolean isFeedbackProcess() {
		return feedbackProcess;
	}
	
	public static boolean isMainProcess() {
		return mainProcess;
	}
	
	public static boolean isUiThread() {
		return Thread.currentThread() == uiThread;
	}
}
