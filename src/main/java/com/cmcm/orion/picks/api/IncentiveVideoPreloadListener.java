/*
 * Turns BrandVideoCardAd preload callbacks for one IncentiveVideoAd into IncentiveVideoEventTask
 * posts, so they reach listeners through ThreadUtils.post.
 */
package com.cmcm.orion.picks.api;

import com.cmcm.orion.utils.ThreadUtils;

/**
 * 激励视频预加载监听器
 */
public final class IncentiveVideoPreloadListener implements BrandVideoCardAd.BrandVideoCardAdPreloadListener {
    final IncentiveVideoAd ad;

    public IncentiveVideoPreloadListener(IncentiveVideoAd ad) {
        this.ad = ad;
    }

    @Override
    public void onError(int error) {
        // The error code travels as the task value under type 11.
        ThreadUtils.post(new IncentiveVideoEventTask(ad, 11, error));
    }

    @Override
    public void onPreloaded(int type) {
        // The preload type travels as the task value under type 12.
        ThreadUtils.post(new IncentiveVideoEventTask(ad, 12, type));
    }

}
