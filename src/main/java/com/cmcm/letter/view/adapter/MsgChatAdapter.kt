package com.cmcm.letter.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cmcm.letter.data.IMSession
import com.cmcm.letter.view.viewholder.MsgChatClickListener
import com.cmcm.letter.view.viewholder.MsgChatHolder
import com.cmcm.shorts.R
import com.nostra13.universalimageloader.core.ImageLoader

/**
 * The paid-chat sessions of the message centre: partner avatar and name, last message, time,
 * unread count and the session's total COC. A tap opens the chat.
 */
class MsgChatAdapter(val context: Context?) : RecyclerView.Adapter<MsgChatHolder>() {

    val sessions: MutableList<IMSession> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MsgChatHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.msg_chat_item, parent, false)
        return MsgChatHolder(parent.context, view)
    }

    override fun onBindViewHolder(holder: MsgChatHolder, position: Int) {
        val session = sessions[position]
        holder.session = session
        val user = session.sessionUserInfo
        holder.nameText?.text = user?.userNickName ?: ""
        holder.msgText?.text = session.lastMsg ?: ""
        holder.timeText?.text = if (session.onLineTime > 0) DateUtils.getRelativeTimeSpanString(session.onLineTime) else ""
        if (session.unreadCount > 0) {
            holder.topDot?.visibility = View.VISIBLE
            holder.topDot?.text = session.unreadCount.toString()
        } else {
            holder.topDot?.visibility = View.GONE
        }
        if (session.totalCOC.isNullOrEmpty()) {
            holder.cocLayout?.visibility = View.GONE
        } else {
            holder.cocLayout?.visibility = View.VISIBLE
            holder.cocPriceText?.text = session.totalCOC
        }
        holder.headImage?.setImageResource(R.drawable.default_icon)
        if (!user?.icon.isNullOrEmpty()) {
            ImageLoader.getInstance().displayImage(user?.icon, holder.headImage)
        }
        if (user != null) {
            holder.itemView.setOnClickListener(MsgChatClickListener(holder, session))
        }
    }

    override fun getItemCount(): Int = sessions.size

    /** Puts a changed total COC or unread count on the listed session of the same partner. */
    fun updateSession(session: IMSession) {
        val uid = session.sessionUserInfo?.userId ?: return
        val index = sessions.indexOfFirst { it.sessionUserInfo?.userId == uid }
        if (index < 0) {
            return
        }
        val listed = sessions[index]
        when (session.updateDataType) {
            IMSession.UPDATE_DATA_TOTAL_COC -> listed.totalCOC = session.totalCOC
            IMSession.UPDATE_DATA_UNREAD_COUNT -> listed.unreadCount = session.unreadCount
            IMSession.UPDATE_DATA_ALL -> {
                listed.totalCOC = session.totalCOC
                listed.unreadCount = session.unreadCount
            }
        }
        notifyItemChanged(index)
    }
}
