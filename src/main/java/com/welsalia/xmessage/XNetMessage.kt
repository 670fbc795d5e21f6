/*
 * Sends a request whose POST body is the signed parameter map and turns the JSON reply into the
 * bean type B with Gson. onRawResultContent accepts a reply only when its status is 200, passing
 * bean.data on as the result and returning 1; empty content, a parse failure or any other status
 * returns 2. The callback wrapper forwards every result code to the caller's callback.
 */
package com.welsalia.xmessage

import android.text.TextUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager
import com.google.gson.Gson
import com.torrovex.cmvideo.chat.SignatureGen
import com.welsalia.xbean.XBean
import com.welsalia.xbean.XData
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 使用Gson解析json，直接生成对象
 *
 */
abstract class XNetMessage<T : XData, B : XBean<T>>(cb: AsyncActionCallback, map: HashMap<String, String>?) : SessionManager.BaseSessionHttpMsg2(false) {

    private var signParams: HashMap<String, String>? = map

    private var textParams: HashMap<String, String>? = null

    private val callback = object : AsyncActionCallback {
        override fun onResult(errorCode: Int, checkobj: Any?) {
            if (errorCode == 2) {
                checkobj?.let {
                    try {
                        parseBean(checkobj.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            cb.onResult(errorCode, checkobj)
        }
    }

    /**
     * These calls run inside this class's constructor, before any subclass property is
     * initialized.
     */
    init {
        setCallback(callback)
        build()
    }

    override fun getGetTextParam(): Map<String, String>? {
        return textParams
    }

    override fun getPostTextParam(): String? {
        return signParams?.let { SignatureGen.sign(it) }
    }

    override fun onRawResultContent(content: String?): Int {
        if (!TextUtils.isEmpty(content)) {
            try {
                val bean = parseBean(content!!)
                if (bean?.status == 200) {
                    setResultObject(bean.data)
                    return 1
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return 2
    }

    fun parseBean(content: String): B {
        return Gson().fromJson(content, getBeanType())
    }

    /**
     * Reads the second type argument of the direct superclass, so a concrete subclass must extend
     * XNetMessage directly with concrete types; XNetMessage<MyData, XBean<MyData>> yields
     * XBean<MyData>.
     */
    private fun getBeanType(): Type {
        return (this::class.java.genericSuperclass as ParameterizedType).actualTypeArguments[1]
    }
}
