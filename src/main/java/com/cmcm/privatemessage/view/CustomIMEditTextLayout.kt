/*
 * Runs a chat input bar made of an EditText capped at MAXCHARS, a send button that slides in while
 * the soft keyboard is up, and a price icon that asks what a message would cost. A send click is
 * throttled and checked, then it stores a local IMMsg through DataController, adds a pending row
 * with StatusChangeCallBack.addTipMessage, and sends a RequestMsgBean through CMIMDelegate.
 * Network callbacks are turned into Messages for mHandler. mHandler branches on status_code to
 * mark the message sent or failed, refresh statusData's coc and chat_type, and show toasts or a
 * SendMsgConfirmDialog. statusData, localId, content and lastSentText are shared mutable state
 * that these steps overwrite in turn, so the order of calls matters.
 */
package com.cmcm.privatemessage.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.cm.common.http.HttpManager
import com.cm.common.run.MainThreadHandler
import com.cm.common.util.StringUtil
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.BloodEyeApplication
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.letter.data.DataController
import com.cmcm.letter.data.IMMsg
import com.cmcm.letter.data.UserInfo
import com.cmcm.privatemessage.activity.ChatActivity
import com.cmcm.privatemessage.bean.PrivateChatMsg
import com.cmcm.privatemessage.bean.RequestMsgBean
import com.cmcm.privatemessage.bean.ResponseMsgBean
import com.cmcm.privatemessage.msg.ChatGetPayMessage.ChatGetPayResult
import com.cmcm.privatemessage.msg.GetPriceMsg
import com.cmcm.privatemessage.presenter.PrivateChatPresenter
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.config.ConfigManager
import com.cmcm.util.NetworkUtil
import com.cmcm.view.SoftKeyBoardListener
import com.torrovex.cmvideo.chat.cmim.CMIMDelegate

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.layout_custom_im_edit_text.view.*

import java.util.UUID

/**
 * Property initializers, mHandler and priceIconLocation among them, run before the secondary
 * constructor's body calls initView, so they exist by the time listeners are wired.
 */
class CustomIMEditTextLayout : FrameLayout {
    /**
     * Recipient id. While it is empty, send clicks show the no-network toast, and the local store,
     * request, price and DB-update paths all skip their work.
     */
    var mToTuid = ""

    //发送状态回调
    var mCallBack: StatusChangeCallBack? = null
    /**
     * Client-made id of the message being sent, a new UUID on each send click. It keys the local
     * DB row and becomes the request's uuid, and it is replaced by the server's local_id when a
     * send result arrives.
     */
    internal var localId = ""
    /**
     * Filled by the input filter when an insertion would pass MAXCHARS: it keeps the text as it
     * stood before the insertion.
     */
    var mDestText = ""
    /**
     * Set by the filter on an over-limit insertion and cleared on every filter call; while true,
     * afterTextChanged posts a reset of the field to mDestText.
     */
    var pasteToMach = false
    /**
     * Read only to tell whether rejected input equals the clipboard text, which decides between
     * the paste toast and the generic too-long toast.
     */
    val cmb: ClipboardManager = BloodEyeApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    /**
     * Trimmed text of the current send or price request. clearInput empties it after a send, and
     * the 3001 and 3005 results restore it from lastSentText.
     */
    internal var content = ""
    private var sendType = SEND_MSG
    private var activity: BaseActivity? = null
    private var msgType = 1

    /**
     * Copy of content taken on each click that clearInput does not touch, so a later server result
     * can restore what was sent.
     */
    private var lastSentText = ""

    /**
     * Limit checked by the input filter against the source length plus the existing text length.
     */
    val MAXCHARS = 465
    /**
     * Minimum gap in milliseconds between send clicks: a click at 1000 ms followed by one at 1300
     * ms gives 300 < 500, so the second only shows the too-often toast.
     */
    val MAXSENDTIME = 500

    /**
     * Builds the pending row shown in the list, with itemType 4, msgStatus 0, receive 2 and a time
     * in seconds, and hands it to addTipMessage with -1. The returned value, or null when no
     * callback is set, is the requestId that later travels back as Message.arg2 and is passed to
     * onMsgStatusChanged as the position.
     */
    internal fun sendChatMsg(msgId: String): Int? {
        val pMsg = PrivateChatMsg()
        pMsg.msgId = msgId
        pMsg.content = content
        pMsg.itemType = 4
        pMsg.msgStatus = 0
        pMsg.msgType = 1
        pMsg.receive = 2
        pMsg.onLineTime = System.currentTimeMillis() / 1000
        return mCallBack?.addTipMessage(pMsg, -1)
    }

    /**
     * Slides the send button in when the keyboard opens; resetSendButton cancels it.
     */
    private var sendAnimator: ValueAnimator? = null
    /**
     * Time of the last accepted send click, used by the MAXSENDTIME throttle.
     */
    private var lastSendTime: Long = 0
    /**
     * At most one dialog is held; every branch that shows a new one first calls
     * dismissConfirmDialog.
     */
    private var confirmDialog: SendMsgConfirmDialog? = null
    /**
     * Seconds added to the local clock so message times follow the server clock, worked out in
     * setStatusData.
     */
    private var timeOffset = 0L
    /**
     * Read by mHandler after a send result: the send button is slid back out only when the
     * keyboard is hidden.
     */
    private var keyboardVisible = false
    /**
     * Current chat terms from the server; its chat_type and coc drive the price icon, the
     * first-send price check and the request fields.
     */
    private var statusData: ChatGetPayResult.Data? = null

    /**
     * JvmOverloads produces the one-, two- and three-argument constructors that view inflation and
     * code use.
     */
    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        initView()
    }

    /**
     * Lets the host react when the bar changes height, for example when the keyboard opens or
     * closes.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mCallBack?.onLayoutChanged()
    }

    private var inflatedView: View? = null
    /**
     * Seeds statusData with chat_type "2", coc "0", the current time and a default nickname, so
     * the send preconditions have values before setStatusData runs. With chat_type "2" the click
     * handler's first-send price check does not fire.
     */
    private fun initView() {
        this.statusData = ChatGetPayResult.Data()
        this.statusData?.coc = "0"
        this.statusData?.chat_type = "2"
        this.statusData?.time = System.currentTimeMillis().toString()
        this.statusData?.nickname = context.resources.getString(R.string.user_name)
        // activity is set only when the host is a ChatActivity; it is what the keyboard listener
        // is attached to.
        if (context is ChatActivity) {
            this.activity = context as BaseActivity
        }
        // Attaches the inflated layout to this FrameLayout so the synthetic view references such
        // as im_send and im_edit_text resolve to its children.
        inflatedView = LayoutInflater.from(context).inflate(R.layout.layout_custom_im_edit_text, this, true) as ViewGroup
        initListeners()
    }

    /**
     * Cancels the animator and removes its listeners before setting the margin, so a pending frame
     * cannot overwrite it, then parks the button 80dp past the right edge.
     */
    fun resetSendButton() {
        sendAnimator?.cancel()
        sendAnimator?.removeAllUpdateListeners()
        im_send.clearAnimation()
        val params = im_send.layoutParams as ViewGroup.MarginLayoutParams
        params.rightMargin = -DimenUtils.dpToPx(80f)
        im_send.layoutParams = params
    }

    /**
     * Ignores the outcome of DB writes; this one is used for failure writes and
     * DiscardResultCallbackG for success writes.
     */
    private object DiscardResultCallback : AsyncActionCallback {
        override fun onResult(errCode: Int, o: Any?) {}
    }

    private object DiscardResultCallbackG : AsyncActionCallback {
        override fun onResult(errCode: Int, o: Any?) {}
    }

    fun checkRelation(coc: String, sendId: String) {
        if (mToTuid.isNotEmpty() && statusData != null && statusData?.relation != null) {
            if (lastSentText.isEmpty()) {
                return
            }
        }
    }

    /**
     * Wires the keyboard listener, the text watcher, the length filter and the two click handlers;
     * it is called once from initView after inflation.
     */
    private fun initListeners() {
        // Posted so the location is read after the icon has been laid out.
        im_rl_price_icon.post {
            im_rl_price_icon.getLocationInWindow(priceIconLocation)
        }
        SoftKeyBoardListener.attach(activity, object : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun onKeyboardShown() {
                // Type 2 makes the hint narrow enough to leave room for the send button that is
                // about to slide in.
                if (im_edit_text.text.isEmpty() && statusData != null) {
                    showSendToHint(statusData!!, 2)
                }
                keyboardVisible = true
                val params = im_send.layoutParams as ViewGroup.MarginLayoutParams
                // Animates the right margin from -80dp to 0 over 300 ms, moving the button from
                // off-screen into place.
                sendAnimator = ValueAnimator.ofInt(DimenUtils.dpToPx(80f), 0)
                sendAnimator?.addUpdateListener { animation ->
                    val height = animation?.animatedValue as Int
                    params.rightMargin = -height
                    im_send.layoutParams = params
                }
                sendAnimator?.duration = 300
                sendAnimator?.start()

                // Posts a ReportChatActionEvent with action 5 on the default EventBus each time
                // the keyboard opens.
                val event = PrivateChatPresenter.ReportChatActionEvent()
                event.action = 5
                EventBus.getDefault().post(event)
            }

            override fun onKeyboardHidden() {
                keyboardVisible = false
                // The button stays visible if the user has typed something; only an empty field
                // hides it and restores the full-width hint.
                if (im_edit_text.text.isEmpty()) {
                    resetSendButton()
                    if (statusData != null) {
                        showSendToHint(statusData!!, 1)
                    }
                }
            }
        })
        im_edit_text.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Posting defers the reset until the current edit finishes, rather than calling
            // setText from inside the watcher.
            override fun afterTextChanged(s:Editable?){
                if(pasteToMach){
                    MainThreadHandler.post(Runnable { findViewById<EditText>(R.id.im_edit_text).setText(mDestText)
                        findViewById<EditText>(R.id.im_edit_text).setSelection(mDestText.length)})
                }
            }

        })

        // Over-limit insertions are rejected whole rather than cut down. For example, with 460
        // characters present, a 10-character paste gives 470 > 465, so "" is returned, mDestText
        // keeps the 460 characters and a toast appears.
        im_edit_text.filters = arrayOf<InputFilter>(object : InputFilter {
            override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned?, destart: Int, destend: Int): CharSequence {
                pasteToMach = false
                if (dest!= null && source.length + dest.length > MAXCHARS) {
                    // Empty source, as in a deletion, passes even when the existing text is
                    // already over the limit.
                    if (source.toString().contentEquals("")) {
                        return source
                    }else{
                        pasteToMach = true
                        mDestText = dest.toString()
                    }

                    // If the rejected text equals the clipboard contents it is treated as a paste
                    // and gets the paste-specific toast.
                    if (cmb.text != null && cmb.text.isNotEmpty() && cmb.text.toString().equals(source.toString())) {
                        Toast.makeText(context, context.resources.getString(R.string.chat_send_to_paste_too_match), Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, context.resources.getString(R.string.chat_send_too_more), Toast.LENGTH_SHORT).show()
                    }
                    return ""
                }
                return source
            }
        })

        // Asks for the price of the current text without sending it; the result arrives as
        // priceAccountWhat and is shown as a toast.
        im_rl_price_icon.setOnClickListener {
            sendType = PRICE_ACCOUNT
            content = im_edit_text.getText().toString().trim()
            lastSentText = content
            if (content.trim().isEmpty()) {
                Toast.makeText(context, context.resources.getString(R.string.chat_send_price_empty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            //发送请求得到消息价格
            requestPrice(priceAccountWhat)
        }

        // The order of steps matters. Throttle first, then the empty check, then the optional
        // first-send price check, then the recipient check, and only then the local store and
        // network send.
        im_send.setOnClickListener {
            sendType = SEND_MSG
            content = im_edit_text.text.toString().trim()
            lastSentText = content
            // lastSendTime is updated before the empty check, so even a click on an empty field
            // starts a new 500 ms window.
            if (System.currentTimeMillis() - lastSendTime < MAXSENDTIME) {
                Toast.makeText(context, context.resources.getString(R.string.chat_send_too_often), Toast.LENGTH_SHORT).show()
                traceToastAction("", "1", "2")
                return@setOnClickListener
            }
            lastSendTime = System.currentTimeMillis()
            //进行下一步判断，如果本地有价格信息，则提示一次高价
            if (content.trim().isEmpty()) {
                Toast.makeText(context, context.resources.getString(R.string.chat_send_input_text), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // On the first send in a paid chat (chat_type "1" with non-zero coc and the config
            // flag set), nothing is sent yet. The price is fetched and mHandler shows a STATE_SEND
            // dialog instead, and the input is left in place.
            if (statusData != null && statusData?.chat_type == "1" && (statusData?.coc?.toFloat() != 0f && ConfigManager.getInstance().isFirstSendCocMsg)) {
                requestPrice(priceResultWhat)
                return@setOnClickListener
            }

            if (mToTuid.isEmpty()) {
                Toast.makeText(context, context.resources.getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // localId must be set before sendLocalMsg and sendTextMessage, which both require it.
            // clearInput comes last because sendTextMessage checks the content field
            // synchronously.
            localId = UUID.randomUUID().toString()
            sendLocalMsg(content)
            msgType = 1
            sendTextMessage(sendChatMsg(localId), content)
            clearInput()
        }
    }

    /**
     * Writes the pending message (msgStatus 0, receive 2) to DataController under localId. It does
     * nothing unless localId, the content field and mToTuid are all non-empty.
     */
    internal fun sendLocalMsg(content: String) {
        if (localId.isNotEmpty() && this.content.isNotEmpty() && mToTuid.isNotEmpty()) {
            val imMsg = IMMsg()
            imMsg.msgType = 1
            imMsg.content = content
            imMsg.msgStatus = 0
            imMsg.cocStatus = 0
            imMsg.msgId = localId
            imMsg.receive = 2
            val fromUserInfo = UserInfo()
            fromUserInfo.userId = AccountManager.getInstance().uid
            imMsg.fromUserInfo = fromUserInfo

            val toUserInfo = UserInfo()
            toUserInfo.userId = mToTuid
            toUserInfo.icon = statusData?.face
            toUserInfo.userNickName = statusData?.nickname
            // The recipient is marked VIP when is_verified equals "21".
            if (statusData?.is_verified == "21") {
                toUserInfo.setVip()
            }
            imMsg.toUserInfo = toUserInfo
            imMsg.lastMsg = content
            // Server-adjusted seconds: with a local time of 1,000,000 s and a timeOffset of 60,
            // both times become 1,000,060.
            imMsg.localTime = System.currentTimeMillis() / 1000 + timeOffset
            imMsg.onLineTime = System.currentTimeMillis() / 1000 + timeOffset
            val pureMsg: DataController.PureMsg = DataController.PureMsg(imMsg)
            DataController.getInstance().sendMessage(pureMsg)
        }
    }

    /**
     * The parameter is passed to onMsgStatusChanged as the position of the failed row. The method
     * then stores msgStatus 3 for localId with the adjusted time and shows the no-network toast.
     */
    private fun setMsgDBError(error: Int) {
        //发送失败
        mCallBack?.onMsgStatusChanged(3, localId, error, "", 2)
        val response = ResponseMsgBean()
        response.local_id = localId
        response.time = (System.currentTimeMillis() / 1000 + timeOffset).toString()
        "setMsgDBError-----" + content
        updateMsgDbError(response)
        Toast.makeText(context, context.resources.getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show()
    }

    /**
     * When offline, or when the preconditions on the content field, mToTuid, statusData.chat_type,
     * coc and localId fail, the message is marked failed. If requestId is null nothing is marked
     * at all. The text sent is the content parameter, while the emptiness check reads the field.
     */
    fun sendTextMessage(requestId: Int?, content: String) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            if (requestId == null) return
            setMsgDBError(requestId)
            return
        }
        if (!this.content.isEmpty() && mToTuid.isNotEmpty() && statusData != null && !TextUtils.isEmpty(statusData?.chat_type) && !TextUtils.isEmpty(statusData?.coc) && !localId.isEmpty()) {
            val requestBean = RequestMsgBean()
            requestBean.uuid = localId
            requestBean.to_uid = mToTuid
            requestBean.chat_type = statusData?.chat_type!!.toInt()
            requestBean.coc = statusData?.coc!!
            requestBean.content = content
            requestBean.msg_type = msgType
            // The callback only packs errCode into arg1, requestId into arg2 (left at 0 when null)
            // and the response into obj, so all result handling runs in mHandler.handleMessage.
            CMIMDelegate.getInstance().sendRequestWithReport(requestBean, object : AsyncActionCallback {
                override fun onResult(errCode: Int, o: Any?) {
                    val message = Message.obtain()
                    message.arg1 = errCode
                    if (requestId != null) message.arg2 = requestId
                    message.obj = o
                    message.what = sendResultWhat
                    mHandler.sendMessage(message)
                }
            })
        } else {
            if (requestId == null) return
            setMsgDBError(requestId)
        }
    }

    /**
     * Sends an existing bean again, reusing its msgId (or "0" when null) as localId so the result
     * updates the same row. It also sets the content field so sendTextMessage's check passes.
     */
    fun sendMsgBean(bean: PrivateChatMsg, requestId: Int) {
        if (mToTuid.isEmpty()) {
            Toast.makeText(context, context.resources.getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show()
            return
        }
        msgType = bean.msgType
        localId = bean.msgId ?: "0"
        content = bean.content
        sendTextMessage(requestId, content)
    }

    /**
     * Empties both the EditText and the content field; lastSentText is kept.
     */
    internal fun clearInput() {
        im_edit_text.setText("")
        content = ""
    }

    /**
     * Hides the price icon for chat_type "2" or a coc that is empty or ≤ 0, and shows it
     * otherwise. For example, ("1", "2") makes it visible, while ("1", "0") and ("2", "5") hide
     * it.
     */
    private fun updatePriceVisibility(chatType: String, coc: String) {
        if (chatType == "2" || coc.isEmpty() || coc.toFloat() <= 0) {
            if (im_rl_price_icon.visibility == View.VISIBLE) {
                im_rl_price_icon.visibility = View.GONE
            }
            return
        }
        if (im_rl_price_icon.visibility == View.GONE) {
            im_rl_price_icon.visibility = View.VISIBLE
        }
    }

    /**
     * Marks the row keyed by resBean.local_id as failed (msgStatus 3), with onLineTime parsed from
     * resBean.time, which must be a numeric string.
     */
    fun updateMsgDbError(resBean: ResponseMsgBean) {
        "sendMessageErrorUpdateDb-----" + content
        if (mToTuid.isNotEmpty() && resBean.local_id.isNotEmpty()) {
            "mToTuid.isNotEmpty() && resBean.local_id.isNotEmpty-----" + content
            val msg = IMMsg()
            //发送失败
            msg.msgStatus = 3
            msg.onLineTime = resBean.time.toLong()
            DataController.getInstance().sendImMessage(mToTuid, resBean.local_id, msg, DiscardResultCallback)
        }
    }

    fun setToUid(toUid: String) {
        mToTuid = toUid
    }

    /**
     * A null argument is ignored. Otherwise the method replaces statusData, refreshes the price
     * icon and the hint, and sets timeOffset to the server's seconds minus local seconds. For
     * example, time "1000060" with a local time of 1,000,000 s gives 60, and an empty time gives
     * 0.
     */
    fun setStatusData(data: ChatGetPayResult.Data?) {
        if (data == null) return
        statusData = data
        this.updatePriceVisibility(statusData?.chat_type.toString(), statusData!!.coc ?: "")

        if (statusData?.nickname != null) {
            showSendToHint(data, 1)
        }

        timeOffset = if (TextUtils.isEmpty(statusData!!.time)) 0L else statusData!!.time.toLong() - System.currentTimeMillis() / 1000
    }

    /**
     * Posted so measured widths are valid. Type 2 reserves the send button's width plus 6dp. Each
     * pass cuts an increasing number of characters from the end, so a 20-character hint becomes
     * 19, then 17, then 14, until it fits or cannot be cut further.
     */
    fun showSendToHint(data: ChatGetPayResult.Data, type: Int) {
        im_edit_text.post {
            var hint = context.resources.getString(R.string.chat_send_to_name, data.nickname)
            var textWidth = im_edit_text.paint.measureText(hint)
            var maxWidth = im_edit_text.measuredWidth - im_edit_text.paddingLeft - im_edit_text.paddingRight
            if (type == 2) {
                maxWidth = im_edit_text.measuredWidth - im_send.measuredWidth - DimenUtils.dpToPx(6f)
            }
            var index = 1
            while (textWidth > maxWidth) {
                if (hint.length - index > 0) {
                    hint = hint.substring(0, hint.length - index)
                    index++
                    textWidth = im_edit_text.paint.measureText(hint)
                } else {
                    break
                }
            }
            im_edit_text.hint = hint
        }
    }

    fun setCallBack(callBack: StatusChangeCallBack) {
        this.mCallBack = callBack
    }

    /**
     * messageWhat picks the handler branch that shows the result. The icon switches to the
     * after-count drawable while the request is pending and mHandler switches it back. If mToTuid
     * or content is empty, nothing is queued and no result ever arrives.
     */
    private fun requestPrice(messageWhat: Int) {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            Toast.makeText(context, context.resources.getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show()
            return
        }
        if (mToTuid.isNotEmpty() && content.isNotEmpty()) {
            findViewById<ImageView>(R.id.price_icon).setImageResource(R.drawable.im_after_count_price)
            val getPriceMsg = GetPriceMsg(mToTuid, content, object : AsyncActionCallback {
                override fun onResult(errCode: Int, o: Any?) {
                    val message = Message.obtain()
                    message.arg1 = errCode
                    message.obj = o
                    message.what = messageWhat
                    mHandler.sendMessage(message)
                }
            })
            HttpManager.getInstance().add(getPriceMsg)
        }
    }

    /**
     * Marks the row keyed by local_id as sent (msgStatus 1) and records the server msg_id,
     * coc_all, coc_type and time.
     */
    private fun updateMsgStatus(resBean: ResponseMsgBean) {
        if (mToTuid.isNotEmpty() && resBean.local_id.isNotEmpty()) {
            val msg = IMMsg()
            //发送成功
            msg.msgStatus = 1
            msg.coc = resBean.coc_all
            msg.cocStatus = 0
            msg.msgId = resBean.msg_id
            msg.cocType = resBean.coc_type
            msg.onLineTime = resBean.time.toLong()
            DataController.getInstance().sendImMessage(mToTuid, resBean.local_id, msg, DiscardResultCallbackG)
        }
    }

    fun dismissConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog?.dismiss()
            confirmDialog = null
        }
    }

    /**
     * Filled with the icon's window coordinates by the post in initListeners.
     */
    private val priceIconLocation = intArrayOf(0, 0)

    fun hideKeyboard() {
        if (im_edit_text == null) return
        val imm = BloodEyeApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(im_edit_text.windowToken, 0)
    }

    /**
     * The three private integers are the Message.what codes that separate send results from the
     * two kinds of price result in mHandler.
     */
    companion object {
        private const val SEND_MSG = 1
        private const val PRICE_ACCOUNT = 0
        private val MSG_SEND_RESULT = 200
        private val MSG_PRICE_ACCOUNT = 300
        private val MSG_PRICE_RESULT = 400
        val priceAccountWhat: Int
            get() = MSG_PRICE_ACCOUNT

        val priceResultWhat: Int
            get() = MSG_PRICE_RESULT

        val sendResultWhat: Int
            get() = MSG_SEND_RESULT
    }

    /**
     * Handler() binds to the Looper of the thread that builds this view, so network callbacks
     * routed through sendMessage are handled on that thread and may touch views.
     */
    @SuppressLint("HandlerLeak")
    var mHandler: Handler = object : Handler() {
        override fun handleMessage(message: Message?) {
            if (message == null) return
            when (message.what) {
                sendResultWhat -> {
                    // After any send result, the button is slid back out if the keyboard has
                    // closed in the meantime.
                    if (!keyboardVisible) {
                        resetSendButton()
                    }
                    // Only arg1 == 1 with a ResponseMsgBean counts as a server answer; anything
                    // else falls to the failure path below.
                    if (message.arg1 == 1 && message.obj != null && message.obj is ResponseMsgBean) {
                        val bean = message.obj as ResponseMsgBean
                        // Adopting the server's local_id makes later failure writes refer to the
                        // message this result belongs to.
                        localId = bean.local_id
                        val location = message.arg2
                        when (bean.status_code) {
                            // Success: adopt new chat terms if the server sent any, mark the row
                            // sent, and in a paid chat with non-zero coc show the one-time toast
                            // guarded by isFirstSendCocMsgCuss.
                            200 -> {
                                if (bean.coc.isNotEmpty() && bean.chat_type != 0) {
                                    statusData?.coc = bean.coc
                                    statusData?.chat_type = bean.chat_type.toString()
                                    mCallBack?.onChatTypeChanged(bean.coc, bean.chat_type.toString())
                                    updatePriceVisibility(bean.chat_type.toString(), bean.coc)
                                }
                                mCallBack?.onMsgStatusChanged(1, bean.msg_id, location, bean.coc_all, bean.coc_type)

                                updateMsgStatus(bean)
                                checkRelation(bean.coc_all, bean.msg_id)
                                if (statusData?.chat_type == "1") {
                                    val coc = statusData?.coc
                                    if (coc != null && coc.toFloat() == 0f) {
                                        return
                                    }
                                    if (ConfigManager.getInstance().isFirstSendCocMsgCuss) {
                                        Toast.makeText(context, context.resources.getString(R.string.chat_send_coc_back_toast), Toast.LENGTH_SHORT).show()
                                        ConfigManager.getInstance().clearFirstSendCocMsgCuss()
                                    }
                                }
                                return
                            }
                            // Refusal codes 3004, 3008, 3002 and 3003 all mark the row failed and
                            // differ only in the toast shown and the tracer type.
                            3004 -> {
                                mCallBack?.onMsgStatusChanged(3, bean.local_id, location, "", bean.coc_type)
                                updateMsgDbError(bean)
                                Toast.makeText(context, context.resources.getString(R.string.chat_send_report_too_much), Toast.LENGTH_SHORT).show()
                                traceToastAction("", "1", "8")
                            }
                            3008 -> {
                                mCallBack?.onMsgStatusChanged(3, bean.local_id, location, "", bean.coc_type)
                                updateMsgDbError(bean)
                                Toast.makeText(context, context.resources.getString(R.string.chat_send_service_unavailable), Toast.LENGTH_SHORT).show()
                            }
                            3002 -> {
                                mCallBack?.onMsgStatusChanged(3, bean.local_id, location, "", bean.coc_type)
                                updateMsgDbError(bean)
                                Toast.makeText(context, context.resources.getString(R.string.chat_send_black), Toast.LENGTH_SHORT).show()
                                traceToastAction("", "1", "6")
                            }
                            3003 -> {
                                mCallBack?.onMsgStatusChanged(3, bean.local_id, location, "", bean.coc_type)
                                updateMsgDbError(bean)
                                Toast.makeText(context, context.resources.getString(R.string.chat_send_blacked), Toast.LENGTH_SHORT).show()
                                traceToastAction("", "1", "7")
                            }
                            // Treated as a success like 200, with an extra chat_send_free_to_chat
                            // toast.
                            3009 -> {
                                if (bean.coc.isNotEmpty() && bean.chat_type != 0) {
                                    statusData?.coc = bean.coc
                                    statusData?.chat_type = bean.chat_type.toString()
                                    mCallBack?.onChatTypeChanged(bean.coc, bean.chat_type.toString())
                                    updatePriceVisibility(bean.chat_type.toString(), bean.coc)
                                }
                                mCallBack?.onMsgStatusChanged(1, bean.msg_id, location, bean.coc_all, bean.coc_type)

                                updateMsgStatus(bean)
                                Toast.makeText(context, context.resources.getString(R.string.chat_send_free_to_chat), Toast.LENGTH_SHORT).show()
                                checkRelation(bean.coc_all, bean.msg_id)
                                traceToastAction("", "1", "4")
                                return
                            }
                            // The message is not marked sent. The text is restored and a
                            // STATE_TASK dialog shows coc_own against coc_need; the dialog gets
                            // the row position and the response bean.
                            3001 -> {
                                if (bean.coc.isNotEmpty() && bean.chat_type != 0) {
                                    statusData?.coc = bean.coc
                                    statusData?.chat_type = bean.chat_type.toString()
                                    mCallBack?.onChatTypeChanged(bean.coc, bean.chat_type.toString())
                                    updatePriceVisibility(bean.chat_type.toString(), bean.coc)
                                }
                                // clearInput has already emptied content, so it is restored from
                                // lastSentText for the dialog's use.
                                content = lastSentText

                                dismissConfirmDialog()
                                confirmDialog = SendMsgConfirmDialog(context, this@CustomIMEditTextLayout)
                                confirmDialog?.let { dialog ->
                                    dialog.position = location
                                    dialog.state = SendMsgConfirmDialog.STATE_TASK
                                    dialog.bean = bean

                                    dialog.findViewById<TextView>(R.id.confirm_title).setText(dialog.context.resources?.getString(R.string.send_msg_not_enouth_title))
                                    dialog.findViewById<TextView>(R.id.later_btn).setText(dialog.context.resources?.getString(R.string.send_msg_not_enouth_later))
                                    dialog.findViewById<TextView>(R.id.go_btn).setText(dialog.context.resources?.getString(R.string.send_msg_not_enouth_start))
                                    // Html.fromHtml with the dialog's image getter renders the
                                    // drawable reference inside the text next to the formatted
                                    // amounts.
                                    dialog.findViewById<TextView>(R.id.confirm_content).setText(Html.fromHtml(dialog.context.resources?.getString(R.string.send_msg_confirm_content, R.drawable.buy_life_coc_icon, StringUtil.formatTrimmedDecimal(bean.coc_own), StringUtil.formatTrimmedDecimal(bean.coc_need)), dialog.createImageGetter(), null))
                                }
                                confirmDialog?.showSafely()
                                traceToastAction(bean.coc_all, "1", "3")
                            }
                            // New terms are adopted and a STATE_COC dialog shows bean.coc and
                            // coc_all; the restored text is passed as targetId.
                            3005 -> {
                                if (bean.coc.isNotEmpty() && bean.chat_type != 0) {
                                    statusData?.coc = bean.coc
                                    statusData?.chat_type = bean.chat_type.toString()
                                    mCallBack?.onChatTypeChanged(bean.coc, bean.chat_type.toString())
                                    updatePriceVisibility(bean.chat_type.toString(), bean.coc)
                                }
                                content = lastSentText
                                dismissConfirmDialog()
                                confirmDialog = SendMsgConfirmDialog(context, this@CustomIMEditTextLayout)
                                confirmDialog?.let { dialog ->
                                    dialog.position = location
                                    dialog.state = SendMsgConfirmDialog.STATE_COC
                                    dialog.bean = bean
                                    dialog.targetId = content

                                    dialog.findViewById<TextView>(R.id.later_btn).setText(dialog.context.resources?.getString(R.string.send_msg_coc_change_content_no))
                                    dialog.findViewById<TextView>(R.id.go_btn).setText(dialog.context.resources?.getString(R.string.send_msg_coc_change_content_yes))
                                    dialog.findViewById<TextView>(R.id.confirm_content).setText(Html.fromHtml(dialog.context.resources?.getString(R.string.send_msg_coc_change_content, R.drawable.buy_life_coc_icon, StringUtil.formatTrimmedDecimal(bean.coc), StringUtil.formatTrimmedDecimal(bean.coc_all)), dialog.createImageGetter(), null))
                                }

                                confirmDialog?.showSafely()
                                traceToastAction(bean.coc_all, "1", "5")

                            }
                            else -> return
                        }
                        checkRelation(bean.coc_all, bean.msg_id)
                    } else {
                        // No usable response (bad errCode or wrong payload type): arg2, the row
                        // position, goes to setMsgDBError.
                        checkRelation("", localId)
                        setMsgDBError(message.arg2)
                    }
                }
                // Result of the first-send price check: a non-empty coc opens a STATE_SEND dialog
                // showing that price. Any other outcome shows the no-network toast.
                priceResultWhat -> {
                    findViewById<ImageView>(R.id.price_icon).setImageResource(R.drawable.im_before_count_price)
                    if (message.arg1 == 1 && message.obj != null && message.obj is GetPriceMsg.PriceBean) {
                        val bean = message.obj as GetPriceMsg.PriceBean
                        if (bean.coc.isNotEmpty()) {
                            dismissConfirmDialog()
                            confirmDialog = SendMsgConfirmDialog(context, this@CustomIMEditTextLayout)
                            confirmDialog?.let { dialog ->
                                dialog.state = SendMsgConfirmDialog.STATE_SEND

                                dialog.findViewById<TextView>(R.id.later_btn).setText(dialog.context.resources?.getString(R.string.send_msg_first_content_cancel))
                                dialog.findViewById<TextView>(R.id.go_btn).setText(dialog.context.resources?.getString(R.string.send_msg_first_content_send))
                                dialog.findViewById<TextView>(R.id.confirm_title).setText(dialog.context.resources?.getString(R.string.send_msg_first_welcome))
                                dialog.findViewById<TextView>(R.id.confirm_content).setText(Html.fromHtml(dialog.context.resources?.getString(R.string.send_msg_first_content, R.drawable.buy_life_coc_icon, StringUtil.formatTrimmedDecimal(bean.coc)), dialog.createImageGetter(), null))
                            }
                            confirmDialog?.showSafely()
                            traceToastAction(bean.coc, "1", "1")
                            return
                        }
                    }
                    Toast.makeText(context, context.resources.getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show()
                }
                // Result of a price-icon click: a non-empty coc is shown in a toast and reported
                // as shorts_chat_taxi. Any other outcome shows the no-network toast.
                priceAccountWhat -> {
                    findViewById<ImageView>(R.id.price_icon).setImageResource(R.drawable.im_before_count_price)
                    if (message.arg1 == 1 && message.obj != null && message.obj is GetPriceMsg.PriceBean) {
                        val bean = message.obj as GetPriceMsg.PriceBean
                        if (bean.coc.isNotEmpty()) {
                            Toast.makeText(context, context.resources.getString(R.string.chat_send_price_account, bean.coc), Toast.LENGTH_SHORT).show()
                            BaseTracerImpl("shorts_chat_taxi")
                                .put("tuid", AccountManager.getInstance().uid)
                                .put("to_uid", mToTuid)
                                .put("coc", bean.coc).report()
                            return
                        }
                    }
                    Toast.makeText(context, context.resources.getString(R.string.chat_send_no_network), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * In this file onMsgStatusChanged receives status 1 for sent and 3 for failed. The position
     * passed is the value addTipMessage returned for that row.
     */
    interface StatusChangeCallBack {
        /**
         * 消息发送状态变化时通知
         */
        fun onMsgStatusChanged(status: Int, localId: String, position: Int, content: String, cocType: Int)

        /**
         * layout大小变化时通知,键盘，layout的高度变化时触发
         */
        fun onLayoutChanged()

        /**
         * 添加提示信息
         */
        fun addTipMessage(privateChatMsg: PrivateChatMsg, requestId: Int):Int

        /**
         * 聊天类型更新
         */
        fun onChatTypeChanged(coc: String, chatType: String)
    }

    /**
     * Reports a shorts_chat_toast event. The call sites use types "2" for the send throttle, "1"
     * for the first-send price dialog, "3" for 3001, "4" for 3009, "5" for 3005, "6" for 3002, "7"
     * for 3003 and "8" for 3004.
     */
    fun traceToastAction(coc:String,action:String,types:String){
        BaseTracerImpl("shorts_chat_toast")
                .put("tuid", AccountManager.getInstance().uid)
                .put("to_uid", mToTuid)
                .put("coc",coc)
                .put("action",action)
                .put("types",types)
                .report()
    }

}
