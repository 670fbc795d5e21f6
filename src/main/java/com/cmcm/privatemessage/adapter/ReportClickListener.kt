/*
 * Handles a tap on one report row. With no network it shows an error toast and stops. Otherwise it
 * logs a tracer event, then either opens a mail app or queues a ReportBlockMsg on HttpManager,
 * whose result goes to ReportResultCallback.
 */
package com.cmcm.privatemessage.adapter

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import com.cm.common.http.HttpManager
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.privatemessage.msg.ReportBlockMsg
import com.cmcm.shorts.R
import com.cmcm.user.account.AccountManager
import com.cmcm.util.NetworkUtil

internal class ReportClickListener(private val adapter: ReportAdapter, private val position: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (!NetworkUtil.isNetworkAvailable(adapter.activity)) {
            Toast.makeText(adapter.activity, R.string.net_err, Toast.LENGTH_SHORT).show()
            return
        }

        val tracerImpl = BaseTracerImpl("shorts_chat_report")
        // The type field is one-based, so position 0 is logged as type 1.
        tracerImpl.putString("tuid", AccountManager.getInstance().uid).putString("to_uid", adapter.toUid).putInt("type", position + 1).report()
        // The last entry opens a mail to the support address; the others are sent as a report reason.
        if (position == adapter.itemCount - 1) {
            val intent = Intent(Intent.ACTION_SENDTO)
            val recipients = arrayOf("report@mail.example")
            val mailUri = String.format("mailto:%s", "report@mail.example")
            intent.data = Uri.parse(mailUri)
            intent.putExtra(Intent.EXTRA_EMAIL, recipients)
            // The intent is started only when some activity can handle it; otherwise the tap does
            // nothing more.
            if ((intent.resolveActivity(adapter.activity.packageManager)) != null) {
                adapter.activity.startActivity(intent)
            }
        } else {
            // Sends the tapped item's reasonId together with the target uid, so the item order
            // decides which reason each position reports.
            val msg = ReportBlockMsg(adapter.toUid, adapter.items[position].reasonId, ReportResultCallback(adapter))
            HttpManager.getInstance().add(msg)
        }
    }
}
