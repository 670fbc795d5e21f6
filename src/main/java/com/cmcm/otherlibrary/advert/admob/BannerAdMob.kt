package com.cmcm.otherlibrary.advert.admob

import android.content.Context
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

/**
 * 横幅广告
 */
class BannerAdMob : BaseAdMob() {

    private var adView: AdView? = null

    override fun init(context: Context?, adId: String): BaseAdMob? {
        checkContext(context)
        checkAdId(adId)

        // Records only the context and id; no ad view is created here.
        this.baseAdMob = this
        this.adId = adId
        this.context = context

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
        // Reports false while there is no ad view rather than throwing.
        return adView?.isLoading ?: false
    }

    override fun setAdListener(adListener: ExtendsAdListener): BaseAdMob? {
        checkInitialized()

        // With no ad view, the listener is dropped and no error is raised.
        adView?.adListener = adListener

        return baseAdMob
    }
}
