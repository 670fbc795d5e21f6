/*
 * Requests the day sign-in list, one request at a time, and hands the result to view on the main
 * thread. On success it also stores in typeIds the type_id of each finished DayTaskBean as a
 * comma-separated list.
 */
package com.cmcm.pullnew.presenter

import android.app.Activity

import com.cm.common.http.HttpManager
import com.cm.common.run.MainThreadHandler
import com.cmcm.pullnew.bean.BaseSignInItem
import com.cmcm.pullnew.bean.DayTaskBean
import com.cmcm.pullnew.message.DaySignInMsg
import com.cmcm.user.account.AsyncActionCallback

/**
 * Loads the day sign-in list via [DaySignInMsg] and passes it to the [IView].
 */
class SignInPresenter(
    private val activity: Activity
) : AsyncActionCallback {

    @JvmField
    var view: IView<ArrayList<BaseSignInItem>>? = null
    /**
     * Blocks overlapping signIn calls until onResult clears it, whatever the error code.
     */
    private var loading = false

    fun signIn() {
        if (loading) {
            return
        }
        loading = true
        HttpManager.getInstance().add(DaySignInMsg(activity, this))
    }

    override fun onResult(errorCode: Int, obj: Any?) {
        loading = false
        // Codes other than 1 and 2 post nothing to the view.
        when (errorCode) {
            1 -> { // SUCCESS
                val dataList = obj as ArrayList<BaseSignInItem>
                typeIds = ""
                for (tempItem in dataList) {
                    if (tempItem is DayTaskBean && tempItem.finish_status == 1) {
                        typeIds += tempItem.type_id + ","
                    }
                }
                // Drops the trailing comma: finished ids "3" and "7" build "3,7," which becomes
                // "3,7"; with no finished items it stays empty.
                if (typeIds.endsWith(",")) {
                    typeIds = typeIds.substring(0, typeIds.length - 1)
                }
                MainThreadHandler.post(Runnable { view?.onDataLoaded(dataList) })
            }
            2 -> { // FAIL
                MainThreadHandler.post(Runnable { view?.onLoadFailed() })
            }
        }
    }

    @JvmField
    var typeIds: String = ""
    private var tag: String = ""
}
