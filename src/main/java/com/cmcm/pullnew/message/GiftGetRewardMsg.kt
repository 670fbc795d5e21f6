/*
 * Calls the GIFT_GET_REWARD endpoint with type and is_double as query parameters and turns the
 * JSON reply into a GiftGetRewardBean. The init block registers the callback before build().
 * onRawResultContent returns 1 only when status is 200 and data.money can be read, and returns 2
 * on every other path.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.pullnew.bean.GiftGetRewardBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import org.json.JSONObject

class GiftGetRewardMsg(private val type: String, private val isDouble: String, cb: AsyncActionCallback)
    : SessionManager.BaseSessionHttpMsg2(true) {

    init {
        setCallback(cb)
        // build() runs after type and isDouble are assigned, so getGetTextParam sees their values.
        build()
    }

    override fun getBaseUrl(): String = ServerAddressUtils.GIFT_GET_REWARD

    override fun getGetTextParam(): Map<String, String> = hashMapOf("type" to type, "is_double" to isDouble)

    override fun getPostTextParam(): String? = null

    override fun onRawResultContent(content: String): Int {
        if (!TextUtils.isEmpty(content)) {
            try {
                val status = JSONObject(content).getString("status")
                // A non-numeric status throws here, and the outer catch logs it and returns 2
                // without setting a result object.
                val code = Integer.valueOf(status)
                if (code != null && code == 200) {
                    try {
                        val money = JSONObject(content).getJSONObject("data").getString("money")
                        val bon = GiftGetRewardBean(money)
                        setResultObject(bon)
                        return 1
                    } catch (i: Exception) {
                        // A status of 200 without a readable data.money still gives 2, with the
                        // status string as the result.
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
