/*
 * Downloads a URL into a DiskCache entry on a shared cached thread pool, letting only one thread
 * at a time work on the same entry. Threads for the same URL share one EntryLock from a static map
 * keyed by the URL's hash. While they wait, they report the running download's progress from the
 * part file's size. The thread holding the lock downloads into a part file and renames it to the
 * final file. It then writes a header file, updates the cache index and calls the listener. run
 * clears the instance's fields when it ends, so each instance serves a single run.
 */
package com.lib.net;

import com.lib.utils.DiskCache;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class Downloader implements Runnable {
    /**
     * Maps a cache id to the lock shared by every Downloader handling that id; putIfAbsent in
     * acquireLock makes concurrent runs for one URL end up with the same lock object.
     */
    private static final ConcurrentHashMap<Long, EntryLock> locks = new ConcurrentHashMap<>();
    public static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Held from acquireLock until releaseLock; it also carries the part file and the expected
     * total so waiting threads can report progress.
     */
    protected EntryLock lock;
    protected String url;
    protected boolean refresh;
    protected DiskCache cache;
    protected Map<String, String> headers;
    protected Listener listener;

    private Downloader(String url, Map<String, String> headers, DiskCache cache, Listener listener) {
        this.url = url;
        // refresh starts true, so requests get the no-cache headers and a failure leaves the part
        // file in place.
        this.refresh = true;
        this.headers = headers;
        this.cache = cache;
        this.listener = listener;
    }

    public Future submit() {
        return executor.submit(this);
    }

    public interface Listener extends HttpClient.Callback {
        void onComplete(File file, boolean fromCache);
        void onError(Throwable ex);
    }

    @Override
    public void run() {
        if (!cache.isOpen()) cache.open();

        // The same id keys both the lock map and the cache's files, so one URL always maps to one
        // entry.
        long id = DiskCache.hash(url);
        lock = acquireLock(id);
        // null means waiting failed or was cancelled; acquireLock has already reported that
        // through onError.
        if (lock == null) return;

        File file = cache.fileFor(id), headerFile = cache.headerFor(id), tempFile = null;
        Throwable ex;

        try {
            if (HttpCache.readCacheFile(url, headerFile, null) != null) {
                synchronized (cache.lock) {
                    cache.offsets.touch(id);
                }
            }
            // Checked only after the lock is held, so a thread that waited on another's download
            // finds the finished file and skips the network.
            boolean fromCache = file.exists();
            // Only download when the file is not cached yet
            if (!fromCache) {
                // Publishing the part file on the lock lets waiting threads read its growing
                // length.
                lock.file = tempFile = cache.partFor(id);
                if (!refresh) {
                    headerFile.delete();
                    tempFile.delete();
                }
                HttpClient.checkCancelled(listener);
                Map<String, String> requestHeaders = this.headers;
                // The caller's map is copied, not modified; identity asks the server not to apply
                // a content encoding, and no-cache asks for a fresh response.
                if (refresh) {
                    if (this.headers != null) {
                        requestHeaders = new HashMap<>(this.headers);
                    } else {
                        requestHeaders = new HashMap<>(3);
                    }
                    requestHeaders.put("Accept-Encoding", "identity");
                    requestHeaders.put("Cache-Control", "no-cache");
                }
                HttpClient.download(tempFile, url, requestHeaders, new HttpClient.Callback() {
                    @Override
                    public final boolean isCancelled() {
                        return listener.isCancelled();
                    }

                    @Override
                    public final void onProgress(long received, long total) {
                        listener.onProgress(received, total);
                        // Recording the total here lets waiting threads report progress against
                        // it.
                        lock.length = total;
                    }
                });
                // The body reaches the final name only by this rename, so an interrupted download
                // leaves just the part file.
                if (tempFile.renameTo(file)) {
                    saveResponseHeaders(id, headerFile);
                } else {
                    throw new IOException("Could not rename part file");
                }
            }
            // Removed before the lock is released, so later requests install a fresh lock while
            // current waiters still hold the old one.
            locks.remove(id);
            HttpClient.checkCancelled(listener);
            listener.onComplete(file, fromCache);
        } catch (Throwable _ex) {
            ex = _ex;
            try {
                // With refresh, an existing complete file still gets its header file rewritten and
                // its index entry updated.
                if (refresh) {
                    if (file.exists()) saveResponseHeaders(id, headerFile);
                } else {
                    if (headerFile != null) headerFile.delete();
                    if (tempFile != null) tempFile.delete();
                }
                listener.onError(ex);
            } finally {
                // Runs even if onError throws; a second run of this instance would find these
                // fields null.
                releaseLock();
                listener = null;
                cache = null;
                headers = null;
                url = null;
            }
            return;
        }
        releaseLock();
        listener = null;
        cache = null;
        headers = null;
        url = null;
    }

    /**
     * Polls in 100 ms steps instead of blocking, so a waiter can check for cancellation and
     * forward the owner's progress. For example, a 40000-byte part file with lock.length 100000
     * gives onProgress(40000, 100000).
     */
    private EntryLock acquireLock(long id) {
        EntryLock lock = new EntryLock();
        EntryLock l = locks.putIfAbsent(id, lock);
        if (l != null) lock = l;
        try {
            while (!lock.tryLock(100, TimeUnit.MILLISECONDS)) {
                Listener listener = this.listener;
                HttpClient.checkCancelled(listener);
                if (lock.length > 0) {
                    File file = lock.file;
                    if (file != null) {
                        listener.onProgress(file.length(), lock.length);
                    }
                }
            }
        } catch (Exception e) {
            // Covers interruption of tryLock and failures from the cancellation check.
            this.listener.onError(e);
            return null;
        }
        return lock;
    }

    private void releaseLock() {
        EntryLock lock = this.lock;
        // The field is cleared before unlocking, so one run unlocks at most once.
        this.lock = null;
        if (lock != null) {
            lock.unlock();
        }
    }

    /**
     * Writes a header file with the URL and empty vary and header lists, then updates the index
     * whether or not the write succeeded.
     */
    private void saveResponseHeaders(long id, File file) {
        try {
            HttpCache.writeCacheFile(url, file, Collections.emptyList(), Collections.emptyMap());
        } catch (Exception e) {

        }
        cache.updateIndex(id);
    }

    public static Future download(String url, Map<String, String> headers, DiskCache cache, Listener listener) {
        return new Downloader(url, headers, cache, listener).submit();
    }

    static final class EntryLock extends ReentrantLock {
        /**
         * Stays 0 until the owner's first progress callback, and waiters report nothing while it
         * is 0.
         */
        long length;
        File file;
    }
}
