/*
 * Maps an integer ad type code to a fresh ad wrapper, which the caller must still init before any
 * other call.
 */
package com.cmcm.otherlibrary.advert.admob

/**
 * 广告工厂
 * 根据不同广告的类型声称不同的广告
 */
class AdMobFactory {
    companion object {

        private val TYPE_BANNER = 1
        private val TYPE_INTERSTITIAL = 2
        private val TYPE_NATIVE = 3
        private val TYPE_REWARDED = 4

        fun getDefaultType() = TYPE_INTERSTITIAL

        /**
         * Each call builds a new instance, and a code outside 1 to 4, such as 0, yields null.
         */
        fun create(type: Int): BaseAdMob? {
            return when (type) {
                TYPE_BANNER -> BannerAdMob()
                TYPE_INTERSTITIAL -> InterstitialAdMob()
                TYPE_NATIVE -> NativeAdMob()
                TYPE_REWARDED -> RewardedAdMob()
                else -> null
            }
        }
    }
}
