/*
 * Calls PULL_NEW_GAME_ISSHOWINVITED with uid sent as the tuid query parameter and maps the reply
 * onto IsShowInviteBean.
 */
package com.cmcm.pullnew.message

import com.cmcm.pullnew.bean.IsShowInviteBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson

class ShowInviteCodeMessage(private val uid: String, private val callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {

    init {
        setCallback(callback)
        build()
    }

    override fun getGetTextParam() = mapOf("tuid" to uid)

    override fun getPostTextParam(): String? = null

    override fun getBaseUrl(): String = ServerAddressUtils.PULL_NEW_GAME_ISSHOWINVITED

    override fun onRawResultContent(s: String?): Int {
        val d = Gson().fromJson(s, IsShowInviteBean::class.java)
        // The bean is passed on as the result even when it is null or its status is not 200. Only
        // status 200 returns 1.
        val r = if (d == null || d.status != 200) 2 else 1
        setResultObject(d)
        return r
    }
}
