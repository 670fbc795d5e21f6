/*
 * Parses a decimal long and falls back to 100 on null or bad input, e.g. "abc".
 */
package com.torrovex.push.push;

public class CommonFunc {
	
	public static long parseLongOrDefault(String string) {
		long value = 100;
		try {
			if (string != null) {
				value = Long.valueOf(string);
			}
		} catch (Exception e) {
			
		}
		return value;
	}
}
