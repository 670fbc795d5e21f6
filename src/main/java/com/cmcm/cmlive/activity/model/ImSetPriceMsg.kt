/*
 * Sends a signed POST carrying a price under the key coc and parses the reply into an
 * ImGetPirceBean. The init block stores the price, registers the callback and calls
 * disMissCheck(true) before build().
 */
package com.cmcm.cmlive.activity.model

import com.cmcm.bean.ImGetPirceBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen

class ImSetPriceMsg(price: String, cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    private var price: String

    public override fun getBaseUrl(): String = ServerAddressUtils.SETTING_IMMESSAGE_SETPRICE

    public override fun getGetTextParam(): Map<String, String>? = null

    public override fun getPostTextParam(): String {
        val map = HashMap<String, String>()
        map["coc"] = price
        return SignatureGen.sign(map)
    }

    /**
     * Yields 0 for a null or empty reply. Status 200 and both ImGetPirceBean constants all yield
     * 1, while any other status or a null bean yields 2. The bean is stored in every non-empty
     * case and still carries the exact status.
     */
    public override fun onRawResultContent(s: String?): Int {
        var resultType = 0
        if (!s.isNullOrEmpty()) {
            val gson = Gson()
            val bean: ImGetPirceBean? = gson.fromJson(s, ImGetPirceBean::class.java)
            if (bean != null && bean.status == 200) {
                resultType = 1
            } else if (bean != null && bean.status == ImGetPirceBean.RESUTL_SET_FAILE_COUNT) {
                resultType = 1
            } else if (bean != null && bean.status == ImGetPirceBean.RESUTL_SET_FAILE_VALUE) {
                resultType = 1
            } else {
                resultType = 2
            }
            setResultObject(bean)
        }
        return resultType
    }

    init {
        this.price = price
        setCallback(cb)
        disMissCheck(true)
        build()
    }
}
