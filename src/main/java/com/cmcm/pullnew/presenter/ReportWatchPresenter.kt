/*
 * Sends a watch report for a video id through HttpManager and applies a successful reply on the
 * main thread. The reply is read as a ReportBean. It may show a toast and log task completion,
 * then it refreshes the view's task status. After the first success, reportWatch returns at once
 * without sending.
 */
package com.cmcm.pullnew.presenter

import com.cm.common.http.HttpManager
import com.cm.common.run.MainThreadHandler
import com.cmcm.pullnew.bean.ReportBean
import com.cmcm.pullnew.message.ReportWatchMsg
import com.cmcm.pullnew.util.DayTaskReport
import com.cmcm.user.account.AsyncActionCallback

class ReportWatchPresenter(val view: IReportWatchView?) {

    interface IReportWatchView {
        fun updateTaskStatus(status: Int, doneCount: String, maxCount: String)
        fun showToast2(msg: String)
    }

    /**
     * Set only inside the posted success block, so a failed or still pending request leaves it
     * false and a later call sends again.
     */
    private var reportSent = false

    fun reportWatch(vid: String) {
        if (reportSent) return
        val msg = ReportWatchMsg(vid, object : AsyncActionCallback {
            override fun onResult(errorCode: Int, obj: Any?) {
                if (errorCode != 1) return // SUCCESS
                MainThreadHandler.post(Runnable {
                    reportSent = true
                    val reportBean = obj as ReportBean?
                    if (reportBean?.task_status == 1) {
                        val toast = reportBean.task_toast
                        if (!toast.isNullOrEmpty()) {
                            view?.showToast2(toast)
                            DayTaskReport.reportComplete(
                                reportBean.task_type_id,
                                DayTaskReport.firstType
                            )
                        }
                    }
                    // Runs whether or not the toast branch ran; a null bean gives status 0 and
                    // empty counts.
                    view?.updateTaskStatus(
                        reportBean?.task_status ?: 0,
                        reportBean?.task_count ?: "",
                        reportBean?.task_sum ?: ""
                    )
                })
            }
        })
        HttpManager.getInstance().add(msg)
    }
}
