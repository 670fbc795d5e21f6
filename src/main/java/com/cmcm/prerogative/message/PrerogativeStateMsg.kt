/*
 * Asks the server for the current privilege state with a signed request that carries gid "1". A
 * reply with status 200 becomes result 1 with a PrerogativeState set as the result object. Other
 * replies reach the wrapping callback as result 2, where status 602 is also converted into result
 * 1 with a state from its data. Everything else goes to the caller unchanged.
 */
package com.cmcm.prerogative.message

import android.text.TextUtils
import com.cmcm.prerogative.bean.PrerogativeState
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject

class PrerogativeStateMsg(cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {

    private var callback: AsyncActionCallback = cb


    /**
     * Turns a failure whose object text parses to status 602 into a successful PrerogativeState. A
     * parse error, a missing data field or any other status passes the original result and object
     * through.
     */
    private val cb: AsyncActionCallback = object : AsyncActionCallback {
        override fun onResult(result: Int, obj: Any?) {
            if (result == 2) {
                if (obj != null) {
                    try {
                        val str = obj.toString()
                        val json = JSONObject(str)
                        val status = json.optInt("status")
                        if (status == 602) {
                            val data = json.getJSONObject("data")
                            val state = PrerogativeState(status, data.getLong("lastsec"),
                                    data.getLong("allsec"),
                                    data.getString("coc"))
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

    init {
        // The wrapper, not the caller's callback, is registered before build(), so every result
        // passes through the 602 check.
        setCallback(this.cb)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PREROGATIVE_STATE
    }

    override fun getPostTextParam(): String?{
        val map = HashMap<String, String>()
        // Unlike the purchase request, no coc is sent; gid is the only signed parameter.
        map["gid"] = "1";
        return SignatureGen.sign(map);
    }

    /**
     * Returns 1 only for status 200 with lastsec, allsec and coc present in "data". Empty content,
     * a parse failure or any other status yields 2.
     */
    override fun onRawResultContent(content: String?): Int {
        return if (TextUtils.isEmpty(content)) 2 else {
            try {
                val jsonObject = JSONObject(content)
                val status = jsonObject.optInt("status")
                if (status == 200) {
                    val data = jsonObject.getJSONObject("data")
                    val state = PrerogativeState(status, data.getLong("lastsec"),
                            data.getLong("allsec"), data.getString("coc"))
                    setResultObject(state)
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
