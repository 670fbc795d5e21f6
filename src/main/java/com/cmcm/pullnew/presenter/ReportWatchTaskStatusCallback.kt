/*
 * Turns a task-status reply into a view update for the presenter's view, posted to the main
 * thread; non-success codes are dropped.
 */
package com.cmcm.pullnew.presenter

import com.cm.common.run.MainThreadHandler
import com.cmcm.pullnew.bean.ReportBean
import com.cmcm.user.account.AsyncActionCallback

/**
 * Updates the task-progress UI after a task status request succeeds.
 */
class ReportWatchTaskStatusCallback(
    private val presenter: ReportWatchPresenter
) : AsyncActionCallback {

    override fun onResult(errorCode: Int, obj: Any?) {
        if (errorCode != 1) {
            return // SUCCESS
        }
        MainThreadHandler.post(Runnable {
            // A null bean yields status 0 with counts "0", not the empty strings that
            // ReportWatchPresenter uses.
            val reportBean = obj as ReportBean?
            presenter.view?.updateTaskStatus(
                reportBean?.task_status ?: 0,
                reportBean?.task_count ?: "0",
                reportBean?.task_sum ?: "0"
            )
        })
    }
}
