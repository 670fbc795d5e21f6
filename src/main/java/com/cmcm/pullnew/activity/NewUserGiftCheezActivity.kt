/*
 * Shows a full-screen reward screen for a new user: on create it shows a loading indicator and
 * queues a GiftGetRewardMsg through HttpManager, whose callback posts the result to a
 * NewUserGiftHandler. The handler holds the activity only weakly. It drops messages once the
 * activity is finishing or destroyed, and otherwise passes them to onGiftResult. That method
 * either closes the screen with a fade when no reward arrives, or inflates the layout, sizes its
 * views from the screen dimensions and wires the Next and Double buttons. onDestroy hides the
 * loading dialog and clears the handler, so late network callbacks are discarded.
 */
package com.cmcm.pullnew.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cm.common.http.HttpManager
import com.cm.common.http.HttpMsg
import com.cmcm.cmlive.activity.VideoDataInfo
import com.cmcm.cmlive.activity.fragment.ShareDialogFragment
import com.cmcm.pullnew.bean.GiftGetRewardBean
import com.cmcm.pullnew.message.GiftGetRewardMsg
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.login.view.util.LoadingDlgManager
import java.lang.ref.WeakReference
import android.support.v4.app.FragmentActivity

class NewUserGiftCheezActivity : FragmentActivity() {
    /**
     * Created in onCreate and set to null by dismissLoading once hidden, so a second dismiss does
     * nothing.
     */
    private var loadingDlgManager: LoadingDlgManager? = null
    /**
     * Non-null from onCreate until onDestroy; the network callback reads it when the result
     * arrives and drops the result if it is null.
     */
    private var handler: NewUserGiftHandler? = null
    /**
     * Set when onGiftResult accepts a result; its money drives both the prize text and the doubled
     * amount.
     */
    private var reward: GiftGetRewardBean? = null
    /**
     * Kept across Double clicks so the same dialog instance is reconfigured rather than stacked.
     */
    var shareDialog: ShareDialogFragment? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        handler = NewUserGiftHandler(this)
        createLoadingDialog()
        // The manager was just created, so this check only guards against it already showing.
        if (!loadingDlgManager!!.isShowing()) {
            loadingDlgManager!!.showWithTextRes(R.string.photostrim_tag_str_loading)
        }
        // @send & get coin
        var getGiftMsg: HttpMsg = GiftGetRewardMsg("6", "0", object: AsyncActionCallback {
            // The handler was created on the main thread in onCreate, so posting through it makes
            // onGiftResult touch views there, whatever thread delivers this callback.
            override fun onResult(ret: Int, `object`: Any?) {
                val h = handler ?: return
                var msg = h.obtainMessage()
                // ret travels in arg1 and the response in obj; onGiftResult treats ret 1 with a
                // non-null obj as success.
                msg.what = requestCode
                msg.obj = `object`
                msg.arg1 = ret
                h.sendMessage(msg)
            }
        })
        HttpManager.getInstance().add(getGiftMsg)
    }

    /**
     * Returns true only when it hid a showing dialog, and only then drops the manager.
     */
    private fun dismissLoading(): Boolean {
        if (loadingDlgManager != null && loadingDlgManager!!.isShowing()) {
            loadingDlgManager!!.hideLoading()
            loadingDlgManager = null
            return true
        }

        return false
    }

    private fun finishWithFade() {
        dismissLoading()
        finish()
        // Called after finish so the fade replaces this activity's exit animation.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * With back presses ignored, this class closes the screen only through finishWithFade or the
     * Next button.
     */
    override public fun onBackPressed() {
        // can't close the window
    }

    public override fun onDestroy() {
        dismissLoading()
        super.onDestroy()
        if (handler != null) {
            // Clearing queued messages and nulling the handler keeps a response that arrives after
            // destroy from reaching onGiftResult.
            handler!!.removeCallbacksAndMessages(null)
            handler = null
        }
    }

    private fun createLoadingDialog() {
        if (loadingDlgManager == null) {
            loadingDlgManager = LoadingDlgManager(this)
        }
    }

    /**
     * The weak reference lets the activity be collected while a request is pending, and the
     * finishing and destroyed checks stop layout work on a closing screen.
     */
    class NewUserGiftHandler (act: NewUserGiftCheezActivity): Handler() {
        private val activityRef: WeakReference<NewUserGiftCheezActivity> = WeakReference(act)
        override fun handleMessage(msg: Message) {
            val activity = activityRef.get()!!
            if (activity.isFinishing) {
                return
            }
            if (activity.isDestroyed()) {
                return
            }
            when(msg.what) {
                requestCode -> {
                    onGiftResult(activity, msg)
                }

                else -> {}
            }
        }

    }

    companion object {

        /**
         * Tags messages from the reward request; handleMessage ignores any other what value.
         */
        private val requestCode = 1012
        fun launch(context: Activity) {
            // RESULT_OK is set only by the Next button, so the caller can tell that exit apart
            // from the others.
            context.startActivityForResult(Intent(context, NewUserGiftCheezActivity::class.java), 11)
            context.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }

        /**
         * Success needs arg1 equal to 1 and a non-null obj; every other case closes the screen
         * with a fade.
         */
        private  fun onGiftResult(activity: NewUserGiftCheezActivity, msg: Message?) {
            if (msg != null && msg.arg1 == 1 && msg.obj != null) {
                activity.reward = msg.obj as GiftGetRewardBean?
                if (activity.reward != null) {
                    activity.dismissLoading()
                    activity.setContentView(R.layout.zzdemo_activity_newuser_gift_cheez)
                    // All sizes scale from the screen with integer division; for example, on
                    // 1080x1920, mergin = 14*1080/288 = 52.
                    val mergin = (14 * DimenUtils.getScreenWidth()) / 288
                    // Container height is 368/640 of the screen height, and its width keeps a
                    // 288:368 ratio: 1920 gives 1104 high, then 1104*288/368 = 864 wide.
                    activity.findViewById<RelativeLayout>(R.id.giftCheezContanier).layoutParams.height =
                        (DimenUtils.getScreenHeight() * 368) / 640
                    activity.findViewById<RelativeLayout>(R.id.giftCheezContanier).layoutParams.width =
                        (activity.findViewById<RelativeLayout>(R.id.giftCheezContanier).layoutParams.height * 288) / 368
                    // Children are placed as fractions of the container: the gold box is
                    // 864*137/288 = 411 wide, 1104*80/368 = 240 high, with a top margin of
                    // 1104*90/368 = 270.
                    activity.findViewById<LinearLayout>(R.id.giftGoldContainer).layoutParams.width =
                        (activity.findViewById<RelativeLayout>(R.id.giftCheezContanier).layoutParams.width * 137) / 288
                    activity.findViewById<LinearLayout>(R.id.giftGoldContainer).layoutParams.height = (activity.findViewById<RelativeLayout>(
                        R.id.giftCheezContanier).layoutParams.height * 80) / 368
                    (activity.findViewById<LinearLayout>(R.id.giftGoldContainer).layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                        (activity.findViewById<RelativeLayout>(R.id.giftCheezContanier).layoutParams.height * 90) / 368
                    (activity.findViewById<LinearLayout>(R.id.giftGoldContainer).layoutParams as ViewGroup.MarginLayoutParams).leftMargin = mergin
                    // The description takes 87/288 of the container width and 100/368 of its
                    // height, so 261 by 300 for the 864 by 1104 example.
                    activity.findViewById<TextView>(R.id.giftCheezDescription).layoutParams.width =
                        (activity.findViewById<RelativeLayout>(R.id.giftCheezContanier).layoutParams.width * 87) / 288
                    activity.findViewById<TextView>(R.id.giftCheezDescription).layoutParams.height = (activity.findViewById<RelativeLayout>(
                        R.id.giftCheezContanier).layoutParams.height * 100) / 368
                    (activity.findViewById<TextView>(R.id.giftCheezDescription).layoutParams as ViewGroup.MarginLayoutParams).rightMargin = mergin
                    (activity.findViewById<TextView>(R.id.giftCheezDescription).layoutParams as ViewGroup.MarginLayoutParams).topMargin = (activity.findViewById<RelativeLayout>(
                        R.id.giftCheezContanier).layoutParams.height * 85) / 368
                    activity.findViewById<TextView>(R.id.giftCheezDescription).setPadding(mergin, 0, 0, 0)
                    (activity.findViewById<TextView>(R.id.giftGoldCoin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = mergin
                    (activity.findViewById<TextView>(R.id.giftCheezWin).layoutParams as ViewGroup.MarginLayoutParams).topMargin = ((activity.findViewById<RelativeLayout>(
                        R.id.giftCheezContanier).layoutParams.height) * 40) / 368
                    (activity.findViewById<TextView>(R.id.giftCheezDouble).layoutParams as ViewGroup.MarginLayoutParams).topMargin = ((activity.findViewById<RelativeLayout>(
                        R.id.giftCheezContanier).layoutParams.height) * 32) / 368
                    (activity.findViewById<TextView>(R.id.giftCheezNext).layoutParams as ViewGroup.MarginLayoutParams).topMargin = (DimenUtils.getScreenHeight() - activity.findViewById<RelativeLayout>(R.id.giftCheezContanier).layoutParams.height)/2 + (activity.findViewById<RelativeLayout>(
                        R.id.giftCheezContanier).layoutParams.height)
                    // The Next margin set just above is the gap above a centered container plus
                    // its height, (1920-1104)/2 + 1104 = 1512 in the example; Double gets
                    // horizontal padding of 50*1080/288 = 187.
                    val padding = (50 * DimenUtils.getScreenWidth()) / 288
                    activity.findViewById<TextView>(R.id.giftCheezDouble).setPadding(padding, 0, padding, 0)
                    activity.findViewById<TextView>(R.id.giftCheezNext).setOnClickListener(object: View.OnClickListener {
                        // The timer starts when the listener is created, so a tap within 500 ms of
                        // the layout appearing is ignored along with rapid repeats.
                        var lastClickTime: Long = System.currentTimeMillis()
                        override fun onClick(v: View) {
                            val currentClickTime = System.currentTimeMillis()
                            if ((currentClickTime - lastClickTime) < 500) {
                                return
                            } else {
                                lastClickTime = currentClickTime
                            }
                            activity.setResult(Activity.RESULT_OK)
                            activity.finish()
                        } })
                    activity.findViewById<TextView>(R.id.giftCheezDouble).setOnClickListener(object: View.OnClickListener {
                        // Same 500 ms guard as the Next button, also counted from listener
                        // creation.
                        var lastClickTime: Long = System.currentTimeMillis()
                        override fun onClick(v: View) {
                            val currentClickTime = System.currentTimeMillis()
                            if ((currentClickTime - lastClickTime) < 500) {
                                return
                            } else {
                                lastClickTime = currentClickTime
                            }
                            var data: VideoDataInfo = VideoDataInfo()
                            data.shareUrl = "http://www.baidu.com"
                            data.hasTwoText = true
                            // The share title puts the current account's nickname in quotes at its
                            // start.
                            var account = AccountManager.getInstance().currentAccount
                            data.title = "\"" + account.nickName + "\"" + "邀请你加入\"看小视频领奖励\""
                            data.captureUrl = "https://dl.cdn.example/static/res/1d/9c/weixin.png"
                            // Returns while the dialog is still attached, so repeated taps do not
                            // open a second one.
                            if (activity.shareDialog != null && activity.shareDialog!!.isAdded)
                                return
                            if (activity.shareDialog != null) {
                                activity.supportFragmentManager.beginTransaction().remove(activity.shareDialog!!)
                            } else {
                                // The first tap creates the dialog; later taps reuse the stored
                                // instance and reconfigure it before showing.
                                activity.shareDialog = ShareDialogFragment.newInstance(546)
                            }
                            activity.shareDialog?.setShareType(546)
                            activity.shareDialog?.setShareFrom(0)
                            activity.shareDialog?.setVideoInfo(data)
                            activity.shareDialog?.show(activity.supportFragmentManager, "ShareDialog")
                        } })
                    // gold
                    var moneys = activity.reward?.money
                    var giftValue = activity.reward?.money
                    // The Double button shows twice the reward; for example, money 15 displays
                    // (+30).
                    var moneyBouble = (giftValue!!.toInt()*2).toString()
                    // The prize line shows the reward money formatted into the gift_prize_value
                    // string.
                    activity.findViewById<TextView>(R.id.giftCheezPrizeValue).setText(activity.getString(R.string.gift_prize_value, moneys))
                    var giftButton = activity.findViewById<TextView>(R.id.giftCheezDouble)
                    giftButton.setText(Html.fromHtml(activity.getString(R.string.gift_double) + "<font color='#EF3F33' size='20'>" + "(+" + moneyBouble + ")</font>"))
                } else {
                    // A success code whose bean is null closes the screen the same way as a
                    // failure.
                    activity.finishWithFade()
                }
            } else {
                activity.finishWithFade()
            }
        }

        /**
         * Exposes the private message tag to other code.
         */
        val getRequestCode: Int
            get() = requestCode
    }
}
