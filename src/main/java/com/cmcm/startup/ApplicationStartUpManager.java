/*
 * Runs the startup tasks chosen for the current process and times the run. TaskCollection picks
 * the tasks, and each task's mode decides whether it runs inline or is queued on the background
 * pool.
 */
package com.cmcm.startup;

import android.os.SystemClock;

import com.cmcm.startup.task.BaseTask;
import com.cmcm.util.BackgroundThreadPoolUtil;

import java.util.List;

public class ApplicationStartUpManager {
    public static final String TAG = "ApplicationStartUpManager";

    /**
     * Wraps a task for the background pool so that any Throwable it throws is caught inside the
     * runnable.
     */
    static final class TaskRunnable implements Runnable {
        private BaseTask task;
        private String processName;

        public TaskRunnable(BaseTask task, String processName) {
            this.task = task;
            this.processName = processName;
        }

        @Override
        public final void run() {
            try {
                task.execute(processName);
            } catch (Throwable e) {
                // Defense against any possible exception;
                new StringBuilder("background run exception: ").append(e);
            }
        }
    }

    public ApplicationStartUpManager() {
        new StringBuilder("ApplicationStartUpManager init, instance: ").append(this.toString());
    }

    public static void runTasks(String processName) {
        long start = SystemClock.uptimeMillis();
        TaskCollection taskCollection = new TaskCollection();
        List<BaseTask> toRun = taskCollection.tasks;
        if (toRun == null) {
            return;
        }
        for (BaseTask task : toRun) {
            // mode 2 runs on the calling thread, anything else goes to the background pool
            if (task.mode == 2) {
                task.execute(processName);
            } else {
                // The task is only queued here, so it may still be running after runTasks returns.
                BackgroundThreadPoolUtil.execute3(new TaskRunnable(task, processName));
            }
        }
        // The measured cost covers the inline tasks and the queuing of background ones, not the
        // time the background tasks take to finish.
        long end = SystemClock.uptimeMillis();
        new StringBuilder("[").append(processName).append("] process run done, cost ").append(end - start).append("ms, total task count: ").append(toRun.size());
    }
}
