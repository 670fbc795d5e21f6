/*
 * Requests ServerAddressUtils.GET_VERSION with no GET or POST parameters and parses the raw reply
 * with Gson into an UpdateVersionBean. UpdateCheckCallback acts only on the returned code 1.
 */
package com.cmcm.updateversion

import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.updateversion.bean.UpdateVersionBean
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson

class UpdateVersionMessage : SessionManager.BaseSessionHttpMsg2 {

    constructor(callback: AsyncActionCallback) {
        setCallback(callback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.GET_VERSION
    }

    override fun getGetTextParam(): MutableMap<String, String>? {
        return null
    }

    override fun getPostTextParam(): String? {
        return null
    }

    // 1 on success, 2 on failure
    override fun onRawResultContent(content: String?): Int {
        try {
            val gson = Gson()
            val updateVersionBean = gson.fromJson<UpdateVersionBean>(content, UpdateVersionBean::class.java)
            // The bean is stored even when status isn't 200. Null or malformed content throws
            // inside the try and returns 2 with no result object set.
            if (updateVersionBean.status == 200 ) {
                setResultObject(updateVersionBean)
                return 1
            } else {
                setResultObject(updateVersionBean)
                return 2
            }
        } catch (e: Exception) {
            return 2
        }
    }
}
