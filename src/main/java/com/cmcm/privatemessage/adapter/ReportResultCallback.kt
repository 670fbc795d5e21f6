/*
 * Receives the outcome of a report request and posts a success toast to the main thread only when
 * error equals 1; every other code is ignored without feedback.
 */
package com.cmcm.privatemessage.adapter

import android.widget.Toast
import com.cm.common.run.MainThreadHandler
import com.cmcm.shorts.R
import com.cmcm.user.account.AsyncActionCallback

internal class ReportResultCallback(private val adapter: ReportAdapter) : AsyncActionCallback {
    override fun onResult(error: Int, data: Any?) {
        if (error == 1) {
            MainThreadHandler.post(object : Runnable {
                override fun run() {
                    Toast.makeText(adapter.activity, R.string.chat_detail_report_success, Toast.LENGTH_SHORT).show()
                }
            })
        }
    }

}
