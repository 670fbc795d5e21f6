package com.cmcm.dynamic.presenter.util;

/**
 * Tells a repeated tap from a new one: a tap within the interval of the previous one is fast.
 */
public class ClickUtil {

    private static final long CLICK_INTERVAL = 500;
    private static long lastClickTime;

    /** True when this tap came within the interval of the last one; the tap is recorded either way. */
    public static boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < CLICK_INTERVAL;
        lastClickTime = now;
        return fast;
    }

    public static boolean isFastDoubleClick() {
        return isFastClick();
    }
}
