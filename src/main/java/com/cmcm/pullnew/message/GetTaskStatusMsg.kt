/*
 * Fetches task status with a signed POST body and maps the data object of a status 200 reply to a
 * ReportBean through Gson. The constructor sets the callback and calls build(). onRawResultContent
 * then returns 1 with the bean set, or 2 for empty content, another status or a parse failure.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.pullnew.bean.ReportBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject

/**
 *
 * @描述 获取任务状态接口
 *
 */

class GetTaskStatusMsg(private val cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {

    init {
        setCallback(cb)
        build()
    }

    override fun getBaseUrl(): String {
        // A null address constant surfaces here as a NullPointerException rather than as a null
        // URL.
        return ServerAddressUtils.PULL_NEW_TASK_STATUS ?: throw NullPointerException()
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }

    override fun getPostTextParam(): String? {
        // The body is whatever SignatureGen.sign returns for the single fixed pair id=1.
        val hashMap = HashMap<String, String>()
        hashMap["id"] = "1"
        return SignatureGen.sign(hashMap)
    }

    override fun onRawResultContent(content: String?): Int {
        if (!TextUtils.isEmpty(content)) {
            try {
                val result = JSONObject(content)
                val status = result.optInt("status")
                if (status == 200) { // 请求成功
                    val data = result.getJSONObject("data")
                    setResultObject(Gson().fromJson(data.toString(), ReportBean::class.java))
                    return 1
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 2
    }
}
