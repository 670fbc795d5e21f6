package com.cmcm.otherlibrary.advert.admob.listener

import com.google.android.gms.ads.reward.RewardedVideoAdListener

/**
 * Adds no members to the SDK listener it extends.
 */
interface ExtendsRewardedVideoAdListener : RewardedVideoAdListener {
}
