/*
 * Receives a presenter's mode, result code and data, returning a Boolean.
 */
package com.welsalia.xpresenter

import com.welsalia.xbean.XData

interface OnInterceptResponse {
    fun <T : XData> intercept(
        presenter: XPresenter<T>,
        mode: Int,
        code: Int,
        data: Any?
    ): Boolean
}
