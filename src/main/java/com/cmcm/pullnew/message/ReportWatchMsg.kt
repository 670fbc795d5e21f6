/*
 * Reports a watched video to PULL_NEW_TASK_REPORT_WATCH and returns the server's ReportBean. The
 * post body combines the video id, a timestamp and sign built by TaskReportUtil, and the MD5 of
 * the Android ID. The whole map is then passed through SignatureGen.sign.
 */
package com.cmcm.pullnew.message

import android.text.TextUtils
import com.cmcm.BloodEyeApplication
import com.cmcm.pullnew.bean.ReportBean
import com.cmcm.pullnew.util.TaskReportUtil
import com.cmcm.shorts.utils.Commons
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject

class ReportWatchMsg(private val vid:String?, private val callback:AsyncActionCallback): SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }

    override fun getGetTextParam(): Map<String, String>? = null

    override fun getPostTextParam(): String?  = SignatureGen.sign(HashMap<String, String>().apply {
        // buildReportParams returns the timestamp at index 0 and the sign at index 1. A null vid
        // is used as an empty string both here and in the vid field.
        val args = TaskReportUtil.buildReportParams(vid ?: "")
        val timeStamp = args[0]
        val sign = args[1]
        this["vid"] = vid ?: ""
        this["t"] = timeStamp ?: ""
        this["sign"] = sign ?: ""
        this["did"] = Commons.getAndroidIdMd5(BloodEyeApplication.getInstance())
    })

    override fun getBaseUrl(): String = ServerAddressUtils.PULL_NEW_TASK_REPORT_WATCH

    override fun onRawResultContent(s: String?): Int {
        if(!TextUtils.isEmpty(s)) {
            try {
                val json = JSONObject(s)
                if(json.optInt("status") == 200){
                    val data = json.getJSONObject("data")
                    // Only the data object is serialized again and mapped by Gson, so the
                    // ReportBean fields match keys inside data, not keys in the outer reply.
                    val reportBean = Gson().fromJson(data.toString(), ReportBean::class.java)
                    setResultObject(reportBean)
                    return 1
                }
            } catch (e:Exception) {
                e.printStackTrace()
            }
        }
        return 2
    }
}
