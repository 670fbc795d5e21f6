/*
 * Calls the GIFT_IS_SHOW endpoint with no query or body parameters and parses the reply into a
 * GiftIsShowBean holding is_show and code. Parsing follows the same shape as the reward request:
 * it returns 1 only for status 200 with both data fields present, and 2 otherwise.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.pullnew.bean.GiftIsShowBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import org.json.JSONObject

class GiftIsShowMsg(cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(true) {
    init {
        setCallback(cb)
        build()
    }

    override fun getGetTextParam(): Map<String, String>? = null

    override fun getPostTextParam(): String? = null

    override fun getBaseUrl(): String = ServerAddressUtils.GIFT_IS_SHOW

    override fun onRawResultContent(content: String): Int {
        if (!TextUtils.isEmpty(content)) {
            try {
                val status = JSONObject(content).getString("status")
                val bt = Integer.valueOf(status)
                // For any other numeric status, the status string becomes the result object and
                // the method falls through to return 2.
                if (bt != null && bt == 200) {
                    try {
                        val data = JSONObject(content).getJSONObject("data")
                        val isShow = data.getString("is_show")
                        val code = data.getString("code")
                        val s = GiftIsShowBean(isShow, code)
                        setResultObject(s)
                        return 1
                    } catch (c: Exception) {
                        // This is reached when data, is_show or code is missing even though status
                        // is 200, and the status string is kept as the result.
                        setResultObject(status)
                        return 2
                    }
                } else {
                    setResultObject(status)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 2
    }

}
