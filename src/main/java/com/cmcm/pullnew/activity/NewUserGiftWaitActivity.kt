/*
 * Shows a new-user gift popup only after a server check says it should appear. onCreate shows a
 * loading dialog and queues a GiftIsShowMsg request. The request's NewUserGiftWaitCallback posts
 * the result to NewUserGiftWaitHandler. The handler runs handleGiftMessage on the main thread,
 * which either closes the activity or inflates and sizes the popup and wires its buttons.
 * onDestroy clears the handler and the loading dialog, and results that arrive after that are
 * dropped.
 */
package com.cmcm.pullnew.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cm.common.http.HttpManager
import com.cmcm.pullnew.bean.GiftIsShowBean
import com.cmcm.pullnew.message.GiftIsShowMsg
import com.cmcm.pullnew.presenter.IView
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.login.view.util.LoadingDlgManager
import java.lang.ref.WeakReference

class NewUserGiftWaitActivity : Activity(), IView<GiftIsShowBean> {

    companion object {
        private const val GIFT_WAIT_MSG = 1012

        /**
         * The activity closes unless arg1 is 1, obj is non-null and its is_show is exactly "1"; a
         * null is_show also closes it. The layout is set only after this check, so a hidden gift
         * never appears on screen.
         */
        internal fun handleGiftMessage(act: NewUserGiftWaitActivity, msg: Message?) {
            if (msg == null || msg.arg1 != 1 || msg.obj == null){
                act.closeActivity()
                return
            }
            act.giftInfo = msg.obj as GiftIsShowBean?
            if (null == act.giftInfo || !act.giftInfo?.is_show.equals("1")){
                act.closeActivity()
                return
            }
            act.dismissLoading()
            act.setContentView(R.layout.zzdemo_activity_newuser_gift_wait)
            //设置弹窗大小
            act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.height =
                    DimenUtils.getScreenHeight() * 364 / 640
            // The popup uses a 640-high design grid. With a 1280 px screen its height is
            // 1280*364/640 = 728 and its width is 728*288/364 = 576. The margins below scale from
            // these, e.g. a top margin of 728*105/364 = 210 and a right margin of 576*35/288 = 70.
            act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.width =
                    act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.height * 288 / 364
            //设置文字位置
            act.findViewById<TextView>(R.id.giftWaitNewUser).run {
                val marginParams = layoutParams as ViewGroup.MarginLayoutParams
                marginParams.topMargin = act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.height * 105 / 364
            }
            act.findViewById<TextView>(R.id.giftWaitMax).run {
                val marginParams = layoutParams as ViewGroup.MarginLayoutParams
                marginParams.rightMargin = act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.width * 35 / 288
            }
            act.findViewById<TextView>(R.id.giftWaitPrizeGet).run {
                val marginParams = layoutParams as ViewGroup.MarginLayoutParams
                marginParams.topMargin = act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.height * 30 / 364
            }
            act.findViewById<ImageView>(R.id.giftWaitClose).run {
                val marginParams = layoutParams as ViewGroup.MarginLayoutParams
                // The close icon's top margin is (screen height − box height)/2 + box height,
                // which is the bottom edge of a vertically centred box: 276 + 728 = 1004 on a 1280
                // px screen.
                val top = (DimenUtils.getScreenHeight() - act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.height) / 2
                marginParams.topMargin = top + act.findViewById<LinearLayout>(R.id.giftWaitContanier).layoutParams.height
            }


            act.findViewById<ImageView>(R.id.giftWaitClose).setOnClickListener(object :View.OnClickListener{
                // The timer starts when the listener is created, so a tap within 500 ms of the
                // popup appearing is ignored, as well as quick repeat taps.
                private var lastClickTime: Long = System.currentTimeMillis()

                override fun onClick(v: View) {
                    val current = System.currentTimeMillis()
                    if ((current - lastClickTime) < 500) {
                        return
                    }
                    lastClickTime = System.currentTimeMillis()
                    act.finish()
                }
            })
            act.findViewById<TextView>(R.id.giftWaitPrizeGet).setOnClickListener(object : View.OnClickListener{
                private var lastClickTime: Long = System.currentTimeMillis()

                override fun onClick(v: View) {
                    val current = System.currentTimeMillis()
                    if ((current - lastClickTime) < 500) {
                        return
                    }
                    lastClickTime = System.currentTimeMillis()
                    // Opening the coin screen leaves this one open; this one finishes later in
                    // onActivityResult if RESULT_OK comes back.
                    NewUserGiftCoinActivity.start(act)
                }
            })
        }

        internal fun getGiftWaitMsg(): Int{ return GIFT_WAIT_MSG }

        internal fun getHandler(act: NewUserGiftWaitActivity): NewUserGiftWaitHandler?{
            return act.handler
        }
    }

    private var loadingDlgManager: LoadingDlgManager? = null
    private var handler: NewUserGiftWaitHandler? = null
    private var giftInfo: GiftIsShowBean? = null

    /**
     * The handler holds the activity weakly so a queued message does not keep a finished activity
     * alive. It is built in onCreate, so it runs on the main looper, and it discards messages for
     * a finishing or destroyed activity.
     */
    class NewUserGiftWaitHandler(act: NewUserGiftWaitActivity) : Handler(){
        private val activityRef = WeakReference(act)

        override fun handleMessage(msg: Message) {
            val act: NewUserGiftWaitActivity = activityRef.get()!!
            if (act.isFinishing || act.isDestroyed){
                return
            }
            when(msg.what){
                getGiftWaitMsg() -> handleGiftMessage(act, msg)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        handler = NewUserGiftWaitHandler(this)

        initLoadingDlg()
        initLoadingDlg()
        loadingDlgManager?.run {
            if (this.isShowing){
                return@run
            }
            this.showWithTextRes(R.string.photostrim_tag_str_loading)
        }
        val msg = GiftIsShowMsg(NewUserGiftWaitCallback(this))
        HttpManager.getInstance().add(msg)
    }

    private fun closeActivity(){
        dismissLoading()
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK){
            finish()
        }
    }

    /**
     * The dialog is hidden and the manager dropped only when it is showing, and then true is
     * returned; a manager that is not showing is kept and false is returned.
     */
    private fun dismissLoading(): Boolean {
        loadingDlgManager?.run {
            if (this.isShowing){
                this.hideLoading()
                loadingDlgManager = null
                return true
            }
        }
        return false
    }

    private fun initLoadingDlg(){
        if (loadingDlgManager == null){
            loadingDlgManager = LoadingDlgManager(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        handler?.run {
            // Clearing queued messages and nulling the handler makes getHandler return null, so
            // the callback drops late results instead of running handleGiftMessage on a destroyed
            // activity.
            this.removeCallbacksAndMessages(null)
            handler = null
        }
        dismissLoading()
    }

    /**
     * Back presses do nothing, so the popup leaves only through the close button, a failed check
     * or a RESULT_OK return.
     */
    override fun onBackPressed() {
    }

    override fun onDataLoaded(data: GiftIsShowBean) {
        TODO("not implemented")
    }

    override fun onLoadFailed() {
        TODO("not implemented")
    }
}
