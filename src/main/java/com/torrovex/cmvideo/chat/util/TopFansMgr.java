/*
 * Queues animation triggers from any thread and delivers them one by one on the main thread to the
 * listener. Each enqueue posts one task, and each task polls at most one item, so tasks and items
 * pair up in order. After clearPending, tasks already posted find the queue empty and return. An
 * item polled while no listener is set is dropped.
 */
package com.torrovex.cmvideo.chat.util;

import com.cm.common.run.MainThreadHandler;

import java.util.concurrent.LinkedBlockingQueue;

public class TopFansMgr {

    public OnTriggerAnimListener animListener;
    private LinkedBlockingQueue<Object> pendingQueue = new LinkedBlockingQueue<Object>();
    private Object lock = new Object();

    public TopFansMgr() {
    }

    public final void enqueue(Object anim) {
        synchronized (lock) {
            // The queue is unbounded, so offer always succeeds.
            pendingQueue.offer(anim);
        }
        postNextAnim();
    }

    public final void postNextAnim() {
        MainThreadHandler.post(new Runnable() {
            @Override
            public final void run() {
                Object anim = null;
                synchronized (lock) {
                    anim = pendingQueue.poll();
                    if (anim == null) {
                        return;
                    }
                }
                if (anim != null) {
                    if (animListener != null) {
                        animListener.onTrigger(anim);
                    }
                }
            }
        });
    }

    public final void clearPending() {
        synchronized (lock) {
            if (pendingQueue != null) {
                pendingQueue.clear();
            }
        }
    }

    public interface OnTriggerAnimListener {
        void onTrigger(Object anim);
    }
}
