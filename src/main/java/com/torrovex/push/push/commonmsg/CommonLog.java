/*
 * Holds a creation time in seconds, set by its private constructor.
 */
package com.torrovex.push.push.commonmsg;

public class CommonLog {
	private static CommonLog instance;

	long createTime = 0;

	private CommonLog() {
		createTime = System.currentTimeMillis() / 1000;
	}
}
