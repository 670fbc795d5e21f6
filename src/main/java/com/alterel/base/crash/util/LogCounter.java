/*
 * Holds one package-visible static timestamp, starting at zero.
 */
package com.alterel.base.crash.util;

public class LogCounter {

	static long timestamp = 0L;

}
