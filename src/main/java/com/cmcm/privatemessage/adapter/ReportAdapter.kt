/*
 * Shows a list of report reasons in a RecyclerView, one row per ChatReportItem, and sends each
 * row's click to a ReportClickListener built from this adapter and the row position. The listener
 * reads activity, toUid, items and itemCount back from this adapter, so these fields are the
 * shared state of the click path.
 */
package com.cmcm.privatemessage.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import com.cmcm.privatemessage.adapter.chatitem.ChatReportItem
import com.cmcm.shorts.R

class ReportAdapter(val activity: Activity, val toUid: String?, val items: MutableList<ChatReportItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val root = LayoutInflater.from(activity).inflate(R.layout.item_chat_report, parent, false)
        return ChatViewHolder(root)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ChatViewHolder
        val item = items[position]
        viewHolder.textView?.text = item.name

        // A new listener is made on each bind so that it captures this row's position, and the
        // listener treats the last position differently from the others.
        viewHolder.container?.setOnClickListener(ReportClickListener(this, position))
    }

    class ChatViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textView: TextView?
        var container: View?

        init {
            textView = itemView.findViewById(R.id.chat_report_item)
            container = itemView
        }
    }
}
