/*
 * Wraps the rewarded video ad instance that MobileAds provides for a context. After checking that
 * init has run, it forwards load and show to that instance, along with the pause, resume and
 * destroy calls.
 */
package com.cmcm.otherlibrary.advert.admob

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardedVideoAd

/**
 * 激励视频广告，可以获取奖励
 */
class RewardedAdMob : BaseAdMob() {

    private lateinit var mRewardedVideoAd: RewardedVideoAd

    override fun init(context: Context?, adId: String): BaseAdMob? {
        checkContext(context)
        checkAdId(adId)

        this.context = context
        this.adId = adId
        // Unlike the interstitial, the ad unit id is not set on the ad here but passed on every
        // load.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context)
        this.baseAdMob = this
        return baseAdMob
    }

    override fun load(): BaseAdMob? {
        checkInitialized()

        this.mRewardedVideoAd.loadAd(adId, AdRequest.Builder().build())
        return baseAdMob
    }

    /**
     * Callers can check this before show to avoid showing an ad that has not arrived.
     */
    override fun isLoaded(): Boolean {
        checkInitialized()

        return mRewardedVideoAd.isLoaded
    }

    override fun show(): BaseAdMob? {
        checkInitialized()
        mRewardedVideoAd.show()
        return baseAdMob
    }

    override fun resume(): BaseAdMob? {
        checkInitialized()
        mRewardedVideoAd.resume()
        return baseAdMob
    }

    override fun pause(): BaseAdMob? {
        checkInitialized()
        mRewardedVideoAd.pause()
        return baseAdMob
    }

    override fun destroy(): BaseAdMob? {
        checkInitialized()
        mRewardedVideoAd.destroy()
        return baseAdMob
    }
}
