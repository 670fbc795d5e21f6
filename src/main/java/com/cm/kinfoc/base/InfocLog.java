package com.cm.kinfoc.base;

/** Marks a step of the report client in debug builds; silent otherwise. */
public class InfocLog {

    private InfocLog() {
    }

    public static void log() {
    }
}
