/*
 * Sends the user's slider answer for a picture to the sliding-check endpoint as a signed POST
 * body, and turns the JSON reply into a SlidingProtectBean. The constructor sets the callback and
 * calls build() at once, so every field must be ready when the object is created. The picture id
 * and the slide percent are RSA-encrypted with the companion's public key and Base64-encoded.
 * sso_token and mobile are sent as plain values.
 */
package com.cmcm.user.login.model.message

import android.text.TextUtils
import com.cm.common.secretkey.RSA
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.cmcm.user.login.model.bean.SlidingProtectBean
import com.torrovex.cmvideo.chat.SignatureGen
import org.json.JSONObject
import twitter4j.BASE64Encoder

class SlidingProtectMessage(private var sso_token: String, private var mobile: String, private var id: String, private var slidingPercent: String, callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2() {

    init {
        setCallback(callback)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.SLIP_CHECK_PIC_PROTECT
    }

    override fun getPostTextParam(): String  {
        val mRSA = RSA()
        mRSA.loadPublicKey(RSApublicKey)
        val param = HashMap<String, String>()
        param["sso_token"] = sso_token
        param["mobile"] = mobile

        // Only id and slidingPercent are encrypted. Each is turned into UTF-8 bytes (Kotlin's
        // default for toByteArray), then RSA-encrypted and Base64-encoded.
        param["ga_xa"] = BASE64Encoder.encode(mRSA.encrypt(id.toByteArray()))
        param["gasl_xa"] = BASE64Encoder.encode(mRSA.encrypt(slidingPercent.toByteArray()))
        return SignatureGen.toQueryString(param)
    }

    override fun getGetTextParam(): MutableMap<String, String>? {
        return null
    }

    /**
     * Returns 1 only when the reply's status field is the string "200". Any other status, a parse
     * error or empty content gives 2. Empty content sets no result object, and content that is not
     * JSON sets it to null.
     */
    override fun onRawResultContent(content: String?): Int {
        // 1 表示成功，2 表示失败
        var code = 2
        if (!TextUtils.isEmpty(content)) {
            try {
                val json = JSONObject(content)
                val status = json.optString("status")
                val msg = json.optString("msg")
                val slidingProtectBean = SlidingProtectBean(status,msg)
                if ("200" == slidingProtectBean.status) {
                    code = 1
                }
                setResultObject(slidingProtectBean)
            } catch (e: Exception) {
                setResultObject(null)
            }
        }
        return code
    }

    /**
     * A new RSA instance loads this key on every getPostTextParam call.
     */
    companion object { val RSApublicKey: String =  "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuia4mCphYfvq0JWW0F8+LrhsfOk+N2V9MQzapt2XGWF9b2P9RYtqsp+LHQ42ry5Ut0HzPf0FG2NNuuXbZaxlFrpp+vgNo8VU5nPmcq131VpB511kL7HaJRbiyJMTKBnr3N4UuZ9Nv3B8lni8luLYPZnmX0oIyeQcuudHx/IqenQIDAQAB" }
}
