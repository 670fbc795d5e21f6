/*
 * Drives a layered screen around a content view. attach finds the root container and content view
 * and creates an XPackPresenter with this delegate as its display. It then adds a loading overlay,
 * shown at once, and, when enabled, a hidden network-error overlay. The XPackDisplay callbacks
 * then switch those views on or off. attach must run before any callback, because every lateinit
 * field is set there.
 */
package com.welsalia.xactivity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.shorts.R
import com.cmcm.view.presenter.NoNetViewPresenter
import com.welsalia.xbean.XData
import com.welsalia.xpresenter.LoadingViewPresenter
import com.welsalia.xpresenter.NoDataViewPresenter
import com.welsalia.xpresenter.XIPresenter
import com.welsalia.xpresenter.XPackDisplay
import com.welsalia.xpresenter.XPackPresenter

abstract class XPackDelegate:XIDelegate<XPackPresenter>,XPackDisplay<XData>{

    /**
     * A new presenter is created on each attach; outside code can read it but not replace it.
     */
    lateinit var dataPresenter:XPackPresenter
        private set
    protected lateinit var contentParentLayout: ViewGroup
        private set
    protected lateinit var contentLayout: View
        private set
    protected lateinit var activity: BaseActivity
        private set
    protected lateinit var rootView: View
        private set

    private var noNetPresenter: NoNetViewPresenter? = null
    private var noDataPresenter: NoDataViewPresenter?=null
    private var loadingPresenter: LoadingViewPresenter? = null


    final override fun attach(activity: BaseActivity, rootView: View) {
        this.activity = activity
        this.rootView = rootView
        // The root view must hold a ViewGroup with id root and a view with id content, or these
        // casts throw.
        contentParentLayout = rootView.findViewById<View>(R.id.root) as ViewGroup
        contentLayout = rootView.findViewById<View>(R.id.content) as View

        dataPresenter = XPackPresenter()
        dataPresenter.display = this as XPackDisplay<XData>

        // This overlay is added before the network-error one, so it comes earlier in the
        // container's child order.
        loadingPresenter = LoadingViewPresenter(inflateLayout(R.layout.loading_layout))
        loadingPresenter?.show()

        setupNetError()

    }


    /**
     * Each call adds a new child that fills the container in both directions, because the view is
     * given MATCH_PARENT in width and height.
     */
    private fun inflateLayout(layoutId: Int): View {
        val view = LayoutInflater.from(activity).inflate(layoutId, null)
        contentParentLayout.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return view
    }

    private fun setupNetError(){
        // When this is disabled, noNetPresenter stays null and later show and hide calls do
        // nothing.
        if(isNetErrorEnabled()){
            noNetPresenter = NoNetViewPresenter(inflateLayout(R.layout.net_error_layout))
            noNetPresenter?.init()
            val style = createNetErrorStyle()
            noNetPresenter?.setTexts(style.tvText,style.btnText)
            // createNetErrorStyle always sets a listener, so the retry wrapper is always installed
            // here.
            if(style.listener != null){
                noNetPresenter?.setOnRetryClickListener(NetErrorClickListener(style))
            }
            // The overlay starts hidden; only onFinish shows it.
            noNetPresenter?.hide()
        }
    }

    private  fun createNetErrorStyle(): XIDelegate.NetErrorStyle{
        val tvText = activity.resources.getString(R.string.notwork_error)
        val btnText = activity.resources.getString(R.string.vcall_host_hint_dialog_button_try)
        // default retry action does nothing
        val listener:View.OnClickListener = object : View.OnClickListener {
            override fun onClick(v: View?) {

            }
        }
        return XIDelegate.NetErrorStyle(tvText,btnText,listener)
    }

    /**
     * The style's listener is read at click time, so changing it later changes the retry action
     * without registering the listener again.
     */
    private class NetErrorClickListener(private val style:XIDelegate.NetErrorStyle):View.OnClickListener{
        override fun onClick(v: View?) {
            val l = style.listener
            l?.onClick(v)
        }

    }

    /**
     * Subclasses return false to leave out the network-error overlay at attach and in onFinish.
     */
    open fun isNetErrorEnabled(): Boolean = true

    final override fun onLoadingStart(presenter: XIPresenter) {
        // onLoadingStart shows the content view, and onEmpty removes it from layout with GONE.
        contentLayout.visibility = View.VISIBLE
    }


    final override fun onEmpty(presenter: XIPresenter) {
        contentLayout.visibility = View.GONE
    }

    final override fun onPageStart(presenter: XIPresenter) {
        loadingPresenter?.show()
    }

    final override fun onPageEnd(presenter: XIPresenter) {
        // This hides the loading overlay by setting its root view's visibility directly.
        loadingPresenter?.mRootView?.visibility = View.GONE
    }

    override fun onRefreshStart(presenter: XIPresenter) {
        noDataPresenter?.view?.visibility = View.VISIBLE
    }

    override fun onLoadingEnd(presenter: XIPresenter) {
        noDataPresenter?.view?.visibility = View.GONE
    }

    override fun onFinish(presenter: XIPresenter) {
        // Example: if the overlay was disabled, setupNetError again builds nothing and the show
        // below is skipped. If it was enabled, the overlay already exists from attach and is
        // simply shown.
        if(noNetPresenter == null){
            setupNetError()
        }
        noNetPresenter?.show()
    }

    final override fun onContentShow(presenter: XIPresenter) {
        // Showing content hides the network-error overlay again.
        noNetPresenter?.hide()
    }

    final override fun onContentHide(presenter: XIPresenter) {
    }

    final override fun onErrorShow(presenter: XIPresenter) {
    }

    final override fun onErrorHide(presenter: XIPresenter) {
    }

    final override fun onDismiss(presenter: XIPresenter) {
    }
}
