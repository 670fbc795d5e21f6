/*
 * Sends a signed POST asking for one user's chat info and parses the JSON reply into a
 * UserChatBean. The constructor registers the callback and then calls build(), so all overrides
 * here are in place from construction on. getPostTextParam supplies the body, getGetTextParam adds
 * no query parameters, and onRawResultContent maps the reply to a result code.
 */
package com.cmcm.privatemessage.msg

import android.text.TextUtils
import com.cmcm.privatemessage.bean.UserChatBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen
import java.util.HashMap

class ChatUserMessage(private val uid: String?, private val callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.IMMESSAGE_CHAT_USER
    }

    override fun getPostTextParam(): String {
        val params = HashMap<String,String?>()
        // An empty or null uid is left out, so the signed map may be empty.
        if (!TextUtils.isEmpty(uid)) {
            params["uid"] = uid
        }

        return SignatureGen.sign(params)
    }


    /**
     * Returns 0 for an empty body, 1 when the parsed status is 200, and 2 otherwise. The parsed
     * bean is stored as the result in both non-empty cases, even when the status is not 200.
     */
    override fun onRawResultContent(s: String?): Int {
        var resultType: Int= 0
        if (!s.isNullOrEmpty()) {
            val userChatBean = Gson().fromJson(s, UserChatBean::class.java)

            if (userChatBean != null && userChatBean.status == 200) {
                resultType = 1
            } else {
                resultType = 2
            }
            setResultObject(userChatBean)
        }

        return resultType
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }
}
