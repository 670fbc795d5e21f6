/*
 * Shows a new-user coin reward screen. On creation it shows a loading dialog and queues a
 * GiftGetRewardMsg request, whose callback forwards the result as a Message to a Handler that
 * holds the activity by weak reference. The handler passes it to handleRewardMessage. That method
 * either closes the activity with an error result or inflates the reward layout, sizes its views
 * from the screen size and wires a "next" button and a share-to-double button. A RESULT_OK coming
 * back from a launched activity is passed on to the caller and closes this screen. onDestroy
 * clears queued messages and the handler reference, so late results are dropped.
 */
package com.cmcm.pullnew.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.app.FragmentActivity
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.TextView
import com.cm.common.http.HttpManager
import com.cmcm.cmlive.activity.VideoDataInfo
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment
import com.cmcm.pullnew.bean.GiftGetRewardBean
import com.cmcm.pullnew.message.GiftGetRewardMsg
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.login.view.util.LoadingDlgManager
import com.cmcm.util.ToastUtils
import java.lang.ref.WeakReference

class NewUserGiftCoinActivity : FragmentActivity() {

    companion object {

        /**
         * Started for a result with request code 100, so the caller receives this screen's result
         * in its onActivityResult. A fade replaces the default transition.
         */
        fun start(context: Activity) {
            var intent = Intent(context, NewUserGiftCoinActivity::class.java)
            context.startActivityForResult(intent, 100)
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        /**
         * Message.what tag that handleMessage uses to route the reward result to
         * handleRewardMessage.
         */
        private const val giftRewardWhat: Int = 1012

        /**
         * Called from NewUserGiftHandler.handleMessage. It expects arg1 == 1 and a
         * GiftGetRewardBean in obj, and any other message ends the activity through
         * onNetworkError.
         */
        private fun handleRewardMessage(activity: NewUserGiftCoinActivity,
                                        msg: Message?) {
            if (msg == null || msg.arg1 != 1 || msg.obj == null) {
                activity.onNetworkError()
                return
            }

            activity.rewardBean = msg.obj as GiftGetRewardBean

            // The content view is set only here, after a successful result. Until then the screen
            // shows just the loading dialog.
            val value = activity.rewardBean ?: run {
                activity.onNetworkError()
                return
            }
            activity.dismissLoading()
            activity.setContentView(R.layout.zzdemo_activity_newuser_gift)
            // The container is 368/640 of the screen height, and its width keeps a 288:368 ratio.
            // For example, a 1280 px screen gives height 736 and width 576, with integer division
            // truncating.
            activity.findViewById<LinearLayout>(R.id.giftCoinContanier).layoutParams.height =
                    DimenUtils.getScreenHeight() * 368 / 640

            // The child margins below scale with the container height. With 736, the coin text
            // sits 216 px down, the prize text 100 px and the double button 56 px. The next button
            // gets (1280 − 736)/2 + 736 = 1008, which places it just below a vertically centred
            // container.
            activity.findViewById<LinearLayout>(R.id.giftCoinContanier).layoutParams.width =
                    activity.findViewById<LinearLayout>(R.id
                            .giftCoinContanier).layoutParams.height * 288 / 368

            (activity.findViewById<TextView>(R.id.giftGoldCoin).layoutParams
                    as ViewGroup.MarginLayoutParams).topMargin =
                    activity.findViewById<LinearLayout>(R.id
                            .giftCoinContanier).layoutParams.height * 108 / 368

            (activity.findViewById<TextView>(R.id.giftCoinPrizeTxt).layoutParams
                    as ViewGroup.MarginLayoutParams).topMargin =
                    activity.findViewById<LinearLayout>(R.id
                            .giftCoinContanier).layoutParams.height * 50 / 368

            (activity.findViewById<TextView>(R.id.giftCoinNext).layoutParams
                    as ViewGroup.MarginLayoutParams).topMargin =
                    (DimenUtils.getScreenHeight() - activity.findViewById<LinearLayout>(R.id
                            .giftCoinContanier).layoutParams.height)/2 +
                            activity.findViewById<LinearLayout>(R.id
                                    .giftCoinContanier).layoutParams.height

            (activity.findViewById<TextView>(R.id.giftCoinDouble).layoutParams
                    as ViewGroup.MarginLayoutParams).topMargin =
                            activity.findViewById<LinearLayout>(R.id
                                    .giftCoinContanier).layoutParams.height * 28 / 368

            // The double button's side padding is 35/288 of the screen width, for example 131 px
            // on each side of a 1080 px wide screen.
            val side = DimenUtils.getScreenWidth()*35/288
            activity.findViewById<TextView>(R.id.giftCoinDouble).setPadding(side,0,side,0)
            val textReward = value.money

            activity.findViewById<TextView>(R.id.giftCoinNext).setOnClickListener(
                    object : View.OnClickListener {
                        // The timer starts when the listener is created, so a click within 500 ms
                        // of the layout being built is also ignored.
                        private var lastClickTime = System.currentTimeMillis()

                        override fun onClick(v: View) {
                            // Ignore clicks within 500 ms of the previous one
                            if (System.currentTimeMillis() - lastClickTime < 500) {
                                return
                            }
                            lastClickTime = System.currentTimeMillis()
                            // The next button is hidden after launching the following step, so
                            // this screen cannot start it a second time.
                            NewUserGiftCheezActivity.launch(activity)
                            activity.findViewById<TextView>(R.id.giftCoinNext).visibility = View
                                    .GONE
                        }

                    })

            activity.findViewById<TextView>(R.id.giftCoinDouble).setOnClickListener(
                    object : View.OnClickListener {
                        private var lastClickTime = System.currentTimeMillis()

                        override fun onClick(v: View) {
                            // Ignore clicks within 500 ms of the previous one
                            if (System.currentTimeMillis() - lastClickTime < 500) {
                                return
                            }
                            lastClickTime = System.currentTimeMillis()
                            // Share data is rebuilt on each click, so the title uses the current
                            // account's nickname at that moment.
                            val shareInfo = VideoDataInfo().apply {
                                shareUrl = "http://www.baidu.com"
                                hasTwoText = true
                                title = "\"${AccountManager.getInstance()
                                        .currentAccount.nickName}\"邀请你加入\"看小视频领奖励\""
                                captureUrl =
                                        "https://static.example/res/1d/9c/weixin.png"
                            }
                            // If the dialog is already attached, the click does nothing, so
                            // repeated taps do not stack dialogs.
                            if (activity.shareDialog?.isAdded == true) {
                                return
                            }
                            // The dialog is created on first use and kept in shareDialog for later
                            // clicks.
                            if (activity.shareDialog == null) {
                                activity.shareDialog = ShareDialogFragment.newInstance(546)
                            } else {
                                activity.supportFragmentManager.beginTransaction().remove(activity
                                        .shareDialog)
                            }
                            // Type, source and video info are assigned on every click, so a reused
                            // instance gets the same values as a new one.
                            activity.shareDialog?.shareType = 546
                            activity.shareDialog?.shareFrom = 0
                            activity.shareDialog?.videoInfo = shareInfo
                            activity.shareDialog?.show(activity.supportFragmentManager, "ShareDialog")
                        }

                    })

            // The bonus shown is money parsed as an integer and doubled, so "50" is displayed as
            // (+100). money must be a numeric string.
            val doubleReward = value.money!!.let {
                valueReward: String ->
                (valueReward.toInt() * 2).toString()
            }
            // The prize line inserts money unchanged into the gift_prize_value string.
            activity.findViewById<TextView>(R.id.giftCoinPrizeValue).text =
                    activity.getString(R.string.gift_prize_value, textReward)
            // The doubled amount is appended in red HTML after the gift_double text.
            activity.findViewById<TextView>(R.id.giftCoinDouble).text =
                    Html.fromHtml(activity.getString(R.string.gift_double)+"<font color='#EF3F33' size='20'>(+$doubleReward)</font>" )
        }

        /**
         * The result code returned to the caller when the reward request fails.
         */
        val errorResultCode = 111
    }

    /**
     * Set in onCreate and cleared in onDestroy. The request callback checks it, so a response
     * after destruction is not posted.
     */
    private var handler: NewUserGiftHandler? = null
    var shareDialog: ShareDialogFragment? = null
    /**
     * Written only by handleRewardMessage from the request's result object.
     */
    private var rewardBean: GiftGetRewardBean? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The handler is created before the request is queued, so the callback can reach it from
        // the start.
        handler = NewUserGiftHandler(this)
        initLoadingDlg()
        initLoadingDlg()
        // The dialog stays up while the request runs. dismissLoading hides it on both the success
        // and the error path.
        if (!loadingDlgManager!!.isShowing) {
            loadingDlgManager!!.showWithTextRes(R.string.photostrim_tag_str_loading)
        }

        // The callback does not touch views. It packs arg1 and arg2 into a Message so the UI work
        // runs on the thread that owns the handler.
        val msg = GiftGetRewardMsg("5", "0",
                object : AsyncActionCallback {
                    override fun onResult(arg1: Int, arg2: Any?) {
                        // The handler is gone once the activity has been destroyed
                        handler?.let {
                            val msg = it.obtainMessage().apply {
                                what = NewUserGiftCoinActivity.giftRewardWhat
                                obj = arg2
                                this.arg1 = arg1
                            }
                            it.sendMessage(msg)
                        }
                    }
                })
        HttpManager.getInstance().add(msg)
    }

    /**
     * Hides the loading dialog, shows a network error toast, sets errorResultCode and closes with
     * a fade.
     */
    private fun onNetworkError() {
        dismissLoading()
        ToastUtils.showToast(getString(R.string.message_for_network_error))
        setResult(errorResultCode)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Any RESULT_OK, whatever the request code, is forwarded to this screen's caller and closes
     * this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            setResult(RESULT_OK)
            finish()
        }
    }

    /**
     * Returns true only when a showing dialog was hidden. The manager is then dropped, so later
     * calls return false and initLoadingDlg would build a new one.
     */
    private fun dismissLoading(): Boolean {
        val dialogManager = loadingDlgManager
        if (dialogManager != null && dialogManager.isShowing()) {
            dialogManager.hideLoading()
            loadingDlgManager = null
            return true
        }
        return false
    }

    private var loadingDlgManager: LoadingDlgManager? = null

    private fun initLoadingDlg() {
        if (loadingDlgManager == null) {
            loadingDlgManager = LoadingDlgManager(this)
        }
    }

    /**
     * Holds only a weak reference, so a queued message does not keep the activity reachable.
     */
    class NewUserGiftHandler : Handler {
        private var activityRef: WeakReference<NewUserGiftCoinActivity>

        constructor(act: NewUserGiftCoinActivity) : super() {
            activityRef = WeakReference(act)
        }

        override fun handleMessage(msg: Message) {
            var activity = activityRef.get()!!
            // Results that arrive after finish or destruction are ignored, so no layout is
            // inflated on a closing screen.
            if (activity.isFinishing) {
                return
            }
            if (activity.isDestroyed) {
                return
            }
            when (msg.what) {
                NewUserGiftCoinActivity.giftRewardWhat ->
                    NewUserGiftCoinActivity
                            .handleRewardMessage(activity, msg)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every queued message and callback. Nulling the field stops the
        // request callback from posting new ones.
        handler?.removeCallbacksAndMessages(null)
        handler = null
        dismissLoading()
    }

    // Back presses are ignored on this screen
    override fun onBackPressed() {

    }

}
