package com.ralviria.recordlib.service.util;

/**
 * Debounces taps through one shared static timestamp: a call inside the window (600 ms by default)
 * returns true and leaves the stamp unchanged.
 */
public class ClickBlocker {
	private static long sLastClickStamp = 0;
	private static final long BLOCK_CONSTANT = 600;

	public static boolean shouldBlock(long blockInMilliSeconds) {
		long now = System.currentTimeMillis();
		boolean block = 0 < now - sLastClickStamp
				&& now - sLastClickStamp < blockInMilliSeconds;
		if (!block) {
			sLastClickStamp = now;
		}
		return block;
	}

	public static boolean shouldBlock() {
		return shouldBlock(BLOCK_CONSTANT);
	}
}
