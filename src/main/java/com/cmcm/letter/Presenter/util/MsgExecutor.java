/*
 * Runs submitted tasks strictly one after another. execute queues a wrapper around each task, and
 * when a wrapper finishes, even by throwing, it hands the next queued task to a shared
 * single-thread executor.
 */
package com.cmcm.letter.Presenter.util;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class MsgExecutor implements Executor {

    public static final Executor serialExecutor = Executors.newSingleThreadExecutor();

    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    Runnable active;

    private MsgExecutor() {
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    // The finally block starts the next task even when r throws, so one failing
                    // task cannot stall the queue.
                    scheduleNext();
                }
            }
        });
        // Starts the chain only when nothing is active; otherwise the running wrapper's finally
        // block picks up the new task.
        if(active == null) {
            scheduleNext();
        }
    }

    protected final synchronized void scheduleNext() {
        // active becomes null once the queue is empty, so the next execute restarts the chain.
        if((active = tasks.poll()) != null) {
            serialExecutor.execute(active);
        }
    }
}
