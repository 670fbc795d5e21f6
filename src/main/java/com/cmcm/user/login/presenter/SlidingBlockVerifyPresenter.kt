/*
 * Drives the slider check at login. The no-argument checkSliding fetches a picture, and the
 * three-argument one submits the user's slide. Each queues an HTTP message whose
 * AsyncActionCallback turns the result into a Handler message, so Callback methods run on the
 * handler's thread. failureCount and verifyExceeded are shared with SlidingMessageCallback and
 * count failed submits in a row. destroy() drops pending messages and nulls the handler, after
 * which late results are ignored because each callback returns when the handler is null.
 */
package com.cmcm.user.login.presenter

import android.content.Context
import android.os.Handler
import android.os.Message
import com.cm.common.http.HttpManager
import com.cmcm.shorts.R
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.login.model.bean.SlidingProtectBean
import com.cmcm.user.login.model.message.SlidingProtectMessage
import com.cmcm.user.login.model.message.SlipCheckMessage
import com.cmcm.user.login.presenter.util.LoginDataHelper
import com.cmcm.util.NetworkUtil
import com.cmcm.util.ToastUtils

class SlidingBlockVerifyPresenter(var context: Context, callback: Callback) {
    companion object {
        interface Callback {
            fun onVerified()
            fun onError(errMsg: String)
            fun setLoading(loading: Boolean, isLogin: Boolean)
            fun onLoginRequired()
            fun onSlipCheckResult(result: Any?)
        }
    }

    // 验证次数超限后不再提示操作频繁
    @Volatile
    var verifyExceeded = false

    // 进度条验证故障次数
    @Volatile
    internal var failureCount = 0

    internal val MSG_RESULT = 1000
    internal val MSG_REQUEST_FAILED = 1001
    internal val MSG_SUCCESS = 1002
    internal val MSG_FAILED = 1003
    val MSG_EXCEEDED = 1004
    internal val MSG_TOO_MANY_ATTEMPTS = 1005

    var mCallback: Callback? = callback

    /**
     * Handler() with no argument binds to the Looper of the thread that constructs the presenter,
     * and every Callback call happens there.
     */
    var handler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (null == msg) {
                return
            }
            when (msg.what) {
                MSG_SUCCESS -> {
                    mCallback?.setLoading(false, false)
                    mCallback?.onVerified()
                }
                MSG_FAILED,
                MSG_EXCEEDED -> {
                    mCallback?.setLoading(false, false)
                    mCallback?.onError(msg.obj as String)
                }
                MSG_RESULT -> {
                    mCallback?.onSlipCheckResult(msg.obj)
                }
                MSG_REQUEST_FAILED -> {
                    mCallback?.onLoginRequired()
                }
                MSG_TOO_MANY_ATTEMPTS -> {
                    // Five failures in a row land here. Fetching a new picture resets failureCount
                    // to 0 once that request answers.
                    ToastUtils.showToast(context.resources.getString(R.string.operate_failed_to_try))
                    // 重新获取滑块验证图片
                    checkSliding()
                }
            }
        }
    }

    // 获取滑块验证图片
    fun checkSliding() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            ToastUtils.showToast(context.resources.getString(R.string.net_err))
            return
        }

        // Without login info no request is made, and MSG_REQUEST_FAILED makes the handler call
        // onLoginRequired.
        val mLoginInfo = LoginDataHelper.getInstance().loginInfo
        if (mLoginInfo == null) {
            val msg = handler!!.obtainMessage()
            msg.what = MSG_REQUEST_FAILED
            handler?.sendMessage(msg)
            return
        }

        // 显示加载动画
        mCallback?.setLoading(true, true)

        val callback = object : AsyncActionCallback {
            override fun onResult(result: Int, obj: Any?) {
                // 重置故障次数
                failureCount = 0
                val msg = handler?.obtainMessage() ?: return
                // A result of 1 passes the parsed SlipCheckPicBean to onSlipCheckResult; any other
                // result is handled like a missing login.
                if (result == 1) {
                    msg.what = MSG_RESULT
                    msg.obj = obj
                } else {
                    msg.what = MSG_REQUEST_FAILED
                }
                handler?.sendMessage(msg)
            }
        }
        val message = SlipCheckMessage(LoginDataHelper.getInstance().loginInfo.ssoToken,callback)
        HttpManager.getInstance().add(message)
    }

    /**
     * Sends where the user slid the block to (percent of the picture width) for the picture id;
     * five failed tries in a row bring a new picture.
     */
    fun checkSliding(mobile: String?, id: String, percent: String) {
        val mLoginInfo = LoginDataHelper.getInstance().loginInfo
        if (mLoginInfo == null) {
            handler?.sendEmptyMessage(MSG_REQUEST_FAILED)
            return
        }
        mCallback?.setLoading(true, false)
        val callback = object : AsyncActionCallback {
            override fun onResult(result: Int, obj: Any?) {
                val msg = handler?.obtainMessage() ?: return
                if (result == 1) {
                    failureCount = 0
                    msg.what = MSG_SUCCESS
                } else {
                    // Example: the first four failures send MSG_FAILED with the server msg, or ""
                    // when there is no bean. The fifth sends MSG_TOO_MANY_ATTEMPTS, which shows a
                    // toast and fetches a new picture instead of an error.
                    failureCount++
                    if (failureCount >= 5) {
                        msg.what = MSG_TOO_MANY_ATTEMPTS
                    } else {
                        msg.what = MSG_FAILED
                        msg.obj = (obj as? SlidingProtectBean)?.msg ?: ""
                    }
                }
                handler?.sendMessage(msg)
            }
        }
        // A null mobile is sent as an empty string.
        HttpManager.getInstance().add(SlidingProtectMessage(mLoginInfo.ssoToken, mobile ?: "", id, percent, callback))
    }

    /**
     * After this, no Callback method is called for requests still in flight.
     */
    fun destroy() {
        handler?.removeCallbacksAndMessages(null)
        handler = null
    }
}
