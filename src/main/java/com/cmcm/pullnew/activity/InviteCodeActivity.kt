/*
 * Shows a screen where the user types an invite code and submits it for server verification. What
 * the screen shows, the labels it uses, which verification request it sends and where it goes
 * afterwards all depend on companion-level fields that the caller sets before the activity starts.
 * onCreate registers with EventBus and calls loadInviteCode. That fetch's callback posts a message
 * to handler, which on the first fetch only stores bean.fina and on later fetches also reveals the
 * contact rows and makes them copy to the clipboard when tapped. Submit sends
 * VerifyCNInviteCodeMessage for modes three to six and VerifyInviteCodeMessage otherwise. Both
 * callbacks switch to the UI thread, then toast, report tracking events and navigate.
 */
package com.cmcm.pullnew.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.cm.common.http.HttpManager
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.cmlive.activity.event.TokenErrorEvent
import com.cmcm.pullnew.bean.VerifyCNInviteCodeBean
import com.cmcm.pullnew.bean.VerifyInviteCodeBean
import com.cmcm.pullnew.message.InviteCodeGetMsg
import com.cmcm.pullnew.message.VerifyCNInviteCodeMessage
import com.cmcm.pullnew.message.VerifyInviteCodeMessage
import com.cmcm.shorts.R
import com.cmcm.user.VideoShortActivity
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.config.ConfigManager
import com.cmcm.util.ActTaskListManager
import com.cmcm.util.DoubleClickUtils
import com.cmcm.util.NetworkUtil
import com.cmcm.util.ToastUtils
import com.cmcm.util.UIUtil
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteCodeGetBean

import de.greenrobot.event.EventBus

class InviteCodeActivity : BaseActivity(),View.OnClickListener {

    /**
     * These values are shared by every instance and outlive the activity, so each launch sees
     * whatever the last start call stored in them.
     */
    companion object {

        /**
         * Handler message codes. The first triggers the delayed keyboard; the second carries the
         * loadInviteCode result.
         */
        private val MSG_SHOW_INPUT = 1
        private val MSG_GET_CODE_RESULT = 2
        val MODE_FIRST = 1
        val MODE_SECOND = 2
        val MODE_THIRD = 3
        val MODE_FOURTH = 4
        val MODE_FIFTH = 5
        val MODE_SIXTH = 6
        /**
         * These values are only compared against requestMode, to decide whether closing, skipping
         * or pressing back also opens VideoShortActivity.
         */
        val INPUT_TYPE_TEXT = 8193
        val INPUT_TYPE_NUMBER = 8194
        private val DEFAULT_VALUE = "0"

        private val IS_CANCEL_KEY = "isCancel"

        /**
         * The default 0 matches no MODE constant. With it, every mode check falls to its else
         * branch, and a successful VerifyInviteCodeMessage result matches neither the MODE_FIRST
         * nor the MODE_SECOND branch, so nothing happens.
         */
        var sourceType = 0
        var sourceInviteCode : String? = null //自带的邀请码
        /**
         * startActivities does not assign this, so it keeps the value from the previous
         * startForResult call, or INPUT_TYPE_TEXT if there was none.
         */
        var requestMode = INPUT_TYPE_TEXT
        /**
         * Sets none of the companion fields, so an activity launched with this intent uses
         * whatever sourceType, sourceInviteCode and requestMode were last stored.
         */
        fun createIntent(act: Activity): Intent {
            val intent = Intent(act, InviteCodeActivity::class.java)
            return intent
        }

        /**
         * type sets sourceType and inputMode sets requestMode.
         */
        fun startForResult(inviteCode: String?, act: Activity, type: Int, requestCode: Int,inputMode :Int) {
            sourceType = type
            sourceInviteCode = inviteCode
            requestMode = inputMode
            val intent = Intent(act, InviteCodeActivity::class.java)
            act.startActivityForResult(intent, requestCode)
        }

        /**
         * Launches the given intents as they are. Only sourceType and sourceInviteCode are
         * updated; requestMode is left unchanged.
         */
        fun startActivities(inviteCode: String?, act: Activity, type: Int,intents: Array<out Intent>){
            sourceType = type
            sourceInviteCode = inviteCode
            act.startActivities(intents)
        }

        /**
         * Makes the input focusable, gives it focus, then asks the input method to show. It runs
         * from the delayed handler message so that the window already has focus when showSoftInput
         * is called.
         */
        private fun showInputKeyboard(activity : InviteCodeActivity) {
            activity.findViewById<EditText>(R.id.invite_code_input)?.isFocusable = true
            activity.findViewById<EditText>(R.id.invite_code_input)?.isFocusableInTouchMode = true
            activity.findViewById<EditText>(R.id.invite_code_input)?.requestFocus()
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(activity.findViewById<EditText>(R.id.invite_code_input), 0)
        }
    }

    /**
     * Set to true just before the first fetch so that its result is stored silently. Any result,
     * success or failure, clears it, so later fetches made through the get button display the
     * contact container.
     */
    private var isFirstLoad = false
    /**
     * Holds bean.fina from the last successful fetch. It is what setGiftPack receives after a
     * successful CN verification, not the text the user typed.
     */
    private var inviteCode = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_invited_code_activity)
        // Modes three to six swap the single text line for two titles and report action 1 when the
        // screen opens.
        if (sourceType == MODE_FOURTH ||
                sourceType == MODE_THIRD||
                sourceType == MODE_FIFTH||
                sourceType == MODE_SIXTH){
            findViewById<TextView>(R.id.tv_title1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_title2).visibility = View.VISIBLE
            findViewById<TextView>(R.id.invite_code_text_one).visibility = View.GONE
            BaseTracerImpl("shorts_cos_new")
                    .put("action",1)
                    .report()
        }else{
            findViewById<TextView>(R.id.tv_title1).visibility = View.GONE
            findViewById<TextView>(R.id.tv_title2).visibility = View.GONE
            findViewById<TextView>(R.id.invite_code_text_one).visibility = View.VISIBLE
        }

        // Only modes three and four offer the get button. Because isFirstLoad is already false by
        // the time it can be tapped, its result fills and shows the contact container.
        if (sourceType == MODE_FOURTH||
                sourceType == MODE_THIRD) {
            findViewById<TextView>(R.id.invite_code_get).visibility = View.VISIBLE
            findViewById<TextView>(R.id.invite_code_get).setOnClickListener {
                loadInviteCode()
            }
        } else {
            findViewById<TextView>(R.id.invite_code_get).visibility = View.GONE
        }
        // Stays hidden until a successful fetch that is not the first one.
        findViewById<RelativeLayout>(R.id.invite_code_getContainer).visibility = View.GONE

        // Registration comes before the fetch and is undone in onDestroy. Without the unregister,
        // the bus would keep a reference to the finished activity.
        EventBus.getDefault().register(this)
        isFirstLoad = true
        loadInviteCode()
    }
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        hideSoftInput()
        // Drops a pending delayed keyboard message or fetch result so that neither touches the
        // views of a destroyed activity.
        handler?.removeCallbacksAndMessages(null)
    }

    /**
     * 当Token无效的时候，关闭
     * @param event event
     */
    fun onEventMainThread(event: TokenErrorEvent) {
        // Finishes the screen 500 ms after the event, through the base class handler rather than
        // this class's handler.
        mBaseHandler.postDelayed({
            finish()
        }, 500)
    }

    /**
     * Reads no extras and always returns true, because the screen takes its configuration from the
     * companion fields.
     */
    override fun parseIntent(): Boolean {
        super.parseIntent()

        return true
    }

    /**
     * Click listeners and mode-specific texts are reapplied on every resume. All five clickable
     * views share onClick.
     */
    override fun onResume() {
        super.onResume()
        findViewById<ImageView>(R.id.invite_code_close).setOnClickListener(this)
        findViewById<TextView>(R.id.invite_code_submit).setOnClickListener(this)
        findViewById<TextView>(R.id.invite_code_no).setOnClickListener(this)
        findViewById<ImageView>(R.id.invite_code_no_arrow).setOnClickListener(this)
        findViewById<ImageView>(R.id.invite_code_back).setOnClickListener(this)

        if (sourceType == MODE_THIRD||sourceType == MODE_FOURTH) {
            findViewById<TextView>(R.id.invite_code_text_three).text = this.resources.getString(R.string.enter_invite_code)
            findViewById<EditText>(R.id.invite_code_input).hint = this.resources.getString(R.string.click_to_enter)
            findViewById<TextView>(R.id.invite_code_submit).text = this.resources.getString(R.string.go_on)
            findViewById<TextView>(R.id.invite_code_no).text = this.resources.getString(R.string.skip_this_step)
        } else {
            // The carried code is formatted into the message only when it is non-empty. Otherwise
            // an error text is shown instead.
            if (!TextUtils.isEmpty(sourceInviteCode)) {
                findViewById<TextView>(R.id.invite_code_text_three).text = this.resources.getString(R.string.pull_invite_code_three,sourceInviteCode?:DEFAULT_VALUE)
            } else {
                findViewById<TextView>(R.id.invite_code_text_three).text = this.resources.getString(R.string.pull_invite_code_two_error)
            }
        }

        // MODE_SECOND returns a result to its caller, so skip and close are hidden and only the
        // back arrow remains.
        if (sourceType == MODE_SECOND) {
            findViewById<TextView>(R.id.invite_code_no).visibility = View.GONE
            findViewById<ImageView>(R.id.invite_code_no_arrow).visibility = View.GONE
            
            findViewById<ImageView>(R.id.invite_code_close).visibility = View.GONE
            findViewById<ImageView>(R.id.invite_code_back).visibility = View.VISIBLE

            findViewById<TextView>(R.id.invite_code_text_one).text = this.resources.getString(R.string.pull_new_invite_friends_number2)
        }

    }

    /**
     * 展示键盘
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if(hasFocus)
            handler?.sendEmptyMessageDelayed(MSG_SHOW_INPUT, 600)
    }
    /**
     * Created during construction on the main thread, so handleMessage runs there. That lets the
     * network callback hand its result over safely by posting a message.
     */
    var handler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)

            if (msg?.what == MSG_SHOW_INPUT) {
                showInputKeyboard(this@InviteCodeActivity)
                return
            }
            if (msg?.what == MSG_GET_CODE_RESULT) {
                hideLoading()
                // arg1 holds the callback id from loadInviteCode; only 1 counts as success, and
                // then obj is cast to InviteCodeGetBean.
                if (msg?.arg1 == 1) {
                    val bean = msg.obj as InviteCodeGetBean
                    // The automatic fetch in onCreate ends here, keeping the code without showing
                    // the WeChat and QQ rows.
                    if (isFirstLoad) {
                        inviteCode = bean.fina
                        isFirstLoad = false
                        return
                    }
                    findViewById<RelativeLayout>(R.id.invite_code_getContainer).visibility = View.VISIBLE

                    findViewById<TextView>(R.id.invite_code_wecha_number).text =
                            getString(R.string.invite_code_wecha_number,bean.wechat)
                    findViewById<TextView>(R.id.invite_code_tele_number).text =
                            getString(R.string.invite_code_tele_number,bean.qq)
                    inviteCode = bean.fina

                    // The listeners capture this bean, so each tap copies the numbers from the
                    // latest fetch.
                    findViewById<TextView>(R.id.invite_code_tele_number).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            copyToClipboard(bean.qq,getString(R.string.invite_code_platform_tele))
                        }
                    })
                    findViewById<TextView>(R.id.invite_code_wecha_number).setOnClickListener(object : View.OnClickListener{
                        override fun onClick(v: View?) {
                            copyToClipboard(bean.wechat,getString(R.string.invite_code_platform_wechat))
                        }
                    })

                } else {
                    // Clearing the flag on failure means the next successful fetch, for example
                    // from the get button, shows the container.
                    isFirstLoad = false
                    ToastUtils.showToast(getString(R.string.message_for_network_error))
                }
                return
            }
        }
    }

    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        // Shared debounce. lastClickTime is updated even for rejected taps, so steady tapping
        // keeps extending the lockout. For example, if clickInterval were 500, taps at 0, 300 and
        // 600 ms would leave only the first one handled, because each later tap is measured from
        // the previous tap.
        val currentTimeMillis = System.currentTimeMillis()
        val isLazy = currentTimeMillis - DoubleClickUtils.lastClickTime > DoubleClickUtils.clickInterval

        DoubleClickUtils.lastClickTime = currentTimeMillis
        if (!isLazy) {
            return
        }
        when (v!!.id) {
            // Close and back open VideoShortActivity with type 6 unless requestMode is
            // INPUT_TYPE_NUMBER, then finish.
            R.id.invite_code_back, R.id.invite_code_close -> {
                if(requestMode != INPUT_TYPE_NUMBER)
                    VideoShortActivity.startWithType(this@InviteCodeActivity, 6)
                this@InviteCodeActivity.finish()
            }
            R.id.invite_code_no, R.id.invite_code_no_arrow -> {
                BaseTracerImpl("shorts_cos_new")
                        .put("action",3)//点击“暂不输入”
                        .report()
                if(requestMode != INPUT_TYPE_NUMBER)
                    VideoShortActivity.startWithType(this@InviteCodeActivity, 6)
                this@InviteCodeActivity.finish()
            }
            R.id.invite_code_submit -> {
                // Stops before any request is sent when there is no network.
                if (!NetworkUtil.isNetworkAvailable(this)) {
                    ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.tips_network_error))
                    return
                }
                // Modes three to six report action 2 and verify through VerifyCNInviteCodeMessage
                // with "0" as its second argument, then return so that the other verification path
                // is skipped.
                if (sourceType == MODE_THIRD || sourceType == MODE_FOURTH
                        || sourceType == MODE_FIFTH|| sourceType == MODE_SIXTH) {
                    BaseTracerImpl("shorts_cos_new")
                            .put("action",2)//输完邀请码点击提交
                            .report()
                    // This local shadows the inviteCode field. The tracking reports below use the
                    // typed text, while setGiftPack explicitly uses the field.
                    val inviteCode = findViewById<EditText>(R.id.invite_code_input)?.text?.toString()
                    if (!TextUtils.isEmpty(inviteCode)) {

                        HttpManager.getInstance().add(VerifyCNInviteCodeMessage(findViewById<EditText>(R.id.invite_code_input)?.text.toString(),"0", AsyncActionCallback(
                            fun(code: Int, result: Any?) {
                                this.runOnUiThread {
                                    // Codes 2 and 12 show mode-dependent toasts. Any other failure
                                    // code shows nothing, but every failure is still reported with
                                    // kid 2 and the code.
                                    if (code != 1) {
                                        when (code) {
                                            2 -> {
                                                if (sourceType == MODE_THIRD||sourceType == MODE_FOURTH) {
                                                    ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.enter_correct_invite_code))
                                                } else {
                                                    ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.please_retry_invite_code))
                                                }
                                            }
                                            12 -> {
                                                if (sourceType == MODE_THIRD||sourceType == MODE_FOURTH) {
                                                    ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.enter_correct_invite_code))
                                                } else {
                                                    ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.dont_user_own_invite))
                                                }
                                            }
                                        }
                                        BaseTracerImpl("shorts_cos_code")
                                            .put("kid",2)
                                            .put("errorcode",code)
                                            .put("code",inviteCode)
                                            .report()
                                    } else {
                                        // A success code alone is not enough: the result must also
                                        // be a VerifyCNInviteCodeBean, otherwise an error toast is
                                        // shown as if the code were wrong.
                                        if (result is VerifyCNInviteCodeBean) {
                                            if (sourceType == MODE_THIRD) {
                                                ToastUtils.showToast("验证成功")
                                            } else if (sourceType == MODE_FOURTH) {
                                                ToastUtils.showToast("验证成功")
                                            }
                                            // On success the additional-invite flag is cleared,
                                            // the tracked activity list is emptied, the main
                                            // screen is opened and this screen finishes.
                                            ConfigManager.getInstance().setAdditionalInviteCode(false)
                                            ActTaskListManager.getInstance().clear()
                                            // The gift pack is stored only when the verified code
                                            // has a non-empty owner.
                                            if (result.data.owner != null && !result.data.owner.equals("")) {
                                                ConfigManager.getInstance().setGiftPack(this@InviteCodeActivity.inviteCode)
                                            }
                                            VideoShortActivity.startWithType(this@InviteCodeActivity, 6)
                                            finish()
                                            BaseTracerImpl("shorts_cos_code")
                                                    .put("kid",1)
                                                    .put("errorcode",200)
                                                    .put("code",inviteCode)
                                                    .report()
                                        } else {
                                            if (sourceType == MODE_THIRD) {
                                                ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.enter_correct_invite_code))
                                            } else if (sourceType == MODE_FOURTH) {
                                                ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.enter_correct_invite_code))
                                            } else {
                                                ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.please_retry_invite_code))
                                            }
                                        }
                                    }
                                }
                            })))
                    } else {
                        ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.please_enter_invite_code))
                    }

                    return
                }

                // Modes other than three to six verify through VerifyInviteCodeMessage.
                if (!TextUtils.isEmpty(findViewById<EditText>(R.id.invite_code_input)?.text)) {
                    HttpManager.getInstance().add(VerifyInviteCodeMessage(
                            findViewById<EditText>(R.id.invite_code_input)?.text.toString(),
                            AsyncActionCallback { code, result ->
                                runOnUiThread {
                                    when (code) {
                                        // MODE_FIRST clears the task list and opens the main
                                        // screen with the inviter's details, but does not finish
                                        // itself. MODE_SECOND returns money_avg under "data" with
                                        // result code 1 and finishes.
                                        1 -> {
                                            if (result is VerifyInviteCodeBean) {
                                                if (sourceType == MODE_FIRST) {
                                                    ActTaskListManager.getInstance().clear()
                                                    VideoShortActivity.startWithInviter(this@InviteCodeActivity,
                                                            result.data.owner,
                                                            result.data.owner_name,
                                                            result.data.money_avg)
                                                } else if (sourceType == MODE_SECOND) {
                                                    val intent = Intent()
                                                    intent.putExtra("data", result.data.money_avg)
                                                    setResult(1, intent)
                                                    finish()
                                                }
                                            }
                                        }
                                        2 -> ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.please_retry_invite_code))
                                        12 -> ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.dont_user_own_invite))
                                    }
                                }
                                // This report is sent for any VerifyInviteCodeBean whatever the
                                // code, using its status as the error code and reading the typed
                                // text on the UI thread.
                                if (result is VerifyInviteCodeBean) {
                                    runOnUiThread {
                                        BaseTracerImpl("shorts_friend_code")
                                                .put("kid",1)
                                                .put("errorcode",result.status.toString())
                                                .put("code",findViewById<EditText>(R.id.invite_code_input)?.text.toString())
                                                .report()
                                    }
                                }
                            }))
                } else {
                    ToastUtils.showToastOnUiThread(this, this.resources.getString(R.string.please_enter_invite_code))
                }
            }
        }
    }
    /**
     * 获取邀请码
     */
    fun loadInviteCode() {
        showLoading()
        HttpManager.getInstance().add(InviteCodeGetMsg(AsyncActionCallback { id, result ->
            var message : Message?  = null
            handler?.let {
                message  = it.obtainMessage()
            }
            message?.let {
                it.what = MSG_GET_CODE_RESULT
            }
            message?.let {
                it.obj = result
            }
            message?.let {
                it.arg1 = id
            }
            handler?.apply { sendMessage(message) }
        }))
    }

    /**
     * 复制到剪切板
     */
    fun copyToClipboard(content : String,platform : String) {
        var cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager;
        cm.setText(content);
        ToastUtils.showToast(getString(R.string.invite_code_get_copy,platform))
    }

    /**
     * On ACTION_DOWN the keyboard is hidden when UIUtil.shouldHideInput approves for the focused
     * view, then normal dispatch runs. Other actions go to the window first and fall back to
     * onTouchEvent, as Activity.dispatchTouchEvent does for them.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        if(ev?.action==MotionEvent.ACTION_DOWN){
            //获取当前获得焦点的View
            val v = currentFocus
            if (UIUtil.shouldHideInput(v, ev)) {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(v!!.windowToken, 0)
                //收起键盘
            }
            return super.dispatchTouchEvent(ev)
        }
        // 必不可少，否则所有的组件都不会有TouchEvent了
        if (window.superDispatchTouchEvent(ev)) {
            return true
        }
        return onTouchEvent(ev)
    }


    /**
     * Opens VideoShortActivity only when requestMode equals INPUT_TYPE_TEXT. This test is narrower
     * than the close button's "not INPUT_TYPE_NUMBER" check, so other values finish without
     * opening it.
     */
    override fun onBackPressed() {
        if (requestMode == INPUT_TYPE_TEXT)
            VideoShortActivity.startWithType(this@InviteCodeActivity, 6)
        finish()

        super.onBackPressed()
    }
}
