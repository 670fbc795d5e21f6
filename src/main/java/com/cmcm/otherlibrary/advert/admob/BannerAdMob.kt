/*
 * Wraps a standard-size AdMob banner view. init checks the context and id and builds the view,
 * load then requests an ad into it, and the listener is attached straight to the view. show,
 * pause, resume and destroy fall back to the base class, which only checks initialization.
 */
package com.cmcm.otherlibrary.advert.admob

import android.content.Context
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

/**
 * 横幅广告
 */
class BannerAdMob : BaseAdMob() {

    private var adView: AdView? = null

    override fun init(context: Context?, adId: String): BaseAdMob? {
        checkContext(context)
        checkAdId(adId)

        // Records the context and id and creates the banner ad view.
        this.baseAdMob = this
        this.adId = adId
        this.context = context
        // The view is only built when context is non-null, which checkContext has already ensured,
        // and the id becomes its ad unit.
        adView = context?.let { AdView(it) }?.apply {
            adSize = AdSize.BANNER
            adUnitId = adId
        }

        return baseAdMob
    }

    override fun load(): BaseAdMob? {
        checkInitialized()

        if (adView == null) {
            throw RuntimeException("adView should not be empty")
        }

        adView?.loadAd(AdRequest.Builder().build())

        return baseAdMob
    }

    override fun isLoading(): Boolean {
        checkInitialized()
        // Reports false instead of throwing when no view exists.
        return adView?.isLoading ?: false
    }

    override fun setAdListener(adListener: ExtendsAdListener): BaseAdMob? {
        checkInitialized()

        adView?.adListener = adListener

        return baseAdMob
    }
}
