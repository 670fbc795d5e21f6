/*
 * Checks an invite code with the server, sending it as a query parameter and also in the signed
 * body. The reply is parsed with Gson into VerifyInviteCodeBean, which becomes the result object.
 * onRawResultContent returns 1 for status 200, 12 for 2005, and 2 for any other status or an
 * unreadable reply. Each non-200 status, 2005 included, also reports a shorts_friend_code tracer
 * event that carries the status and the code.
 */
package com.cmcm.pullnew.message

import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.pullnew.bean.VerifyInviteCodeBean
import com.cmcm.pullnew.util.SignUtil
import com.cmcm.shorts.utils.Commons
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject

class VerifyInviteCodeMessage(code: String, cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {

    private val inviteCode: String
    private val resultCallback: AsyncActionCallback

    init {
        inviteCode = code
        resultCallback = cb
        setCallback(resultCallback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PULL_NEW_GAME_VERTIFY_INVITE
    }

    override fun getGetTextParam(): Map<String, String> {
        val getPairs = HashMap<String, String>()
        // The code goes into the query as well as into the post body built below.
        getPairs.put("code", inviteCode)
        return getPairs
    }

    override fun getPostTextParam(): String? {
        val postPairs = HashMap<String, String>()
        postPairs.put("code", inviteCode)
        var mgr = AccountManager.getInstance()
        // The signing inputs are the same as in VerifyCNInviteCodeMessage, but no type is added to
        // the body.
        val sign = SignUtil.sign(mgr.uid, inviteCode, "3.6.3", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()))
        postPairs.put("sign", sign)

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
            // The bean is set before the status is checked, so it is also there for failure
            // statuses; a Gson error is ignored.
            setResultObject(Gson().fromJson(content, VerifyInviteCodeBean::class.java))
        } catch (e: Exception) {
        }

        if (status == 200) {
            return 1
        } else if (status == 2005) {
            val tracer = BaseTracerImpl("shorts_friend_code")
            // kid is 2 in both failure branches and only errorcode changes; for example, status
            // 2005 is reported as the string "2005" along with the code that was sent.
            tracer.putInt("kid", 2).putString("errorcode", status.toString()).putString("code", inviteCode).report()
            return 12
        } else {
            val tracer = BaseTracerImpl("shorts_friend_code")
            tracer.putInt("kid", 2).putString("errorcode", status.toString()).putString("code", inviteCode).report()
            return 2
        }
    }
}
