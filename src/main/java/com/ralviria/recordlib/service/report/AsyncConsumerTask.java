/*
 * Consumes products on one background thread, in the order they were added. addProduct queues a
 * product and starts a worker if none is running. The worker hands each product to the callback
 * and ends once the queue has stayed empty for waitTime ms. Both sides take the task's lock for
 * the stop decision, so a product that arrives just as the worker gives up is never stranded.
 */
package com.ralviria.recordlib.service.report;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Hands the products added to it, one by one, to its callback on a worker thread; the thread
 * ends after waiting waitTime ms with nothing to do and starts again on the next product.
 */
public class AsyncConsumerTask<T> {

    /**
     * Takes Object rather than T, so the callback casts the product itself.
     */
    public interface ConsumerCallback {
        void consumeProduct(Object product);
    }

    /**
     * A wait time left unset is 0, so poll returns at once and the worker ends as soon as the
     * queue is empty.
     */
    public static class Builder<T> {
        private long mWaitTime;
        private ConsumerCallback mCallback;

        public Builder<T> mWaitTime(long waitTime) {
            mWaitTime = waitTime;
            return this;
        }

        public Builder<T> mCallback(ConsumerCallback callback) {
            mCallback = callback;
            return this;
        }

        public AsyncConsumerTask<T> build() {
            return new AsyncConsumerTask<>(mWaitTime, mCallback);
        }
    }

    private final long mWaitTime;
    private final ConsumerCallback mCallback;
    private final LinkedBlockingQueue<T> mQueue = new LinkedBlockingQueue<>();
    private Thread mThread;

    private AsyncConsumerTask(long waitTime, ConsumerCallback callback) {
        mWaitTime = waitTime;
        mCallback = callback;
    }

    /**
     * The lock pairs with the exit check in consume. Either the worker still sees this product in
     * the queue, or it has already cleared mThread and a new thread starts here.
     */
    public synchronized void addProduct(T product) {
        mQueue.offer(product);
        if (mThread == null) {
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    consume();
                }
            }, "AsyncConsumerTask");
            mThread.start();
        }
    }

    private void consume() {
        while (true) {
            T product;
            try {
                // Interruption is treated like a timeout: the worker goes to the exit check.
                product = mQueue.poll(mWaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                product = null;
            }
            if (product == null) {
                synchronized (this) {
                    // The queue is checked again under the lock because a product may have been
                    // offered after the timed-out poll; in that case the loop continues instead of
                    // exiting.
                    if (mQueue.isEmpty()) {
                        mThread = null;
                        return;
                    }
                }
                continue;
            }
            // With no callback, products are taken off the queue and dropped.
            if (mCallback != null) {
                mCallback.consumeProduct(product);
            }
        }
    }
}
