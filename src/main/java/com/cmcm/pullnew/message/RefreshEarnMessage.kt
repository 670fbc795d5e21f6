/*
 * Requests PULL_NEW_REFRESH_EARN with no parameters and lets Gson map the whole reply onto
 * RefreshEarnBean.
 */
package com.cmcm.pullnew.message

import com.cmcm.pullnew.bean.RefreshEarnBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson

class RefreshEarnMessage(private val callback:AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }

    override fun getPostTextParam(): String? = null

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PULL_NEW_REFRESH_EARN
    }

    override fun onRawResultContent(s: String?): Int {
        // Malformed JSON becomes null here, so both a parse failure and a non-200 status fall
        // through to 2.
        val bean = try {
            Gson().fromJson(s, RefreshEarnBean::class.java)
        } catch (e: Exception) {
            null
        }
        if(bean != null && bean.status == 200) {
            // Only the money_voucher value, not the whole bean, is passed on as the result.
            setResultObject(bean.data.money_voucher)
            return 1
        }
        return 2
    }
}
