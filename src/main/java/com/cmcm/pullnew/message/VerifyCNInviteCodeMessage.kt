/*
 * Submits an invite code with its type and maps the server status to a return code: 200 gives 1,
 * 2005 gives 12, and any other status gives 2. getPostTextParam builds code, sign and type and
 * passes them to SignatureGen.sign; no query parameters are sent. The reply is also parsed with
 * Gson into VerifyCNInviteCodeBean, which becomes the result object.
 */
package com.cmcm.pullnew.message

import com.cmcm.BloodEyeApplication
import com.cmcm.pullnew.bean.VerifyCNInviteCodeBean
import com.cmcm.pullnew.util.SignUtil
import com.cmcm.shorts.utils.Commons
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject

class VerifyCNInviteCodeMessage(code: String, type: String, cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    private val inviteCode: String
    private val codeType: String
    private val resultCallback: AsyncActionCallback

    init {
        inviteCode = code
        codeType = type
        resultCallback = cb
        setCallback(resultCallback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.INVITE_USE_INVITE_CODE
    }

    override fun getPostTextParam(): String? {
        val postPairs = HashMap<String, String>()
        postPairs.put("code", inviteCode)
        var mgr = AccountManager.getInstance()
        // SignUtil builds sign from the account uid, the code, the fixed string 3.6.3 and the
        // Android id hash from Commons; type is not part of the signed input.
        val sign = SignUtil.sign(mgr.uid, inviteCode, "3.6.3", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()))
        postPairs.put("sign", sign)
        postPairs.put("type", codeType)

        return SignatureGen.sign(postPairs)
    }

    override fun onRawResultContent(content: String?): Int {
        // Empty or malformed content or a missing status is reported as a failure.
        val status = try {
            val jsonObject = JSONObject(content)
            jsonObject.getInt("status")
        } catch (e: Exception) {
            return 2
        }

        try {
            // Parsing into the bean is tried for every status, so the result object is also set on
            // 2005 and on other failures; a Gson error only leaves it unset.
            setResultObject(Gson().fromJson(content, VerifyCNInviteCodeBean::class.java))
        } catch (e: Exception) {
        }

        if (status == 200) {
            return 1
        } else if (status == 2005) {
            return 12
        } else {
            return 2
        }
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }
}
