/*
 * Turns the purchase callback into a MSG_BUY_RESULT message, so BuyConfirmDialog handles it on its
 * handler's thread.
 */
package com.cmcm.game.trivia.view

import android.os.Message
import com.cmcm.user.account.AsyncActionCallback

/**
 * Passes the purchase result on to the dialog's handler.
 */
internal class ResultForwarder(private val dialog: BuyConfirmDialog) : AsyncActionCallback {

    override fun onResult(i: Int, o: Any?) {
        // Message.obtain reuses a pooled message.
        val message = Message.obtain()
        message.arg1 = i
        message.obj = o
        message.what = BuyConfirmDialog.Companion.MSG_BUY_RESULT
        dialog.handler.sendMessage(message)
    }
}
