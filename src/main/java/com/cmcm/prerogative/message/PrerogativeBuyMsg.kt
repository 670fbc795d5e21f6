/*
 * Posts a signed purchase request with gid "1" and the presenter's current coc, then turns the
 * reply into a PrerogativeState. A 200 status is parsed by onRawResultContent into result 1. Any
 * other reply reaches a wrapping callback as result 2. That callback upgrades statuses 603, 606
 * and 608 to result 1 with a state built from the reply's data. Parsed status codes are reported
 * to the "shorts_special_buy" tracer.
 */
package com.cmcm.prerogative.message

import android.text.TextUtils
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.prerogative.bean.PrerogativeState
import com.cmcm.prerogative.presenter.PrerogativeTimePresenter
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject

class PrerogativeBuyMsg(cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {

    /**
     * The caller's callback, which gets the final result after the wrapper below has had a chance
     * to rewrite it.
     */
    private var callback: AsyncActionCallback = cb

    /**
     * A failure (2) whose object text parses as JSON is first reported by status. If the status is
     * 603, 606 or 608, the caller gets result 1 and a PrerogativeState built from the "data"
     * fields. A parse error, missing field or other status passes the original result and object
     * through unchanged.
     */
    private val cb: AsyncActionCallback = object : AsyncActionCallback {
        override fun onResult(result: Int, obj: Any?) {
            if (result == 2) {
                if (obj != null) {
                    try {
                        val str = obj.toString()
                        val json = JSONObject(str)
                        val status = json.optInt("status")
                        reportCode(status.toString())
                        if (status == 603 || status == 606 || status == 608) {
                            val data = json.getJSONObject("data")
                            val state = PrerogativeState(status, data.getLong("lastsec"),data.getLong("allsec"), data.getString("coc"))
                            callback.onResult(1, state)
                            return
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            }
            callback.onResult(result, obj)
        }
    }

    companion object {
        fun reportCode(code: String) {
            trackCode(code)
        }

        private fun trackCode(code: String) {
            BaseTracerImpl("shorts_special_buy").set("action", 3).set("code", code).report()
        }
    }

    /**
     * Registers the wrapper instead of the caller's callback before build(), so results from the
     * base class go through the status translation.
     */
    init {
        setCallback(this.cb)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PREROGATIVE_BUY
    }

    override fun getPostTextParam(): String?{
        val map = HashMap<String, String>()
        map["gid"] = "1";
        // This is "0" until the presenter has applied or restored a state.
        map["coc"] = PrerogativeTimePresenter.getCoc()
        return SignatureGen.sign(map);
    }

    /**
     * Returns 2 for empty content, bad JSON, missing data fields or any status other than 200. On
     * 200 it stores the state as the result object, tracks the code and returns 1.
     */
    override fun onRawResultContent(content: String?): Int {
        return if (TextUtils.isEmpty(content)) 2 else {
            try {
                val jsonObject = JSONObject(content)
                val status = jsonObject.optInt("status")
                if (status == 200) {
                    val data = jsonObject.getJSONObject("data")
                    val lastsec = data.getLong("lastsec");
                    val allsec = data.getLong("allsec");
                    val coc = data.getString("coc");
                    val state = PrerogativeState(status, lastsec, allsec, coc)
                    setResultObject(state)
                    trackCode(status.toString())
                    return 1;
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return 2;
        }
    }

    override fun getGetTextParam(): Map<String, String>? {
        return null
    }
}
