/*
 * Requests a lives purchase for a money unit and channel and parses the reply into a Response with
 * the server status and balance. The init block stores the values and callback before calling
 * build(). BuyConfirmDialog reads Response.status to choose between success and error.
 */
package com.cmcm.game.trivia.message

import android.text.TextUtils
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import org.json.JSONObject

class BuyConfirmMessage(moneyUnit: Int, channel: Int, cb: AsyncActionCallback) : BaseTriviaMessage(false) {
    private val moneyUnit: Int
    private val channel: Int
    private var mCallback: AsyncActionCallback

    public override fun getBaseUrl(): String = ServerAddressUtils.QUERY_TRIVIA_BUY_LIFE

    protected override fun getExtraParams(): HashMap<String, String> {
            val params = HashMap<String, String>()
            params["pro_id"] = "2"
            params["money_unit"] = moneyUnit.toString()
            params["channel"] = channel.toString()
            return params
        }

    public override fun getGetTextParam(): Map<String, String>? = null

    /**
     * Returns 1 whenever the reply parses, whatever its status, so status 200 has to be checked in
     * the Response; an empty or malformed reply leaves 2. A missing status reads as 0, and a
     * missing data object gives a null balance.
     */
    public override fun onRawResultContent(s: String?): Int {
        var status = 2
        if (!TextUtils.isEmpty(s)) {
            try {
                val json = JSONObject(s)
                val response: Response = Response()
                response.status = json.optInt("status")
                val jsonObject: JSONObject? = json.optJSONObject("data")
                response.balance = if (jsonObject == null) null else jsonObject.optString("balance")
                setResultObject(response)
                status = 1
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        return status
    }

    inner class Response {
        var status: Int? = 0
        var balance: String? = ""
    }

    init {
        this.moneyUnit = moneyUnit
        this.channel = channel
        mCallback = cb
        setCallback(mCallback)
        build()
    }
}
