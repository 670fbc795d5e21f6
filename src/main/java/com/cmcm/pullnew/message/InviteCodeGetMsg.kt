/*
 * Fetches invite details from INVITE_CODE_GET with no parameters and packs qq, wechat, telegram,
 * invite_code and fina into an InviteCodeGetBean. As in the other requests here, the callback is
 * registered before build().
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteCodeGetBean
import org.json.JSONObject

class InviteCodeGetMsg(private val callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(true) {

    init {
        setCallback(callback)
        build()
    }

    override fun getGetTextParam(): Map<String, String>? = null

    override fun getPostTextParam(): String? = null

    override fun getBaseUrl(): String = ServerAddressUtils.INVITE_CODE_GET

    override fun onRawResultContent(s: String?): Int {
        if (TextUtils.isEmpty(s)) {
            return 2
        }
        // Any parse error, including a non-numeric status or a missing data field, is swallowed
        // and ends in 2 with no result object. Unlike the gift requests, a non-200 status sets no
        // result either.
        try {
            val status = JSONObject(s).getString("status")
            val bt = Integer.valueOf(status)
            if (bt != null && bt == 200) {
                val data = JSONObject(s).getJSONObject("data")
                val qq = data.getString("qq")
                val wechat = data.getString("wechat")
                val telegram = data.getString("telegram")
                val invite_code = data.getString("invite_code")
                val fina = data.getString("fina")
                val bt = InviteCodeGetBean(qq, wechat, telegram, invite_code, fina)
                setResultObject(bt)
                return 1
            }
        } catch (_: Exception) {
        }
        return 2
    }
}
