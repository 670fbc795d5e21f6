/*
 * UI callbacks a page display implements; each receives the XIPresenter that triggered it, so a
 * single list presenter and the XPackPresenter combining several can drive the same display.
 */
package com.welsalia.xpresenter

import com.welsalia.xbean.XData

interface XPackDisplay<T : XData> {
    fun onData(presenter: XIPresenter, mode: Int, data: T)
    fun onRefreshStart(presenter: XIPresenter)
    fun onLoadingEnd(presenter: XIPresenter)
    fun onLoadingStart(presenter: XIPresenter)
    fun onEmpty(presenter: XIPresenter)
    fun onPageStart(presenter: XIPresenter)
    fun onPageEnd(presenter: XIPresenter)
    fun onContentShow(presenter: XIPresenter)
    fun onContentHide(presenter: XIPresenter)
    fun onErrorShow(presenter: XIPresenter)
    fun onErrorHide(presenter: XIPresenter)
    fun onDismiss(presenter: XIPresenter)

    fun onFinish(presenter: XIPresenter)

}
