/*
 * Runs a subclass's doInBackground2 on a shared background executor and hands its result to
 * onPostExecute through one static Handler. execute2 moves a task from PENDING to RUNNING and
 * submits its FutureTask. That future wraps a Callable that runs the work at background priority
 * and posts the result as a message. The handler calls onPostExecute unless the task's cancelled
 * flag is set, then marks the task FINISHED. activeExecutor chooses which of the static executors
 * execute2 and executeRunnable use.
 */
package com.cm.common.common;

import android.annotation.TargetApi;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AsyncTask<Params, Progress, Result> {
    /**
     * Each executor built with this factory draws from one shared counter, so thread names are
     * numbered in a single sequence.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public final Thread newThread(Runnable thread) {
            return new Thread(thread, "AsyncTask #" + this.threadNumber.getAndIncrement());
        }
    };
    /**
     * Holds at most 10 waiting runnables; the pool adds threads beyond its 5 core threads only
     * once this queue is full.
     */
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue(10);
    /**
     * Extra threads die after 1 second idle. When all 128 threads are busy and the queue is full,
     * DiscardOldestPolicy drops the longest-waiting runnable to make room for the new one.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, poolWorkQueue, threadFactory, new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * From Honeycomb on, tasks run one at a time through SerialExecutor on top of the pool;
     * earlier releases get one dedicated thread, which keeps the same one-at-a-time order.
     */
    public static final Executor defaultExecutor = BaseUtils.isHoneycombOrLater() ? new SerialExecutor() : Executors.newSingleThreadExecutor(threadFactory);
    public static final Executor singleThreadExecutor = Executors.newSingleThreadExecutor(threadFactory);
    public static final Executor fixedThreadPool = Executors.newFixedThreadPool(2, threadFactory);
    public static final Executor parallelExecutor = Executors.newFixedThreadPool(2, threadFactory);
    /**
     * Built when the class initializes; the no-argument Handler constructor binds it to that
     * thread's Looper, so onPostExecute runs on that thread.
     */
    private static final InternalHandler internalHandler = new InternalHandler();
    private static volatile Executor activeExecutor = defaultExecutor;
    /**
     * Goes only PENDING to RUNNING (execute2) to FINISHED (handler), so one instance runs at most
     * once.
     */
    private volatile Status status = Status.PENDING;
    public final FutureTask<Result> future;
    /**
     * If this is true when the result arrives, the handler skips onPostExecute but still marks the
     * task FINISHED.
     */
    public final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set as soon as the worker starts, so the future's done() knows a result was already posted
     * and does not post a second one.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    /**
     * Priority 10 is the platform's background level; the result is posted to the handler and also
     * returned as the future's value.
     */
    private final WorkerCallable<Params, Result> worker = new WorkerCallable<Params, Result>() {
        @Override
        public final Result call() throws Exception {
            AsyncTask.this.taskInvoked.set(true);
            android.os.Process.setThreadPriority(10);
            return AsyncTask.this.postResult(AsyncTask.this.doInBackground2(this.params));
        }
    };

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    /**
     * The single static handler serves every task, so each message carries the task it belongs to
     * alongside the result.
     */
    static final class AsyncTaskResult<Data> {
        final AsyncTask task;
        final Data[] data;

        AsyncTaskResult(AsyncTask task, Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Tasks submitted here never overlap and start in submission order, though each one runs on
     * threadPoolExecutor.
     */
    @TargetApi(11)
    static final class SerialExecutor implements Executor {
        Runnable active;
        final ArrayDeque<Runnable> tasks = new ArrayDeque();

        SerialExecutor() {
        }

        @Override
        public final synchronized void execute(final Runnable r) {
            // The wrapper schedules the next runnable in finally, so a runnable that throws still
            // lets the queue move on.
            this.tasks.offer(new Runnable() {
                @Override
                public final void run() {
                    try {
                        r.run();
                    } finally {
                        SerialExecutor.this.scheduleNext();
                    }
                }
            });
            // A null active means the executor is idle; otherwise the running wrapper's
            // scheduleNext picks this one up later.
            if (this.active == null) {
                scheduleNext();
            }
        }

        protected final synchronized void scheduleNext() {
            // An empty queue leaves active null, which tells the next execute call to start work
            // itself.
            this.active = this.tasks.poll();
            if (this.active != null) {
                AsyncTask.threadPoolExecutor.execute(this.active);
            }
        }
    }

    static abstract class WorkerCallable<Params, Result> implements Callable<Result> {
        Params[] params;

        private WorkerCallable() {
        }
    }

    static final class InternalHandler extends Handler {
        InternalHandler() {
        }

        @Override
        public final void handleMessage(Message msg) {
            // Code 1 is the only code postResult sends; any other code is ignored.
            AsyncTaskResult<?> result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
                case 1:
                    if (!result.task.cancelled.get()) {
                        result.task.onPostExecute(result.data[0]);
                    }
                    result.task.status = Status.FINISHED;
                    return;
                default:
                    return;
            }
        }
    }

    protected abstract Result doInBackground2(Params... paramsArr);

    protected void onPostExecute(Result result) {
    }

    /**
     * Returns the result unchanged so the worker can hand the same value to its FutureTask.
     */
    private Result postResult(Result result) {
        Message message = internalHandler.obtainMessage(1, new AsyncTaskResult(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * A second call throws IllegalStateException, with a message that depends on whether the first
     * run has finished. Params are stored on the worker before the future is submitted, so the
     * worker sees them when it runs.
     */
    public final AsyncTask<Params, Progress, Result> execute2(Params... params) {
        Executor exec = activeExecutor;
        if (this.status != Status.PENDING) {
            switch (this.status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
                default:
                    break;
            }
        }
        this.status = Status.RUNNING;
        this.worker.params = params;
        exec.execute(this.future);
        return this;
    }

    /**
     * The runnable runs outside the task lifecycle: no status change and no handler callback.
     */
    public static void executeRunnable(Runnable runnable) {
        activeExecutor.execute(runnable);
    }

    public AsyncTask() {
        // done() posts only when the worker never started. A future cancelled before it ran throws
        // CancellationException from get(), and null is posted. A failure inside doInBackground2
        // is rethrown wrapped in a RuntimeException, and an interrupt is ignored.
        FutureTask<Result> cancellingTask = new FutureTask<Result>(this.worker) {
            @Override
            protected final void done() {
                try {
                    if (!AsyncTask.this.taskInvoked.get()) {
                        AsyncTask.this.postResult(get());
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e2) {
                    throw new RuntimeException("An error occured while executing doInBackground()", e2.getCause());
                } catch (CancellationException e3) {
                    if (!AsyncTask.this.taskInvoked.get()) {
                        AsyncTask.this.postResult((Result) null);
                    }
                }
            }
        };
        this.future = cancellingTask;
    }
}
