/*
 * Relays an async result to NewUserGiftWaitActivity's handler as its gift message, carrying arg1
 * and obj; results that arrive after onDestroy are dropped.
 */
package com.cmcm.pullnew.activity

import android.os.Message
import com.cmcm.user.account.AsyncActionCallback

class NewUserGiftWaitCallback(private val activity: NewUserGiftWaitActivity) : AsyncActionCallback{
    //结果返回回调
    override fun onResult(arg1: Int, obj: Any?) {
        val handler = NewUserGiftWaitActivity.getHandler(activity) ?: return
        val msg = handler.obtainMessage()
        msg.what = NewUserGiftWaitActivity.getGiftWaitMsg()
        msg.obj = obj
        msg.arg1 = arg1
        handler.sendMessage(msg)
    }

}
