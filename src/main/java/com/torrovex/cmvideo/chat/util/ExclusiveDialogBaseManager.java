/*
 * Lets several dialog managers share one ExclusiveDialogLock so that only one of them holds it at
 * a time. tryLock flips the lock from free to held atomically and records the caller as owner.
 * unlock, which release() calls with the manager itself, frees the lock only when the caller is
 * that same object.
 */
package com.torrovex.cmvideo.chat.util;

import com.ralviria.recordlib.service.util.KewlLiveLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 互斥对话框管理器的基类。
 */
public abstract class ExclusiveDialogBaseManager {
    protected ExclusiveDialogLock lock;

    public ExclusiveDialogBaseManager(ExclusiveDialogLock lock) {
        this.lock = lock;
    }

    /**
     * 释放当前占有的锁
     */
    public void release() {
        if (lock != null) {
            lock.unlock(this);
        }
    }

    /**
     * 互斥锁，同一时刻只允许一个对象持有。
     */
    public static class ExclusiveDialogLock {
        /**
         * The compare-and-set on this flag decides the winner when two callers try at once; owner
         * is written only after winning.
         */
        private AtomicBoolean locked = new AtomicBoolean(false);
        /**
         * 持有锁的对象
         */
        public Object owner = null;

        /**
         * 尝试为目标对象加锁
         *
         * @return 加锁成功返回true
         */
        public final boolean tryLock(Object target) {
            // target must be non-null, since its toString is logged before anything else.
            KewlLiveLogger.log(toString() + " tryLock my " + ((owner == null) ? "null" : owner.toString()) + " target " + target.toString());
            if (locked.compareAndSet(false, true)) {
                // 锁空闲时，由目标对象持有
                owner = target;
                KewlLiveLogger.log(toString() + " tryLock" + "true " + target.toString());
                return true;
            } else {
                return false;
            }
        }

        /**
         * 为目标对象解锁
         *
         * @return unlock 成功返回true
         */
        public final boolean unlock(Object target) {
            KewlLiveLogger.log(toString() + " unlock my " + ((owner == null) ? "null" : owner.toString()) + " target " + target.toString());
            // Reference comparison, so an equal but different object cannot unlock. A failed call
            // leaves owner and the flag untouched.
            if (owner == target) {
                // 如果加锁对象和要解锁的对象是一个，则允许解锁
                KewlLiveLogger.log(toString() + " unLock" + "true " + target.toString());
                owner = null;
                return locked.compareAndSet(true, false);
            } else {
                return false;
            }
        }
    }
}
