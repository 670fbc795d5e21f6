package com.cmcm.orion.utils;

public class ThreadHelper {

    /** Runs the task now when called on the main thread, else queues it there. */
    public static void runOnUiThread(Runnable task) {
        ThreadUtils.runOnMainThread(task);
    }
}
