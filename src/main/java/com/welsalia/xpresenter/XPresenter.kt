/*
 * Runs paged network loads and routes their results to the main thread. load(page) records the
 * page, lets the subclass veto or adjust the shared params in interceptLoad, then queues the
 * createRequest result with HttpManager. Responses pass the optional interceptor before reaching
 * onResult. Subclasses then post codes through sendData or sendEmpty, which the main-looper
 * handler routes to the lifecycle hooks.
 */
package com.welsalia.xpresenter

import android.os.Handler
import android.os.Looper
import android.os.Message
import com.cm.common.http.HttpManager
import com.cmcm.user.account.AsyncActionCallback
import com.welsalia.xbean.XBean
import com.welsalia.xbean.XData
import com.welsalia.xmessage.XNetMessage

abstract class XPresenter<T : XData> : XIPresenter {

    var interceptor: OnInterceptResponse? = null // 拦截器可设置
    /**
     * Set in load and cleared only in handleMessage, so loads are refused until some message is
     * posted.
     */
    var busy = false // 标记是否处于忙碌状态
    internal var currentPage = 1 // 默认页码
    var display: XPackDisplay<in T>? = null
    private val params: HashMap<String, String> = HashMap() // 网络请求参数收集器，可自定义到子类

    private val handler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            // Codes 1 to 4 and 6 are reserved; any other code, such as 5, reaches onCustomMessage.
            when (msg.what) {
                WHAT_FINISH -> onFinish(this@XPresenter, currentPage)
                WHAT_PREPARE -> onPrepare(this@XPresenter, currentPage)
                WHAT_LOAD -> this@XPresenter.onLoad(this@XPresenter, currentPage)
                XPresenter.WHAT_VALIDATE -> validate(this@XPresenter)
                // Unchecked cast of msg.obj; sendData is the path that supplies a T.
                WHAT_DATA -> onData(this@XPresenter, currentPage, msg.obj as T)
                else -> this@XPresenter.onCustomMessage(this@XPresenter, currentPage, msg.what, msg.obj)
            }
            // Runs after every message kind, including custom ones.
            busy = false
        }
    }

    protected abstract fun onPrepare(presenter: XPresenter<T>, page: Int)

    protected abstract fun onFinish(presenter: XPresenter<T>, page: Int)

    protected abstract fun onLoad(presenter: XPresenter<T>, page: Int)

    // 显示数据
    protected abstract fun onData(presenter: XPresenter<T>, page: Int, data: T)

    // 每次加载数据之前拦截做一些处理动作
    protected abstract fun interceptLoad(presenter: XPresenter<T>, page: Int, params: HashMap<String, String>): Boolean

    open fun onCustomMessage(presenter: XPresenter<T>, page: Int, what: Int, obj: Any?) {

    }

    // 请求结果异步响应
    abstract fun onResult(presenter: XPresenter<T>, page: Int, code: Int, obj: Any?)

    //创建请求对象直发起请求
    protected abstract fun createRequest(back: AsyncActionCallback, params: HashMap<String, String>): XNetMessage<T, XBean<T>>?

    /**
     * 加载数据。额外的特殊参数请添加到params中。
     */
    fun load(page: Int) {
        if (busy) {
            return
        }
        busy = true
        currentPage = page
        // Returning here leaves busy true until a message is posted.
        if (interceptLoad(this, currentPage, params)) {
            return
        }
        // Captures the page now, so a later load changing currentPage does not change the page
        // this response reports; handler hooks still read currentPage.
        val back = ResponseCallback(currentPage)
        HttpManager.getInstance().add(createRequest(back, params))
    }

    private inner class ResponseCallback(private val page: Int) : AsyncActionCallback {

        override fun onResult(code: Int, obj: Any?) {
            // A true result from the interceptor skips onResult entirely.
            if (interceptor?.intercept(this@XPresenter, page, code, obj) == true) return
            this@XPresenter.onResult(this@XPresenter, page, code, obj)
        }
    }

    fun sendData(what: Int, data: T) {
        val message = Message.obtain()
        message.what = what
        message.obj = data
        handler.sendMessage(message)
    }

    fun sendEmpty(what: Int) {
        handler.sendEmptyMessage(what)
    }

    companion object {

        private val WHAT_DATA = 1
        private val WHAT_PREPARE = 2
        private val WHAT_FINISH = 3
        private val WHAT_LOAD = 4
        private val WHAT_VALIDATE = 6

        // 默认不做处理
        protected fun <T : XData> validate(xPresenter: XPresenter<T>) {
        }
    }

}
