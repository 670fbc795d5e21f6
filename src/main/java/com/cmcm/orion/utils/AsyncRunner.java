package com.cmcm.orion.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background work of the ad SDK: one worker thread for ordered work, a pool for the rest.
 */
public class AsyncRunner {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void runOnWorker(Runnable task) {
        WORKER.execute(task);
    }

    public static void runAsync(Runnable task) {
        POOL.execute(task);
    }
}
