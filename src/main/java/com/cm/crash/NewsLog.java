package com.cm.crash;

/** Marks the steps of the crash uploads in debug builds; silent otherwise. */
public class NewsLog {

    private NewsLog() {
    }

    public static void log() {
    }

    public static void trace() {
    }

    public static void flush() {
    }
}
