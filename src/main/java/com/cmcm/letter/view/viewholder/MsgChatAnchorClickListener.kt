/*
 * Click listener that opens the anchor page for the session partner's user id, using the holder's
 * context and passing null and 28 as the other arguments.
 */
package com.cmcm.letter.view.viewholder

import android.view.View

import com.cmcm.letter.data.IMSession
import com.cmcm.user.AnchorAct

class MsgChatAnchorClickListener(private val holder: MsgChatHolder,
                                 private val session: IMSession) : View.OnClickListener {

    override fun onClick(v: View) {
        AnchorAct.start(holder.context, session.sessionUserInfo.userId, null, 28)
    }
}
