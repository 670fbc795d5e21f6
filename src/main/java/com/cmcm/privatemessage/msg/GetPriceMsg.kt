/*
 * Asks the server what it costs to send a given content to a given recipient and exposes the
 * answer as a PriceBean. The constructor registers the callback and calls build(). The two
 * constructor values are signed into the POST body, and onRawResultContent reads status, then
 * data.coc_type and data.coc.
 */
package com.cmcm.privatemessage.msg

import android.text.TextUtils
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.torrovex.cmvideo.chat.SignatureGen
import java.util.HashMap
import org.json.JSONObject

class GetPriceMsg(private val toUid: String, private val content: String, private val callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(callback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.SETTING_IMMESSAGE_GET_PRICE
    }

    override fun getPostTextParam(): String {
        val params = HashMap<String,String>()
        params.put("to_uid", toUid)
        params.put("content", content)
        return SignatureGen.sign(params)
    }

    /**
     * Returns 1 only when status is 200 and data is present. An empty body, bad JSON or a missing
     * data object all give 2: for a missing data object, optJSONObject yields null, so the next
     * call throws into the catch.
     */
    override fun onRawResultContent(s: String?): Int {
        if (!TextUtils.isEmpty(s)) {
            try {
                val baseObject = JSONObject(s)
                val status = baseObject.optInt("status")
                if (status == 200) {
                    val dataObject = baseObject.optJSONObject("data")
                    val priceBean = PriceBean()
                    priceBean.cocType = dataObject.optInt("coc_type")
                    priceBean.coc = dataObject.optString("coc")
                    setResultObject(priceBean)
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

    /**
     * The defaults only last until parsing. optInt and optString overwrite them with 0 and an
     * empty string when the keys are absent.
     */
    inner class PriceBean {
        var cocType: Int = 1
        var coc: String = ""
    }
}
