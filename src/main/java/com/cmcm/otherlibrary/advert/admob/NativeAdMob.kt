/*
 * Loads native app-install and content ads through an AdLoader that is built lazily on the first
 * load, using the listeners set beforehand. init only stores the context and id. Once built, the
 * loader is reused, so listeners changed after the first load are not picked up.
 */
package com.cmcm.otherlibrary.advert.admob

import android.content.Context
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsAdListener
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsOnAppInstallAdLoadedListener
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsOnContentAdLoadedListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions

/**
 * 原生广告
 */
class NativeAdMob : BaseAdMob() {

    private var adLoader: AdLoader? = null
    /**
     * Public so callers can assign them before the first load, when they are passed into the
     * loader builder.
     */
    var appInstallListener: ExtendsOnAppInstallAdLoadedListener? = null
    var contentListener: ExtendsOnContentAdLoadedListener? = null
    private var adListener: ExtendsAdListener? = null

    override fun init(context: Context?, adId: String): BaseAdMob? {
        checkContext(context)
        checkAdId(adId)

        this.adId = adId
        this.context = context
        this.baseAdMob = this
        return this
    }

    override fun load(): BaseAdMob? {
        checkInitialized()

        if (adLoader == null) {
            adLoader = AdLoader.Builder(context, adId)
                    .forAppInstallAd(appInstallListener)
                    .forContentAd(contentListener)
                    .withAdListener(adListener)
                    .withNativeAdOptions(NativeAdOptions.Builder().build())
                    .build()
        }

        adLoader?.loadAd(AdRequest.Builder().build())

        return baseAdMob
    }

    /**
     * Returns false until load has built the loader.
     */
    override fun isLoading(): Boolean {
        checkInitialized()
        return adLoader?.isLoading ?: false
    }

    override fun setAdListener(adListener: ExtendsAdListener): BaseAdMob? {
        checkInitialized()

        // Only stored here, and it takes effect when load builds the loader.
        this.adListener = adListener
        return baseAdMob
    }
}
