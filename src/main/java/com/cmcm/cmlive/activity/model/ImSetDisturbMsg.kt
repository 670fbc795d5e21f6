/*
 * Sends a signed POST that switches a do-not-disturb setting, optionally for one target user, and
 * parses the reply into an ImGetDisturbBean. The init block stores the arguments and calls
 * build(); getPostTextParam turns them into the body and onRawResultContent maps the reply to a
 * result code.
 */
package com.cmcm.cmlive.activity.model

import android.text.TextUtils
import com.cmcm.bean.ImGetDisturbBean
import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen

class ImSetDisturbMsg(disturbType: Int, toUid: String?, switchState: Int, callback: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    private var disturbType: Int
    private var toUid: String?

    private var switchState: Int

    public override fun getBaseUrl(): String = ServerAddressUtils.SETTING_IMMESSAGE_SETDISTURB

    public override fun getGetTextParam(): Map<String, String>? = null

    public override fun getPostTextParam(): String {
        val map = HashMap<String, String?>()
        map["type"] = disturbType.toString()
        map["switch"] = switchState.toString()
        // to_uid is left out of the signed map when toUid is null or empty.
        if (!TextUtils.isEmpty(toUid)) {
            map["to_uid"] = toUid
        }
        return SignatureGen.sign(map)
    }

    /**
     * Returns 0 for a null or empty reply, 1 when the bean's status is 200, and 2 otherwise; the
     * bean is stored as the result even when the status is not 200.
     */
    public override fun onRawResultContent(s: String?): Int {
        var resultType = 0
        if (!s.isNullOrEmpty()) {
            val gson = Gson()
            val bean: ImGetDisturbBean? = gson.fromJson(s, ImGetDisturbBean::class.java)
            if (bean != null && bean.status == 200) {
                resultType = 1
            } else {
                resultType = 2
            }
            setResultObject(bean)
        }
        return resultType
    }

    companion object {
        //开启
        val SWITCH_ON = 1

        //关闭屏蔽
        val SWITCH_OFF = 2
    }

    init {
        this.disturbType = disturbType
        this.toUid = toUid
        this.switchState = switchState
        setCallback(callback)
        build()
    }
}
