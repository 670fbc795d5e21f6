/*
 * Keeps a set of listeners of one type behind a read-write lock, so adding and removing take the
 * write lock while checks and notification share the read lock. Subclasses define how a single
 * listener gets a notice, and notifyListeners applies that to each registered listener.
 */
package com.ralviria.recordlib.service.model.base;

import java.util.HashSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class ListenerManager<T> {

    private ReentrantReadWriteLock  mLock;
    /**
     * HashSet keeps a listener once however often it is added, and gives no fixed order of
     * notification.
     */
    private HashSet<T>              mListeners;

    public ListenerManager() {

        mLock = new ReentrantReadWriteLock();
        mListeners = new HashSet<T>();
    }

    public void addListener(T listener) {

        if (null == listener) {

            return ;
        }

        mLock.writeLock().lock();
        mListeners.add(listener);
        mLock.writeLock().unlock();
    }

    public void removeListener(T listener) {

        if (null == listener) {

            return ;
        }

        mLock.writeLock().lock();
        mListeners.remove(listener);
        mLock.writeLock().unlock();
    }

    public void removeAllListeners() {

        mLock.writeLock().lock();
        mListeners.clear();
        mLock.writeLock().unlock();
    }

    public boolean isEmpty() {

        mLock.readLock().lock();
        boolean isEmpty = mListeners.isEmpty();
        mLock.readLock().unlock();
        return isEmpty;
    }

    protected abstract void notifyListener(T listener, Object notice);

    /**
     * Listeners run while the read lock is held. A listener called here must not call addListener,
     * removeListener or removeAllListeners on the same thread, because ReentrantReadWriteLock
     * cannot upgrade a held read lock to the write lock, so that call would block.
     */
    public void notifyListeners(Object notice) {

        mLock.readLock().lock();
        try {
            for (T t : mListeners) {

                notifyListener(t, notice);
            }
        } finally {

            mLock.readLock().unlock();
        }
    }
}
