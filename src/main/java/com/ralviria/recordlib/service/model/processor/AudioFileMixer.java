/*
 * Plays several audio files at once by giving each file a reader that feeds an AudioCache
 * registered with one shared Mixer. Each reader/cache pair is stored under a "path|baseTime" key.
 * A caller pulls mixed output with get(), jumps every reader with seek(), and ends all pairs with
 * release(). The single-argument and timestamp-list forms of addFile, and addTimestampToFile, use
 * baseTime 0 in the key, so all of them share one entry per path. Every public method is
 * synchronized on this object, so seek blocks get until all readers report back.
 */
package com.ralviria.recordlib.service.model.processor;

import com.ralviria.recordlib.service.model.frame.PCMStandardFrame;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class AudioFileMixer {
    private HashMap<String, FileItem> mFiles;
    private AudioCache.Mixer mMixer;

    public AudioFileMixer() {
        mMixer = new AudioCache.Mixer();
        mFiles = new HashMap<>();
    }

    private static String itemKey(String path, long baseTime) {
        // Worked example: path "a.mp3" with baseTime 500 gives the key "a.mp3|500".
        return path + "|" + baseTime;
    }

    public static class FileItem {
        AudioCache cache;
        AudioFileReader reader;
    }

    public synchronized void addFile(String path, long baseTime) {
        FileItem item = new FileItem();
        item.reader = new AudioFileReader(path, baseTime);
        // This form reads the file with cycle(true) into a plain AudioCache. The timestamp-based
        // forms use cycle(false) and a repeat cache.
        item.reader.cycle(true);
        item.cache = mMixer.createInput();
        item.reader.addFrameListener(item.cache);
        // The cache starts before the reader, because writeCache drops any frame that arrives
        // while its cache is not working.
        item.cache.start();
        item.reader.start();
        // put returns the entry this key held before, which is then stopped and removed from the
        // mixer so its cache is not mixed twice.
        releaseItem(mFiles.put(itemKey(path, baseTime), item));
    }

    public synchronized void addFile(String path, List<Long> timestamps) {
        FileItem item = new FileItem();
        item.reader = new AudioFileReader(path);
        item.reader.cycle(false);
        item.cache = mMixer.createRepeatCacheInput(timestamps);
        item.reader.addFrameListener(item.cache);
        item.cache.start();
        item.reader.start();
        releaseItem(mFiles.put(itemKey(path, 0), item));
    }


    // 初始缓存没有时间戳 后续加入
    public synchronized void addFile(String path) {
        if (!mFiles.containsKey(itemKey(path, 0))) {
            createFileItem(path);
        }
    }

    private FileItem createFileItem(String path) {
        FileItem item = new FileItem();
        item.reader = new AudioFileReader(path);
        item.reader.cycle(false);
        item.cache = mMixer.createRepeatCacheInput();
        item.reader.addFrameListener(item.cache);
        item.cache.start();
        item.reader.start();

        // Unlike addFile, an existing entry is not released here; both callers call this only
        // after finding no entry under the key.
        mFiles.put(itemKey(path, 0), item);
        return item;
    }

    public synchronized void addTimestampToFile(String path, long ts) {
        FileItem item = mFiles.get(itemKey(path, 0));
        if (item == null) {
            item = createFileItem(path);
        }
        // If the path has no entry yet, one is created first, so the timestamp always has a cache
        // to reach.
        mMixer.addTimestamp(item.cache, ts);
    }

    public synchronized void removeFile(String path, long baseTime) {
        FileItem item = mFiles.remove(itemKey(path, baseTime));
        releaseItem(item);
    }

    private void releaseItem(FileItem item) {
        if (item != null) {
            if (item.cache != null) {
                // Stopping the cache before the reader wakes a reader blocked in writeCache, so
                // the reader is not left waiting on a full queue.
                item.cache.stop();
                mMixer.removeInput(item.cache);
            }
            if (item.reader != null) {
                item.reader.stop();
            }
        }
    }

    public synchronized void release() {
        for (FileItem item : mFiles.values()) {
            releaseItem(item);
        }
        mFiles.clear();
    }

    public synchronized void get(long fromTs, PCMStandardFrame frame) {
        mMixer.get(fromTs, frame);
    }

    public synchronized void seek(long fromTs) {
        // Only entries with both a reader and a cache are counted, so the latch size matches the
        // number of seek callbacks expected.
        if (mFiles.size() > 0) {
            int count = 0;
            for (FileItem item : mFiles.values()) {
                if (item != null && item.reader != null && item.cache != null) {
                    ++count;
                }
            }
            final CountDownLatch latch = new CountDownLatch(count);
            for (FileItem item : mFiles.values()) {
                if (item != null && item.reader != null && item.cache != null) {
                    // Never seeks before the reader's base time. For example, fromTs 1000 with a
                    // base of 5000 seeks to 5000.
                    long ts = Math.max(fromTs, item.reader.baseTimestampNanos());
                    // Clearing first drops the frames from the old position and lets a reader
                    // blocked on a full cache continue.
                    item.cache.clear();
                    item.reader.seek(ts, new Runnable() {
                        @Override
                        public void run() {
                            latch.countDown();
                        }
                    });
                }
            }

            try {
                // Waits for every reader's callback while holding this object's lock; an interrupt
                // is printed and the method returns early.
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void setItemVolume(FileItem item, float volume) {
        if (item != null && item.cache != null) {
            if (mMixer != null) {
                // The value is clamped to [0, 1] inside Mixer.setInputVolume.
                mMixer.setInputVolume(item.cache, volume);
            }
        }
    }

    public synchronized void setFileVolume(String path, long baseTime, float volume) {
        setItemVolume(mFiles.get(itemKey(path, baseTime)), volume);
    }

    public synchronized void setVolume(float volume) {
        for (FileItem item : mFiles.values()) {
            setItemVolume(item, volume);
        }
    }
}
