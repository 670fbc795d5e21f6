/*
 * View holder for one chat row. Its fields are looked up once through TCommonHolder's cached
 * findView. Click listeners read the context and the bound session from it.
 */
package com.cmcm.letter.view.viewholder

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.cmcm.letter.data.IMSession
import com.cmcm.shorts.R
import com.cmcm.user.view.RoundImageView

class MsgChatHolder(val context: Context, itemView: View) : TCommonHolder(itemView) {
    /**
     * Set by the binding code and left null until then; MsgChatClickListener reads it through safe
     * calls.
     */
    var session : IMSession? = null
    var headImage : RoundImageView? = null
    var nameText : TextView? = null
    var timeText : TextView? = null
    var topDot : TextView? = null
    var cocLayout : LinearLayout? = null
    var cocPriceText : TextView? = null
    var msgText : TextView? = null

    /**
     * findView stores a SparseArray in itemView's tag, so nothing else may put a different object
     * into that tag.
     */
    init {
        headImage = findView(R.id.msg_chat_head)
        nameText = findView(R.id.msg_chat_name)
        timeText = findView(R.id.msg_chat_time)
        topDot = findView(R.id.msg_top_dot)
        cocLayout = findView(R.id.msg_chat_coc_layout)
        cocPriceText = findView(R.id.msg_chat_coc_price)
        msgText = findView(R.id.msg_chat_msg)
    }
}
