/*
 * Posts a claim for one task id and gives the returned count to the callback, wrapped in
 * ResultBean. getPostTextParam collects the id, a device id hash, and the t and sign values from
 * TaskReportUtil, then passes the map to SignatureGen.sign to build the body; no query parameters
 * are sent. onRawResultContent returns 1 only for status 200, and 2 otherwise.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.BloodEyeApplication
import com.cmcm.pullnew.util.TaskReportUtil
import com.cmcm.shorts.utils.Commons
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject
import java.net.URLEncoder

class TaskReceiveMsg(id: String, cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    private val taskId: String
    private val resultCallback: AsyncActionCallback

    init {
        taskId = id
        resultCallback = cb
        setCallback(resultCallback)
        build()
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PULL_NEW_DAILY_TASK_RECEIVE
    }

    override fun getPostTextParam(): String? {
        val postPairs = HashMap<String, String>()
        postPairs.put("id", taskId)
        // did is the value that Commons.getAndroidIdMd5 returns for the application instance.
        postPairs.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()))
        // pair is read at indexes 0 and 1, so buildReportParams must return at least two entries.
        val pair = TaskReportUtil.buildReportParams(taskId)
        // t and sign are built from the task id and sent URL-encoded
        postPairs.put("t", URLEncoder.encode(pair[0], "UTF-8"))
        postPairs.put("sign", URLEncoder.encode(pair[1], "UTF-8"))
        return SignatureGen.sign(postPairs)
    }

    override fun onRawResultContent(content: String?): Int {
        var result = 2
        if (TextUtils.isEmpty(content)) {
            return result
        }
        try {
            val jsonObj = JSONObject(content)
            // optInt gives 0 when status is missing or not numeric, and that falls through to 2.
            val status = jsonObj.optInt("status")
            if (status == 200) {
                val data = jsonObj.optJSONObject("data")
                // A missing data object throws here, which is printed and gives 2; a missing count
                // becomes an empty string, and that still counts as success.
                val count = data.optString("count")
                setResultObject(ResultBean(count))
                return 1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    // parsed result of the receive request
    inner class ResultBean(val count: String) {

    }
}
