/*
 * Sends a sign-in request with no query or body parameters. On status 200 it sets the count string
 * from the data object as the result object and returns 1. Every other outcome returns 2,
 * including empty content, a non-200 status, a missing data object or unparseable JSON.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import org.json.JSONObject

class TaskSignInMsg(cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    private val resultCallback: AsyncActionCallback

    init {
        resultCallback = cb
        setCallback(resultCallback)
        build()
    }

    override fun getPostTextParam(): String? {
        return null
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PULL_NEW_TASK_SIGN_IN
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }

    override fun onRawResultContent(content: String?): Int {
        var result = 2
        if (TextUtils.isEmpty(content)) {
            return result
        }
        try {
            val jsonObj = JSONObject(content)
            val status = jsonObj.optInt("status")
            if (status == 200) {
                val data = jsonObj.optJSONObject("data")
                // The result object here is a plain String, unlike the ResultBean used by
                // TaskReceiveMsg.
                setResultObject(data.optString("count"))
                return 1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }


}
