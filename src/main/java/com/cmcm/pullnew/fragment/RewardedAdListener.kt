/*
 * Handles rewarded-video events for one day task on behalf of DayTaskFragment. It shows the
 * fragment's rewardAd as soon as it loads and hides loading on open or failure. On close, it
 * reports completion only if onRewarded fired during this showing and the task's finish_status is
 * 0. A reply of 1 posts the row's day-count increment to the main thread.
 */
package com.cmcm.pullnew.fragment

import android.os.Handler
import android.os.Looper

import com.cm.common.http.HttpManager
import com.cmcm.otherlibrary.advert.admob.listener.ExtendsRewardedVideoAdListener
import com.cmcm.pullnew.bean.DayTaskBean
import com.cmcm.pullnew.message.ReportAdFinMsg
import com.cmcm.shorts.R
import com.cmcm.util.ToastUtils
import com.google.android.gms.ads.reward.RewardItem

internal class RewardedAdListener(private val fragment: DayTaskFragment, private val bean: DayTaskBean, private val position: Int) : ExtendsRewardedVideoAdListener {
    private var rewarded: Boolean = false
    override fun onRewarded(item: RewardItem?) {
        super.onRewarded(item)
        rewarded = true
    }

    override fun onRewardedVideoAdLoaded() {
        super.onRewardedVideoAdLoaded()
        fragment.rewardAd?.show()
    }

    override fun onRewardedVideoAdOpened() {
        super.onRewardedVideoAdOpened()
        // Resetting on open keeps a reward from an earlier showing from counting for this one.
        rewarded = false
        fragment.hideLoading()
    }

    override fun onRewardedVideoAdClosed() {
        super.onRewardedVideoAdClosed()
        if (rewarded && bean.finish_status == 0) {
            val msg = ReportAdFinMsg(bean.type_id) { what, `object` ->
                if (what == 1) {
                    Handler(Looper.getMainLooper()).post {
                        fragment.adapter.incrementDayCount(bean, position)
                    }
                }
            }
            HttpManager.getInstance().add(msg)
        }
    }

    override fun onRewardedVideoAdFailedToLoad(i: Int) {
        super.onRewardedVideoAdFailedToLoad(i)
        fragment.hideLoading()
        // On failure the user gets a toast and no report is sent.
        ToastUtils.showToast(fragment?.activity?.resources?.getString(R.string.ad_request_failed))
    }
}
