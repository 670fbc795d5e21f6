/*
 * Returns the request time and an HMAC-MD5 signature over uid, the hashed Android id, vid and that
 * time, in that order.
 */
package com.cmcm.pullnew.util

import com.cmcm.BloodEyeApplication
import com.cmcm.shorts.utils.Commons
import com.cmcm.user.account.AccountManager
import com.cmcm.util.HMac

/**
 * Builds the timestamp (in seconds) and signature parameters for task reports.
 */
object TaskReportUtil {

    @JvmStatic
    fun buildReportParams(vid: String): Array<String> {
        val s = System.currentTimeMillis().toString()
        // Keeps the first ten digits of the millisecond time, so 1700000000123 gives 1700000000
        // seconds.
        val requestTime = s.substring(0, 10)
        val uid = AccountManager.getInstance().uid
        val safeid = Commons.getAndroidIdMd5(BloodEyeApplication.getInstance())
        val sign = HMac.hmacMd5(uid + safeid + vid + requestTime)
        return arrayOf(requestTime, sign)
    }
}
