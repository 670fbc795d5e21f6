/*
 * On result code 1, sends the payload to the fragment's anchorHandler as a message with what 4;
 * other result codes are ignored.
 */
package com.cmcm.user.personal.fragment

import android.os.Message
import com.cmcm.user.account.AsyncActionCallback

internal class HandlerForwardCallback(private val fragment: UserInfoFragment) : AsyncActionCallback {

    override fun onResult(resultCode: Int, obj: Any?) {
        if (resultCode == 1) {
            Message.obtain(fragment.anchorHandler, 4, obj).sendToTarget()
        }
    }
}
