/*
 * Base class for the AdMob wrappers, holding the context, the ad unit id and a self reference that
 * init sets. Every lifecycle method returns that reference so calls can be chained. The self
 * reference also acts as the initialized flag, so most methods throw until init has run. The
 * default implementations do nothing beyond that check, and isLoading and isLoaded report false.
 */
package com.cmcm.otherlibrary.advert.admob

import android.content.Context
import android.content.pm.PackageManager
import android.text.TextUtils
import com.cmcm.BloodEyeApplication
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsAdListener

/**
 * 所有广告的基类
 */
open class BaseAdMob {

    /**
     * Null until init, and checkInitialized treats null as not initialized.
     */
    var baseAdMob: BaseAdMob? = null
    var context: Context? = null
    var adId: String? = null
    var appId: String

    /**
     * Read from the APPLICATION_ID entry of the application's manifest metadata each time a
     * wrapper is constructed.
     */
    init {
        appId = BloodEyeApplication.getInstance().packageManager.getApplicationInfo(BloodEyeApplication.getInstance().packageName, PackageManager.GET_META_DATA).metaData.getString("com.google.android.gms.ads.APPLICATION_ID")
    }

    companion object {
        fun checkContext(context: Context?) {
            if (context == null) throw RuntimeException("context should not be empty")
        }

        fun checkAdId(adId: String) {
            if (TextUtils.isEmpty(adId)) throw RuntimeException("adId should not be empty")
        }
    }

    /**
     * 初始化
     */
    open fun init(context: Context?, adId: String): BaseAdMob? {
        // Validates before storing anything, so a failed call leaves the object uninitialized.
        checkContext(context)
        checkAdId(adId)
        this.adId = adId
        this.context = context
        this.baseAdMob = this
        return baseAdMob
    }

    /**
     * 加载
     */
    open fun load(): BaseAdMob? {
        return baseAdMob
    }

    /**
     * 显示
     */
    open fun show(): BaseAdMob? {
        checkInitialized()
        return baseAdMob
    }

    /**
     * 恢复
     */
    open fun resume(): BaseAdMob? {
        checkInitialized()
        return baseAdMob
    }

    /**
     * 暂停
     */
    open fun pause(): BaseAdMob? {
        checkInitialized()
        return baseAdMob
    }

    /**
     * 销毁
     */
    open fun destroy(): BaseAdMob? {
        checkInitialized()
        return baseAdMob
    }

    /**
     * 监听
     */
    open fun setAdListener(adListener: ExtendsAdListener): BaseAdMob? {
        checkInitialized()
        return baseAdMob
    }

    /**
     * 检查是否已经初始化
     */
    protected fun checkInitialized() {
        if (baseAdMob == null) throw RuntimeException("mBaseAdMob should not be empty")
    }

    /**
     * 是否是加载中
     */
    open fun isLoading(): Boolean {
        return false
    }

    /**
     * 是否是加载完成
     */
    open fun isLoaded(): Boolean {
        return false
    }

}
