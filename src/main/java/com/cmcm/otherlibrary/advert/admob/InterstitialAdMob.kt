/*
 * Wraps a full-screen interstitial ad. init creates it for the given context and ad unit, load
 * requests content, and show displays it, and callers can gate show on isLoaded.
 */
package com.cmcm.otherlibrary.advert.admob

import android.content.Context
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsAdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * 间插类
 */
class InterstitialAdMob : BaseAdMob() {

    /**
     * Assigned only in init, and reading it earlier throws.
     */
    private lateinit var mInterstitialAd: InterstitialAd

    override fun init(context: Context?, adId: String): BaseAdMob? {
        checkContext(context)
        checkAdId(adId)

        this.context = context
        this.adId = adId
        // Created before baseAdMob is set, so the initialized flag is only raised once the ad
        // object exists.
        this.mInterstitialAd = InterstitialAd(context)
        this.mInterstitialAd.adUnitId = this.adId
        this.baseAdMob = this
        return baseAdMob
    }

    override fun load(): BaseAdMob? {
        checkInitialized()
        this.mInterstitialAd.loadAd(AdRequest.Builder().build())
        return baseAdMob
    }

    override fun isLoading(): Boolean {
        checkInitialized()
        return this.mInterstitialAd.isLoading
    }

    override fun isLoaded(): Boolean {
        checkInitialized()
        return this.mInterstitialAd.isLoaded
    }

    override fun show(): BaseAdMob? {
        checkInitialized()
        this.mInterstitialAd.show()
        return baseAdMob
    }

    override fun setAdListener(adListener: ExtendsAdListener): BaseAdMob? {
        // Hands the listener straight to the ad object, so set it before load to receive that
        // load's events.
        this.mInterstitialAd.adListener = adListener

        return baseAdMob
    }

}
