/*
 * Carries one incentive-video event, an integer type code plus a value, and when run dispatches it
 * to the matching listener on its IncentiveVideoAd.
 */
package com.cmcm.orion.picks.api;

/**
 * 激励视频 事件Task
 */
final class IncentiveVideoEventTask implements Runnable {
    final IncentiveVideoAd ad;
    final int eventType;
    final int value;

    IncentiveVideoEventTask(IncentiveVideoAd ad, int eventType, int value) {
        this.ad = ad;
        this.eventType = eventType;
        this.value = value;
    }

    @Override
    public final void run() {
        // Type 2 means loaded and 1 means load failed with its error code, both going to
        // brandListener; 11 and 12 are posted by IncentiveVideoPreloadListener; any other type
        // does nothing, and every case skips a null listener.
        switch (this.eventType) {
            case 2:
                if (ad.brandListener != null) {
                    ad.brandListener.onAdLoaded();
                }
                break;
            case 1:
                if (ad.brandListener != null) {
                    ad.brandListener.onAdLoadFailed(this.value);
                }
                break;
            case 11:
                if (ad.preLoadListener != null) {
                    IncentiveVideoAd.IncentiveVideoPreLoadAdListener preloadListener = ad.preLoadListener;
                }
                break;
            case 12:
                if (ad.preLoadListener != null) {
                    ad.preLoadListener.onPreLoadFailed(value);
                }
                break;
        }
    }
}
