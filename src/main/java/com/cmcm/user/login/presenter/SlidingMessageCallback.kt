/*
 * Turns a SlidingProtectBean result into handler messages for the presenter and updates the
 * presenter's shared failure counters. Status "200" means success and resets the count. "444"
 * marks verification as exceeded. Anything else, including a result that is not a bean, counts as
 * one more failure.
 */
package com.cmcm.user.login.presenter

import com.cmcm.shorts.R
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.login.model.bean.SlidingProtectBean

/**
 * SlidingMessage 请求结果回调
 */

class SlidingMessageCallback(private val presenter: SlidingBlockVerifyPresenter) : AsyncActionCallback {
    override fun onResult(result: Int,obj: Any?) {
        val msg = presenter.handler?.obtainMessage() ?: return

        var errMsgResId = R.string.sliding_block_verify_failed
        if (obj is SlidingProtectBean) {
            val message = obj

            if ("200" == message.status) {
                // 重置故障次数
                presenter.failureCount = 0
                msg.what = presenter.MSG_SUCCESS
            } else if ("444" == message.status) {
                // Nothing here resets this, so once it is set the too-many-attempts refresh below
                // stays off.
                presenter.verifyExceeded = true
                msg.what = presenter.MSG_EXCEEDED
                errMsgResId = R.string.verify_exceeded_the_number
                msg.obj = presenter.context.resources.getString(errMsgResId)
            } else {
                // 失败次数+1
                presenter.failureCount++
                msg.what = presenter.MSG_FAILED
                msg.obj = presenter.context.resources.getString(errMsgResId)
            }
        } else {
            // 失败次数+1
            presenter.failureCount++
            msg.what = presenter.MSG_FAILED
            msg.obj = presenter.context.resources.getString(errMsgResId)
        }
        // This is sent before the check below, so on a fifth failure the handler first reports the
        // error and then fetches a new picture.
        presenter.handler?.sendMessage(msg)

        // 如果失败次数达到5次，提示操作频繁，请稍后再试
        if (!presenter.verifyExceeded && presenter.failureCount >= 5) {
            val mFailMsg = presenter.handler?.obtainMessage() ?: return
            mFailMsg.what = presenter.MSG_TOO_MANY_ATTEMPTS
            presenter.handler?.sendMessage(mFailMsg)
        }
    }
}
