/*
 * Sends one private message described by a RequestMsgBean through a signed POST and parses the
 * reply into a ResponseMsgBean. The constructor registers the callback and calls build().
 * getPostTextParam copies the message fields and adds a device value, a seconds timestamp with a
 * per-message signature, and the current session id, then signs the whole map. onRawResultContent
 * reads status and the fields under data, returning 1 on success and 2 otherwise.
 */
package com.cmcm.privatemessage.msg

import android.text.TextUtils
import com.cmcm.BloodEyeApplication
import com.cmcm.privatemessage.bean.RequestMsgBean
import com.cmcm.privatemessage.bean.ResponseMsgBean
import com.cmcm.shorts.utils.Commons
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.cmcm.util.HMac
import com.torrovex.cmvideo.chat.SignatureGen
import com.torrovex.cmvideo.chat.cmim.CMIMLivemeClient
import java.net.URLEncoder
import java.util.HashMap
import org.json.JSONObject

class SendMessageMsg(private val requestBean: RequestMsgBean, private val callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.SETTING_IMMESSAGE_SEND_MESSAGE
    }

    override fun getPostTextParam(): String {
        val params = HashMap<String, String?>()
        params["local_id"] = requestBean.uuid
        params["to_uid"] = requestBean.to_uid
        params["content"] = requestBean.content
        params["chat_type"] = requestBean.chat_type.toString()
        params.put("coc", requestBean.coc)
        params.put("msg_type", requestBean.msg_type.toString())
        // This device value is also concatenated into the per-message signature below.
        params.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()))
        val signatureList = arrayOfNulls<String>(2)
        // 生成签名
        val time = System.currentTimeMillis().toString()
        // Keeps the first ten digits of the millisecond clock, which is whole seconds while the
        // clock has thirteen digits: "1700000000123" becomes "1700000000".
        val tTime = time.substring(0, 10)
        // Passes to HMac.hmacMd5 the current account uid, recipient uid, device value and seconds
        // string, concatenated in that order with no separators.
        val signature = HMac.hmacMd5(AccountManager.getInstance().getUid() + requestBean.to_uid + Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()) + tTime);
        signatureList[0] = tTime
        signatureList[1] = signature
        // Both values are URL-encoded here before the whole map is passed to SignatureGen.sign.
        params["t"] = URLEncoder.encode(signatureList[0], "UTF-8")
        params["signature"] = URLEncoder.encode(signatureList[1], "UTF-8")

        // Adds the session id reported by CMIMLivemeClient to the request.
        params["cmimDeviceId"] = CMIMLivemeClient.getSessionId()

        return SignatureGen.sign(params)
    }

    /**
     * Returns 1 only when status is 200 and a data object exists. A missing data object throws on
     * first use and lands in the catch, so it, bad JSON and an empty body all give 2.
     */
    override fun onRawResultContent(s: String?): Int {
        if (!TextUtils.isEmpty(s)) {
            try {
                val baseObject = JSONObject(s)
                val status = baseObject.optInt("status")
                if (status == 200) {
                    val dataObject = baseObject.optJSONObject("data")
                    val requestBean = ResponseMsgBean()
                    requestBean.status_code = dataObject.optInt("status_code")
                    requestBean.time = dataObject.optString("time")
                    requestBean.msg_id = dataObject.optString("msg_id")

                    // These price fields parallel those in GetPriceMsg. Only coc_type is read as
                    // an int; the rest are read as strings, with "" when absent.
                    requestBean.coc_type = (dataObject.optInt("coc_type"))
                    requestBean.coc = (dataObject.optString("coc"))
                    requestBean.coc_need = (dataObject.optString("coc_need"))
                    requestBean.coc_own = (dataObject.optString("coc_own"))
                    requestBean.coc_all = (dataObject.optString("coc_all"))

                    requestBean.chat_type = (dataObject.optInt("chat_type"))
                    // local_id is read back under the same key the request used to send the
                    // message uuid.
                    requestBean.local_id = (dataObject.optString("local_id"))

                    setResultObject(requestBean)
                    return 1
                }
            } catch (_e: Exception) {
                _e.printStackTrace()
            }

        }
        return 2
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }

    companion object {

    }
}
