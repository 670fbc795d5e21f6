package com.cmcm.otherlibrary.advert.admob.listener

import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAdListener

/**
 * The SDK listener with empty bodies, so an implementer overrides only the events it needs.
 */
interface ExtendsRewardedVideoAdListener : RewardedVideoAdListener {
    override fun onRewarded(reward: RewardItem?) {}

    override fun onRewardedVideoAdLeftApplication() {}

    override fun onRewardedVideoAdClosed() {}

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {}

    override fun onRewardedVideoAdLoaded() {}

    override fun onRewardedVideoAdOpened() {}

    override fun onRewardedVideoStarted() {}

    override fun onRewardedVideoCompleted() {}
}
