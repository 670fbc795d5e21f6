/*
 * Runs submitted tasks on one shared pool of five threads; extra tasks wait in the pool's
 * unbounded queue until a thread frees.
 */
package com.cm.common.run;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundThreadPool {
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    private BackgroundThreadPool() {}

    public static void execute(final Runnable runnable){
        executor.execute(runnable);
    }
}
