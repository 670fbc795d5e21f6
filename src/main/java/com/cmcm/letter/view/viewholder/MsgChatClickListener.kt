/*
 * Handles a tap on a chat row. It clears the partner's unread count in DataController and on the
 * bound session object, then opens the chat screen. It then reports a tracking event with the
 * current uid, the partner id and the session's totalCOC, which falls back to "0" when it is null.
 */
package com.cmcm.letter.view.viewholder

import android.view.View

import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.letter.data.DataController
import com.cmcm.letter.data.IMSession
import com.cmcm.privatemessage.activity.ChatActivity
import com.cmcm.user.account.AccountManager

class MsgChatClickListener(private val holder: MsgChatHolder,
                           private val session: IMSession) : View.OnClickListener {
    override fun onClick(v: View) {
        DataController.getInstance().clearUnreadCount(session.sessionUserInfo.userId)
        // The in-memory session is zeroed as well, so the row's own copy matches the cleared store
        // count.
        session.unreadCount = 0
        // The chat id comes from the holder's session field, not from this listener's session; if
        // that field is null, a null id is passed.
        ChatActivity.start(holder.context,
                holder.session?.sessionUserInfo?.userId)

        BaseTracerImpl("shorts_noty_center").put("action", 1).put("tuid",
                AccountManager.getInstance().getUid()).put("to_uid",
                session.sessionUserInfo.userId).put("coc", session.totalCOC ?: "0")
                .report()
    }
}
