package com.ralviria.recordlib.service.core;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The queue of FLV tags the live sources hand to the stream sender, with its send statistics.
 */
public class KsyRecordSender {

    public interface RunReconnectCallback {
        void onReTry(int status, boolean isNetConnected);
    }

    private final LinkedBlockingQueue<KSYFlvData> mPool = new LinkedBlockingQueue<>();
    private final StatSender2 mStat = new StatSender2(this);

    /**
     * Queues a tag; flags tells the kind (6 video, 8 audio), isHeader a codec configuration tag.
     */
    public void addToQueue(KSYFlvData data, int flags, boolean isHeader) {
        mPool.offer(data);
        mStat.add(data);
    }

    public int getPoolPackNumber() {
        return mPool.size();
    }
}
