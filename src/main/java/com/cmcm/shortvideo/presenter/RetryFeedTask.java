/*
 * Schedules another feed lookup for one vid: when run, it creates a GetFeedRunnable, stores it in
 * the shared mRunnableMap under that vid and posts it to the main thread three seconds later.
 */
package com.cmcm.shortvideo.presenter;

import com.cm.common.run.MainThreadHandler;

final class RetryFeedTask implements Runnable {
    final int delaySeconds;
    final String feedVid;
    final ShortVidInfo info;

    RetryFeedTask(ShortVidInfo info, String vid) {
        this.info = info;
        feedVid = vid;
        this.delaySeconds = 3;
    }

    @Override
    public final void run() {
        ShortVidInfo.GetFeedRunnable getFeedRunnable = info.new GetFeedRunnable(feedVid);
        ShortVidInfo.mRunnableMap.put(feedVid, getFeedRunnable);
        MainThreadHandler.postDelayed(getFeedRunnable, delaySeconds * 1000);
    }
}
