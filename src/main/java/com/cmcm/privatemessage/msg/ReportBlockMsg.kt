/*
 * Reports or blocks another user with a numeric reason through a signed POST and parses the reply
 * as a TCommonBean. The constructor registers the callback and calls build(), and
 * onRawResultContent turns the reply into a result code.
 */
package com.cmcm.privatemessage.msg

import com.cmcm.bean.TCommonBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen
import java.util.HashMap

class ReportBlockMsg(private val toUid: String?, private val reason: Int, private val callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.IMMESSAGE_REPORTBLOCK
    }

    override fun getPostTextParam(): String {
        val params = HashMap<String,String?>()
        params.put("to_uid", toUid)
        // The reason is sent as its decimal string, so 3 becomes "3".
        params.put("reason", reason.toString())
        return SignatureGen.sign(params)
    }


    /**
     * Gives 0 for an empty body, 1 for status 200 and 2 otherwise. The parsed bean is stored as
     * the result in both non-empty cases.
     */
    override fun onRawResultContent(s: String?): Int {
        var resultType: Int= 0
        if (!s.isNullOrEmpty()) {
            val response = Gson().fromJson(s, TCommonBean::class.java)

            if (response != null && response.status == 200) {
                resultType = 1
            } else {
                resultType = 2
            }
            setResultObject(response)
        }

        return resultType
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }
}
