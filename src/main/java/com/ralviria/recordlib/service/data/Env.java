/*
 * Static holders for the screen height and width, both starting at zero.
 */
package com.ralviria.recordlib.service.data;

public class Env {
    @SuppressWarnings("unused")
    public static long mScreenHight = 0;
    @SuppressWarnings({"unused", "FieldCanBeLocal"})
    public static long mScreenWidth = 0;
}
