/*
 * Builder sets the callback and the idle wait (30 s by default). add enqueues and, under the
 * object lock, starts a consumer thread when none runs; consumeLoop polls with that wait and hands
 * items to the callback. Because add queues before checking and the exiting thread re-checks the
 * queue under the same lock, an item is never stranded: either the exiting thread sees it and
 * keeps going, or add sees thread null and starts a new one.
 */
package com.cm.kinfoc.base;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A queue with one consumer thread: items added are handed to the callback one by one, in
 * order, on that thread. The thread ends when no item came for the wait time and starts again
 * with the next item.
 */
public class AsyncConsumerTask<T> {

    public interface ConsumerCallback<T> {
        void consume(T item);
    }

    public static class Builder<T> {
        public ConsumerCallback callback;
        private long waitTime = 30000;

        public Builder<T> setWaitTime(long waitTime) {
            this.waitTime = waitTime;
            return this;
        }

        public Builder<T> setTimeout(long timeout) {
            return setWaitTime(timeout);
        }

        public AsyncConsumerTask<T> build() {
            return new AsyncConsumerTask<T>(callback, waitTime);
        }
    }

    private final LinkedBlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private final ConsumerCallback callback;
    private final long waitTime;
    private Thread thread;

    AsyncConsumerTask(ConsumerCallback callback, long waitTime) {
        this.callback = callback;
        this.waitTime = waitTime;
    }

    /** 0: idle (no consumer thread, nothing queued); 1: consuming. */
    public synchronized int getStatus() {
        // Also returns 1 in the short span after an item is queued but before its thread starts.
        return thread == null && queue.isEmpty() ? 0 : 1;
    }

    public void add(T item) {
        queue.add(item);
        synchronized (this) {
            if (thread == null) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        consumeLoop();
                    }
                }, "AsyncConsumerTask");
                thread.start();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void consumeLoop() {
        while (true) {
            T item;
            try {
                // Waits up to waitTime ms; an interrupt is treated like a timeout.
                item = queue.poll(waitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                item = null;
            }
            if (item == null) {
                synchronized (this) {
                    // Re-checked under the lock because an item may have arrived after the poll
                    // timed out; clearing thread lets the next add start a new consumer.
                    if (queue.isEmpty()) {
                        thread = null;
                        return;
                    }
                }
                continue;
            }
            // With no callback the items are still taken from the queue and dropped.
            if (callback != null) {
                try {
                    callback.consume(item);
                } catch (RuntimeException e) {
                    // A RuntimeException from one item is printed and the loop moves on to the
                    // next item.
                    e.printStackTrace();
                }
            }
        }
    }
}
