/*
 * Forwards every async result to the fragment's anchorHandler as a message with what 7, the result
 * code in arg1 and the payload in obj; nothing is sent while the handler is null.
 */
package com.cmcm.user.personal.fragment

import android.os.Message
import com.cmcm.user.account.AsyncActionCallback

class AnchorMessageCallback(private val fragment: UserInfoFragment) : AsyncActionCallback {

    override fun onResult(resultCode: Int, obj: Any?) {
        val msg: Message = Message.obtain()
        msg.what = 7
        msg.obj = obj
        msg.arg1 = resultCode
        if (fragment.anchorHandler != null) {
            fragment.anchorHandler!!.sendMessage(msg)
        }
    }
}
