/*
 * Handles a block request's result: on result code 1 it flips the fragment's blocked flag, sets
 * any loaded account info's blockState to 1, then shows a toast and reports a tracer event.
 */
package com.cmcm.user.personal.fragment

import android.widget.Toast
import com.cm.common.run.MainThreadHandler
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.shorts.R
import com.cmcm.user.account.AsyncActionCallback

 class BlockUserCallback(private val fragment: UserInfoFragment) : AsyncActionCallback {

    override fun onResult(resultCode: Int, obj: Any?) {
        if (resultCode == 1) {
            fragment.isBlockedFlag = !fragment.isBlockedFlag

            if (fragment.accountInfo != null) {
                fragment.accountInfo!!.blockState = 1
            }

            // Posting through MainThreadHandler puts the toast and the report on the main thread,
            // whichever thread delivers onResult.
            MainThreadHandler.post(object : Runnable {
                override fun run() {
                    // The tracer reads accountInfo when the runnable runs, so fuserid is null if
                    // accountInfo is null by then.
                    Toast.makeText(BloodEyeApplication.getInstance().applicationContext, R.string.block_anchor,
                            Toast.LENGTH_SHORT).show()
                    // add tracer
                    BaseTracerImpl("shorts_black_add")
                            .put("fuserid", fragment.accountInfo?.uid)
                            .put("action", 1)
                            .report()
                }
            })
        }
    }

}
