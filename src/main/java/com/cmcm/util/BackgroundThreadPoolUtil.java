/*
 * Provides shared thread pools for background jobs. cachedExecutor, used by execute3, keeps no
 * core threads and lets idle workers end after 60 seconds. fixedExecutor keeps a fixed number of
 * threads, sized from the CPU count. Both use unbounded LinkedBlockingQueues, so no task is
 * refused for lack of queue space.
 */
package com.cmcm.util;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundThreadPoolUtil {
    private static ExecutorService cachedExecutor = new TrackingThreadPoolExecutor(0, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private static ExecutorService fixedExecutor;

    static {
        // Clamps the thread count to the range 2 to 4: one core gives 2, three cores give 3 and
        // eight cores give 4.
        int processors = Runtime.getRuntime().availableProcessors();
        if (processors < 2) {
            processors = 2;
        }

        processors = Math.min(processors, 4);

        fixedExecutor = new TrackingThreadPoolExecutor(processors, processors,
                0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private BackgroundThreadPoolUtil() {

    }

    public static void execute3(Runnable job) {
        cachedExecutor.execute(job);
    }

    public static class RunnableInfo {
        public String name = "";
    }

    public interface OnThreadPoolLogListener {
    }

    /**
     * Each override only delegates to ThreadPoolExecutor, so the executor behaves as a plain pool
     * with the sizes and queue it was given.
     */
    static final class TrackingThreadPoolExecutor extends ThreadPoolExecutor {
        private final boolean tracing = false;
        private final Map<Runnable, RunnableInfo> runnableInfos = new ConcurrentHashMap<Runnable, RunnableInfo>();

        public TrackingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
            super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
        }

        @Override
        final protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
        }

        @Override
        protected final void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
        }

        @Override
        public final void execute(Runnable r) {
            super.execute(r);
        }
    }
}
