/*
 * Combines several child presenters on one page and shows content only once every child's refresh
 * has succeeded. Each child's response passes through intercept, which tracks successful refreshes
 * in readyPresenters and posts messages to a main-thread Handler that then calls the display. A
 * failed refresh clears the tracking and ends the page through dispatchFinish.
 */
package com.welsalia.xpresenter

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Parcelable
import com.welsalia.xbean.XData

/**
 * 多页面组合的页面加载控制
 */
class XPackPresenter : OnInterceptResponse, XIPresenter {
    var display: XPackDisplay<in XData>? = null

    var busy: Boolean = false
    private var finished: Boolean = false

    val presenters = arrayListOf<XIPresenter>()
    private var state = 1

    /**
     * Children whose refresh (mode 1) succeeded; the list is cleared once all have or any fails.
     */
    private val readyPresenters = arrayListOf<XIPresenter>()

    override fun <T : XData> intercept(
        presenter: XPresenter<T>,
        mode: Int,
        code: Int,
        data: Any?
    ): Boolean {
        when (code) {
            1 -> {
                if (mode == 1) {
                    if (!readyPresenters.contains(presenter)) {
                        readyPresenters.add(presenter)
                    }
                    // presenters must hold every child for this count to match; with three
                    // children, the third distinct success triggers message 1, and a repeated
                    // success from one child is not counted twice.
                    if (readyPresenters.size == presenters.size) {
                        val msg = Message.obtain()
                        msg.what = 1
                        msg.obj = data as Parcelable?
                        handler.sendMessage(msg)
                        readyPresenters.clear()
                    }
                }
                presenter.onResult(presenter, mode, 1, data)
            }
            2 -> {
                if (mode == 1) {
                    readyPresenters.clear()
                    handler.sendEmptyMessage(2)
                    presenter.sendEmpty(6)
                } else {
                    presenter.onResult(presenter, mode, code, data)
                }
            }
        }
        busy = false
        return true
    }

    /**
     * Bound to the main Looper, so display calls run on the main thread whichever thread called
     * intercept; messages 3 and 4 are never sent in this class.
     */
    private val handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                1 -> {
                    display?.onLoadingStart(this@XPackPresenter)
                    display?.onContentShow(this@XPackPresenter)
                    display?.onPageEnd(this@XPackPresenter)
                    display?.onLoadingEnd(this@XPackPresenter)
                }
                2 -> dispatchFinish()
                3 -> dispatchFinish()
                4 -> Unit
            }

            busy = false
        }
    }

    /**
     * finished is never reset here, so the display gets at most one finish sequence per instance.
     */
    fun dispatchFinish() {
        if (!finished) {
            display?.onPageEnd(this@XPackPresenter)
            display?.onEmpty(this@XPackPresenter)
            display?.onLoadingEnd(this@XPackPresenter)
            display?.onFinish(this@XPackPresenter)
            finished = true
        }
    }
}
