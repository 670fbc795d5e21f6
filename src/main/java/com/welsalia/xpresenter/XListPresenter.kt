/*
 * Drives a paged list on top of XPresenter: interceptLoad turns a load mode into a page number,
 * onResult turns the reply into a data, empty or end-of-list outcome, and the other overrides call
 * display callbacks in fixed orders. Mode 1 means refresh from page 1, and any other mode loads
 * the next page. pageIndex and hasMore persist between loads, so a load-more continues from the
 * last successful page and stops once a reply reports no more pages.
 */
package com.welsalia.xpresenter

import com.welsalia.xbean.XData
import com.welsalia.xbean.XListData

abstract class XListPresenter<D : XData, L : XListData<D>> : XPresenter<L>() {
    private var pageIndex = 1

    private var hasMore = true
    /**
     * 刷新时是否先通知界面进入加载状态
     */
    private var autoRefresh = true

    abstract fun buildParams(presenter: XPresenter<L>, parameters: HashMap<String, String>)

    /**
     * Returns true only when no further page exists, after sending code 5 with no data; otherwise
     * it returns false with parameters filled. Example: a refresh sends page 1, then two load-more
     * calls send page 2 and page 3.
     */
    override fun interceptLoad(
        presenter: XPresenter<L>,
        mode: Int,
        parameters: HashMap<String, String>
    ): Boolean {
        if (mode == 1) {
            pageIndex = 1
            hasMore = true
        } else {
            if (!hasMore) {
                busy = false
                sendEmpty(5)
                return true
            }
            pageIndex++
        }

        parameters["page"] = pageIndex.toString()

        if (mode == 1 && autoRefresh) {
            notifyLoadStart(presenter)
        }

        // Runs after page is set, so buildParams can read or overwrite it.
        buildParams(presenter, parameters)
        return false
    }

    open fun notifyLoadStart(presenter: XPresenter<L>) {
        display?.onPageStart(presenter)
        display?.onEmpty(presenter)
        display?.onLoadingEnd(presenter)
        display?.onErrorShow(presenter)
        display?.onContentShow(presenter)
        display?.onDismiss(presenter)
    }

    override fun onLoad(presenter: XPresenter<L>, mode: Int) {
        display?.onPageEnd(presenter)
        display?.onEmpty(presenter)
        display?.onContentShow(presenter)
        display?.onDismiss(presenter)

        if (mode == 1) {
            display?.onRefreshStart(presenter)
            display?.onErrorShow(presenter)
        } else {
            display?.onLoadingEnd(presenter)
            display?.onContentHide(presenter)
        }
    }

    override fun onPrepare(presenter: XPresenter<L>, mode: Int) {
        notifyResult(presenter, mode)
    }

    override fun onFinish(presenter: XPresenter<L>, mode: Int) {
        notifyResult(presenter, mode)
    }

    /**
     * Shared by onPrepare and onFinish; a refresh ends with onFinish and onDismiss, while a
     * load-more ends with onErrorHide and onContentShow.
     */
    private fun notifyResult(presenter: XPresenter<L>, mode: Int) {
        display?.onPageEnd(presenter)
        display?.onEmpty(presenter)
        display?.onLoadingEnd(presenter)
        display?.onErrorShow(presenter)

        if (mode == 1) {
            display?.onFinish(presenter)
            display?.onDismiss(presenter)
        } else {
            display?.onErrorHide(presenter)
            display?.onContentShow(presenter)
        }
    }


    /**
     * Code 1 is success and code 2 failure, and other codes are ignored; a null result on a
     * load-more sends nothing.
     */
    override fun onResult(presenter: XPresenter<L>, mode: Int, code: Int, data: Any?) {
        when (code) {
            1 -> {
                if (data == null) {
                    if (mode == 1) {
                        sendEmpty(4)
                    }
                } else {
                    val result = data as L
                    hasMore = result.hasMore()

                    // Emptiness is judged by the reply's own page field, so an empty list on page
                    // 2 still goes out as data. When hasnext isn't 1, code 5 is sent and the next
                    // load-more stops in interceptLoad.
                    if (result.page == 1 && result.list.size == 0) {
                        sendEmpty(4)
                    } else {
                        if (hasMore) {
                            sendData(1, result)
                        } else {
                            sendData(5, result)
                        }
                    }
                }
            }
            2 -> {
                // Undoes the increment from interceptLoad so the next load-more asks for the same
                // page again; a failed page 3 leaves pageIndex at 2.
                if (mode != 1) {
                    pageIndex--
                }
                sendEmpty(2)
            }
        }
    }

    override fun onData(presenter: XPresenter<L>, mode: Int, data: L) {

        display?.onData(presenter, mode, data)
        display?.onLoadingStart(presenter)
        display?.onContentShow(presenter)
        display?.onPageEnd(presenter)
        display?.onLoadingEnd(presenter)
        display?.onErrorShow(presenter)
        display?.onDismiss(presenter)
    }

    override fun onCustomMessage(presenter: XPresenter<L>, mode: Int, code: Int, data: Any?) {
        when (code) {
            5 -> {
                // data is the L that onResult sent with code 5, or null when interceptLoad made no request.
                val result = data as L?
                if (result != null) {
                    // Only the case with a result calls onData; both cases then run the same
                    // end-of-list callbacks, passing this rather than presenter.
                    display?.onData(this, mode, result)
                }
                display?.onLoadingStart(this)
                display?.onContentShow(this)
                display?.onPageEnd(this)
                display?.onLoadingEnd(this)
                display?.onContentHide(this)
                display?.onDismiss(this)
            }
        }
    }

    /**
     * The flag is kept, so it also governs any later mode 1 load.
     */
    fun refresh(autoRefresh: Boolean) {
        this.autoRefresh = autoRefresh
        load(1)
    }
}
