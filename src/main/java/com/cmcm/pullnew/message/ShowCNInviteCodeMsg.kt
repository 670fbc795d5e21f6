/*
 * Calls INVITE_IS_SHOW_INVITE with no parameters and maps the reply onto IsShowCNInviteBean with
 * Gson.
 */
package com.cmcm.pullnew.message

import com.cmcm.pullnew.bean.IsShowCNInviteBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson

class ShowCNInviteCodeMsg(private val tuid:String, private val type:String, private val callback: AsyncActionCallback):SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }
    override fun getGetTextParam(): Map<String, String>? = null

    override fun getPostTextParam(): String? = null

    override fun getBaseUrl(): String = ServerAddressUtils.INVITE_IS_SHOW_INVITE

    override fun onRawResultContent(s: String?): Int {
        try {
            val d = Gson().fromJson(s, IsShowCNInviteBean::class.java)
            // The bean is set as the result even when status is not 200, so the callback can read
            // it alongside 2. A null or malformed reply throws and returns 2 without a result.
            val r = if (d.status != 200) 2 else 1
            setResultObject(d)
            return r
        } catch (_: java.lang.Exception) {

        }
        return 2
    }
}
