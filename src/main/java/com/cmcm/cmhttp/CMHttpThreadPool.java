/*
 * Runs submitted requests on a small set of worker threads that share one FIFO task list guarded
 * by that list's monitor. submit queues a task, wakes a waiting worker and starts a new thread
 * only when pending tasks outnumber live threads: resident threads up to coreSize, then temporary
 * ones up to maxSize. Each worker loops on takeTask, which waits up to one second, and runs the
 * task's executor outside the lock. Temporary workers exit after ten seconds without work, and
 * every worker exits once running is false; threadCount is raised before a thread starts and
 * lowered as it ends.
 */
package com.cmcm.cmhttp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * a simple thread pool
 */
public class CMHttpThreadPool {
    /**
     * defined the thread pool's task executor
     */
    public interface CMHttpThreadTaskExecutor {
        void execute(CMHttpThreadTask task);
    }

    /**
     * task to execute
     */
    public static class CMHttpThreadTask {
        public CMHttpRequest request;
        public CMHttpResponse response;
        public CMHttpClient.CMHttpEventListener listener;
        public CMHttpThreadTaskExecutor executor;

        public CMHttpThreadTask() {

        }

        /**
         * Sets only request and executor; response is null and listener is left unset.
         */
        public CMHttpThreadTask(CMHttpRequest request,
                                CMHttpThreadTaskExecutor executor) {
            this.request = request;
            this.response = null;
            this.executor = executor;
        }
    }

    private int coreSize = 1; // resident thread numbers
    private int maxSize = 4; // max thread numbers
    /**
     * Raised inside submit's lock before the thread starts, so back-to-back submits see each new
     * thread at once and cannot start more than the rule allows.
     */
    final AtomicInteger threadCount = new AtomicInteger(0); // current run thread numbers
    final AtomicBoolean running = new AtomicBoolean(true);
    private final List<Thread> threads = new ArrayList<Thread>();
    private final List<CMHttpThreadTask> tasks = new ArrayList<CMHttpThreadTask>();

    public CMHttpThreadPool() {

    }

    /**
     * Example: new CMHttpThreadPool(0) gives coreSize 1 and new CMHttpThreadPool(9) gives 4;
     * maxSize ends at 4 either way because coreSize never exceeds it.
     */
    public CMHttpThreadPool(int coreSize) {
        if (coreSize <= 0) {
            this.coreSize = 1;
        } else if (coreSize > 4) {
            this.coreSize = 4;
        } else {
            this.coreSize = coreSize;
        }

        if (this.maxSize < this.coreSize) {
            this.maxSize = this.coreSize;
        } else {
            this.maxSize = 4;
        }
    }

    /**
     * Queue the request and start a worker thread when more are needed.
     */
    public final boolean submit(final CMHttpRequest request,
                                final CMHttpThreadTaskExecutor executor) {
        // A request without a URL is not queued and false is returned.
        if (request.isInvalid()) {
            return false;
        }

        CMHttpThreadTask task = new CMHttpThreadTask(request, executor);

        synchronized (tasks) {
            tasks.add(task);
            // notify wakes one worker blocked in takeTask's wait; if none is waiting, a worker
            // takes the task on its next call.
            tasks.notify();

            boolean canEx = false;
            if (coreSize <= 0) {
                canEx = true;
            }

            int v = threadCount.get();
            // A thread starts only if pending tasks exceed live threads. With defaults (core 1,
            // max 4): the first submit sees 1 task and 0 threads and starts a resident thread;
            // later, 2 pending tasks with 1 thread start a temporary one.
            boolean doAction = (tasks.size() <= v) ? false : true;

            if (doAction) {
                if (v <= 0 || v < coreSize) {
                } else if (v < maxSize) {
                    canEx = true;
                } else {
                    doAction = false;
                }
            }

            if (!doAction) {
            } else {
                threadCount.incrementAndGet();

                // start one (new) thread to do it.
                final boolean isTemporary = canEx;
                Runnable action = new Runnable() {
                    private long beginTime = 0;
                    private final int timeout = 10000;

                    public final void run() {
                        while (true) {
                            // The deadline is set on the first pass and moved ten seconds ahead
                            // after each task, so a temporary worker exits ten seconds after its
                            // last task.
                            if (isTemporary/*is allowed temporary*/) {
                                long current = System.currentTimeMillis();
                                if (0 == beginTime) {
                                    beginTime = current + timeout;
                                } else {
                                    if (current >= beginTime) {
                                        break; /* exit! */
                                    }
                                }
                            }

                            CMHttpThreadTask todo = takeTask();

                            if (null != todo) {
                                if (null != todo.request && null != todo.executor) {
                                    // takeTask has already released the lock, so submit and other
                                    // workers are not blocked while a request runs.
                                    todo.executor.execute(todo);
                                }

                                beginTime = System.currentTimeMillis() + timeout;/*refresh beginTime*/
                            }

                            // Checked after every pass, so once running is false a worker stops
                            // after its current task or within about a second of waiting.
                            if (!running.get()) {
                                break;
                            }
                        }

                        // Lowered on exit so a later submit counts this thread as gone and can
                        // start a replacement.
                        threadCount.decrementAndGet();
                    }
                };
                Thread t = new Thread(action);
                t.setName(isTemporary ? "CMHTTP_THREAD_TEMP" : "CMHTTP_THREAD_RESIDENT");
                t.start();
            }
        }

        return true;
    }

    /**
     * Returns the oldest task, or null when the list is still empty after waiting up to 1000 ms;
     * wait releases the lock so submit can add meanwhile, and an interrupt only ends the wait
     * early.
     */
    final CMHttpThreadTask takeTask() {
        synchronized (tasks) {
            if (tasks.isEmpty()) {
                try {
                    tasks.wait(1000/*ms*/);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    e.printStackTrace();
                }

                // Checked again after waking: a timeout, an interrupt or another worker taking the
                // task leaves the list empty.
                if (tasks.isEmpty()) {
                    return null;
                }
            }

            CMHttpThreadTask task = null;
            try {
                task = tasks.remove(0);
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return task;
        }
    }
}
