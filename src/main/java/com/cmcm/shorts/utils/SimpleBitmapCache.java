/*
 * Keeps one process-wide cache instance, created on first getInstance call under instanceLock,
 * holding a read-write lock, a map from string keys to weakly referenced bitmaps and a key queue.
 * Weak references let the garbage collector reclaim a bitmap while its key stays mapped.
 */
package com.cmcm.shorts.utils;

import android.graphics.Bitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SimpleBitmapCache {
    private static final Object instanceLock = new Object();
    private static SimpleBitmapCache instance = null;

    public static SimpleBitmapCache getInstance() {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new SimpleBitmapCache();
            }
            return instance;
        }
    }

    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    Map<String,WeakReference<Bitmap>> cacheMap = new HashMap<String ,WeakReference<Bitmap>>();
    Queue<String> keyQueue = new LinkedList<String>();
}
