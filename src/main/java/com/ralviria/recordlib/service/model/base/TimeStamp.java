package com.ralviria.recordlib.service.model.base;

/**
 * The one clock the recorder stamps its frames and sections with, in nanoseconds.
 */
public class TimeStamp {

    public static long timeStamp() {
        return System.nanoTime();
    }
}
