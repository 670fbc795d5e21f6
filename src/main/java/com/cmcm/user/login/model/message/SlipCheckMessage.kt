/*
 * Requests a new slider-check picture for the given sso_token with no GET or POST parameters, and
 * parses the JSON reply with Gson into a SlipCheckPicBean. The callback is set and build() is
 * called in the constructor.
 */
package com.cmcm.user.login.model.message

import android.text.TextUtils
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.cmcm.user.login.model.bean.SlipCheckPicBean
import com.google.gson.Gson

class SlipCheckMessage(private var sso_token: String, callback: AsyncActionCallback): SessionManager.BaseSessionHttpMsg2() {
    init {
        setCallback(callback)
        build()
    }
    override fun getBaseUrl(): String {
        return ServerAddressUtils.SLIP_CHECK_PIC
    }

    override fun getPostTextParam(): String? {
        return null
    }

    override fun getGetTextParam(): MutableMap<String, String>? {
        return null
    }

    /**
     * Gives 1 only when the bean's status is "200", otherwise 2. Empty content sets the result
     * object to null. So does a reply that Gson cannot parse or that parses to null, because the
     * exception that follows is caught.
     */
    override fun onRawResultContent(content: String?): Int {
        // 1 表示成功，2 表示失败
        var code = 2
        if (!TextUtils.isEmpty(content)) {
            try {
                val mSlipCheckPicBean = Gson().fromJson(content, SlipCheckPicBean::class.java)
                if ("200" == mSlipCheckPicBean.status) {
                    code = 1
                }
                setResultObject(mSlipCheckPicBean)
            } catch (e: Exception) {
                setResultObject(null)
            }
        } else {
            setResultObject(null)
        }
        return code
    }
}
