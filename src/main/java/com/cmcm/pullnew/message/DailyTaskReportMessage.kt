/*
 * Sends a daily task report for the given uid as the GET parameter tuid, with no POST body. The
 * constructor sets the callback before calling build().
 */
package com.cmcm.pullnew.message

import com.cmcm.shorts.utils.ServerAddressUtils
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.account.SessionManager

/**
 *
 * @描述 每日任务上报
 *
 */
class DailyTaskReportMessage(private val uid: String, private val cb: AsyncActionCallback) : SessionManager.BaseSessionHttpMsg2(false) {
    init {
        setCallback(cb)
        build()
    }

    override fun getBaseUrl(): String {
        return ServerAddressUtils.PULL_NEW_DAILY_TASK_REPORT
    }

    /**
     * The reply body is never read, and 0 is returned for any content.
     */
    override fun onRawResultContent(content: String?): Int {
        return 0
    }

    override fun getGetTextParam(): Map<String, String> {
        return mapOf(Pair("tuid", uid))
    }

    override fun getPostTextParam(): String? {
        return null
    }


}
