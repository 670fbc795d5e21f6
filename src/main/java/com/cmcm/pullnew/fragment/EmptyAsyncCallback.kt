/*
 * Callback that ignores every result, for requests whose reply is unused.
 */
package com.cmcm.pullnew.fragment

import com.cmcm.user.account.AsyncActionCallback

object EmptyAsyncCallback : AsyncActionCallback {
    override fun onResult(what: Int, `object`: Any?) {
    }
}
