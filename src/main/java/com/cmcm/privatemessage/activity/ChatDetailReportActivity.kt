/*
 * Lists reasons for reporting a chat partner. The partner id is read from the Intent, six reason
 * items with numeric codes are built from string resources, and a RecyclerView shows them through
 * a ReportAdapter that receives both the id and the list. The back area finishes the screen.
 */
package com.cmcm.privatemessage.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.privatemessage.adapter.ReportAdapter
import com.cmcm.privatemessage.adapter.chatitem.ChatReportItem
import com.cmcm.shorts.R

class ChatDetailReportActivity : BaseActivity() {

    /**
     * Partner id from the Intent, null when the extra is missing.
     */
    private var userId: String? = null

    companion object {
        private val EXTRA_USERID: String = "extra_userid"

        fun getExtraUseridKey(): String {
            return EXTRA_USERID
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the adapter is built, so userId is already set when it is passed in below.
        parseIntent()
        setContentView(R.layout.chat_detail_report_layout)
        findViewById<LinearLayout>(R.id.left_area).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                this@ChatDetailReportActivity.finish()
            }
        });
        findViewById<TextView>(R.id.title_text).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title_right).visibility = View.GONE
        findViewById<TextView>(R.id.title_left).visibility = View.GONE
        findViewById<TextView>(R.id.title_text).setText(R.string.chat_report_title)
        // Reasons 1 to 5 are the specific categories; "other" uses code 0 but sits last in the
        // list.
        val datalist: MutableList<ChatReportItem> = arrayListOf(
                ChatReportItem(resources.getString(R.string.chat_report_threats), 1),
                ChatReportItem(resources.getString(R.string.chat_report_sexual), 2),
                ChatReportItem(resources.getString(R.string.chat_report_spam), 3),
                ChatReportItem(resources.getString(R.string.chat_report_graphic), 4),
                ChatReportItem(resources.getString(R.string.chat_report_illegal), 5),
                ChatReportItem(resources.getString(R.string.chat_report_other), 0)
        )
        findViewById<RecyclerView>(R.id.report_recyclerview).setLayoutManager(LinearLayoutManager(this))
        findViewById<RecyclerView>(R.id.report_recyclerview).setAdapter(ReportAdapter(this,userId,datalist))

    }

    override fun parseIntent(): Boolean {
        // Reads the key under which ChatDetailActivity puts the partner uid.
        userId = intent.getStringExtra(ChatDetailReportActivity.EXTRA_USERID)
        return super.parseIntent()
    }

}
