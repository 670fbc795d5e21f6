/*
 * Runs a one-to-one chat screen with the user whose id arrives in the fragment arguments. A
 * PrivateChatPresenter loads chat info and paged message history and reports back through the
 * ViewCallback methods, which update the PrivateChatAdapter's message list and a few header views.
 * Several callbacks are posted to the fragment's Handler as numbered messages rather than touching
 * views directly, so their work runs on the looper that created the fragment. Order matters:
 * onCreate reads the target uid before onCreateView builds the adapter and presenter,
 * onViewCreated registers the presenter with DataController, and onDestroy detaches it and
 * enqueues a request type 89 through DataJobIntentService.
 */
package com.cmcm.privatemessage.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.cmcm.cmlive.activity.dialog.VideoForwardDialog
import com.cmcm.cmlive.activity.popwindow.PosterGuidePopWindow
import com.cmcm.letter.data.DataController
import com.cmcm.letter.data.UnreadDecreaseResultReceiver
import com.cmcm.letter.data.DataJobIntentService
import com.cmcm.letter.data.IMMsgControl
import com.cmcm.letter.data.UserInfo
import com.cmcm.notification.ActivityAct
import com.cmcm.privatemessage.activity.ChatDetailActivity
import com.cmcm.privatemessage.adapter.PrivateChatAdapter
import com.cmcm.privatemessage.adapter.chatitem.SendTextItem
import com.cmcm.privatemessage.adapter.chatitem.SendVideoItem
import com.cmcm.privatemessage.bean.PrivateChatMsg
import com.cmcm.privatemessage.msg.ChatGetPayMessage.ChatGetPayResult
import com.cmcm.privatemessage.presenter.PrivateChatPresenter
import com.cmcm.privatemessage.view.CustomIMEditTextLayout
import com.cmcm.privatemessage.view.PriMsgGuideDialog
import com.cmcm.shorts.R
import com.cmcm.shorts.utils.DimenUtils
import com.cmcm.user.config.ConfigManager
import com.cmcm.user.fra.BaseFra
import com.cmcm.util.NetworkUtil
import com.cmcm.view.SoftKeyBoardListener
import com.torrovex.cmvideo.chat.cmim.IMSendReporter

import de.greenrobot.event.EventBus

class PrivateChatFragment : BaseFra(), SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, View.OnTouchListener,
    SendTextItem.ClickListener, SendTextItem.KeyBoardListener, SendVideoItem.VideoReClickListener,
    PrivateChatPresenter.ViewCallback,
    CustomIMEditTextLayout.StatusChangeCallBack,
    PriMsgGuideDialog.Callback,
    SoftKeyBoardListener.OnSoftKeyBoardChangeListener {

    /**
     * Read from the "to_uid" argument in onCreate and handed to the adapter, presenter and send
     * layout; the send layout gets "" when it is null.
     */
    private var toUid: String? = null
    private var tvUsername: TextView? = null
    private var tvCocPro: TextView? = null
    private var ivCocHelp: ImageView? = null
    private var h5Url: String? = null
    /**
     * Adapter position returned by addTipMessage for the last forwarded video row, or -1 before
     * any; VideoUpdate events use it to find that row.
     */
    private var forwardMsgIndex = -1
    /**
     * Last values applied by bindChatData, copied into the Data built from UserInfo in case 7 so
     * that path keeps the current coc, chat type and help URL.
     */
    private var coc: String? = "0"
    private var chatType: String? = "2"
    private var recyclerView: RecyclerView? = null
    private var swipeRefresh: SwipeRefreshLayout? = null
    private var sendLayout: CustomIMEditTextLayout? = null
    private lateinit var presenter: PrivateChatPresenter
    private var adapter: PrivateChatAdapter? = null
    private var layoutManager: LinearLayoutManager? = null
    private var guidePopWindow: PosterGuidePopWindow? = null
    private var msgGuideDialog: PriMsgGuideDialog? = null

    @SuppressLint("HandlerLeak")
    private var handler: Handler? = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                1 -> {
                    if (msg.obj != null && msg.obj is ChatGetPayResult) {
                        val result = msg.obj as ChatGetPayResult
                        bindChatData(result.data)
                    }
                }
                2 -> {
                    if (msg.obj != null && msg.obj is List<*>) {
                        // The list comes from onMessagesLoaded's upHistory branch; calling back
                        // with upHistory false applies it to the adapter here.
                        val list = msg.obj as List<PrivateChatMsg>
                        onMessagesLoaded(list, msg.arg1, false)
                    }
                }
                3 -> dismissPopWindow()
                // Shows the help popup only while the config flag is still true, anchored 60 dp
                // left of the help icon and 5 dp above its bottom edge.
                4 -> if (ConfigManager.getInstance().getBoolean(KEY_CHAT_COC_ALT_POP, true)) {
                    if (guidePopWindow == null) {
                        guidePopWindow =
                            PosterGuidePopWindow(act, R.layout.pop_guide_no_img_up4, false)
                    }
                    guidePopWindow!!.setDescription(resources.getString(R.string.chat_coc_click_help_pop))
                    val locations = IntArray(2)
                    ivCocHelp!!.getLocationOnScreen(locations)
                    guidePopWindow!!.show(ivCocHelp,
                        locations[0] - DimenUtils.dpToPx(60f),
                        locations[1] + ivCocHelp!!.measuredHeight - DimenUtils.dpToPx(5f))
                    // The flag is cleared only if case 5 runs while the popup is still showing;
                    // onPause removes a pending 5, so leaving within 800 ms keeps the flag set and
                    // the popup returns on a later resume.
                    sendEmptyMessageDelayed(3, 3000)
                    sendEmptyMessageDelayed(5, 800)
                }
                5 -> if (guidePopWindow != null && guidePopWindow!!.isShowing) {
                    ConfigManager.getInstance().saveBoolean("chat_coc_alt_pop", false)
                }
                6 -> sendLayout!!.setStatusData(null)
                7 -> {
                    if (msg.obj == null || msg.obj !is UserInfo) {
                        return
                    }
                    val userInfo = msg.obj as UserInfo
                    val data = ChatGetPayResult.Data()
                    // A VIP user maps to "21", the one value bindChatData reads as verified; every
                    // other user gets "-100".
                    data.is_verified = if (userInfo.isVip) "21" else "-100"
                    data.nickname = userInfo.userNickName
                    data.face = userInfo.icon
                    data.chat_type = chatType
                    data.coc = coc
                    data.h5_url = h5Url
                    bindChatData(data)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check keeps the fragment from being registered with EventBus more than once.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val args = arguments
        if (args != null) {
            toUid = args.getString(TO_UID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater!!.inflate(R.layout.fragment_private_chat, container, false)
        tvUsername = v.findViewById(R.id.tv_username)
        tvCocPro = v.findViewById(R.id.tv_coc_pro)
        ivCocHelp = v.findViewById(R.id.iv_coc_help)
        swipeRefresh = v.findViewById(R.id.swipe_refresh)
        recyclerView = v.findViewById(R.id.recyclerview)
        sendLayout = v.findViewById(R.id.sendLayout)
        adapter = PrivateChatAdapter(act)
        adapter!!.receiveUid = toUid
        adapter!!.sendClickListener = this
        adapter!!.keyBoardListener = this
        adapter!!.videoReClickListener = this
        layoutManager = LinearLayoutManager(act)
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.adapter = adapter
        // Pull-to-refresh stays off until the presenter reports more history through
        // onHasMoreChanged.
        swipeRefresh!!.isEnabled = false
        v.findViewById<View>(R.id.ll_userName).setOnClickListener(this)
        v.findViewById<View>(R.id.iv_back).setOnClickListener(this)
        // Touches on the title bar and the list route to onTouch, which hides the keyboard.
        v.findViewById<View>(R.id.fl_title).setOnTouchListener(this)
        ivCocHelp!!.setOnClickListener(this)
        swipeRefresh!!.setOnRefreshListener(this)
        sendLayout!!.setCallBack(this)
        SoftKeyBoardListener.attach(act, this)
        recyclerView!!.setOnTouchListener(this)
        // When the view is rebuilt on the same instance, the earlier presenter is detached from
        // EventBus, DataController and this callback before it is replaced, so it stops delivering
        // into this fragment.
        if (::presenter.isInitialized) {
            EventBus.getDefault().unregister(presenter)
            DataController.getInstance().removeMsgReceiver(presenter)
            presenter.viewCallback = null
        }
        presenter = PrivateChatPresenter()
        presenter.viewCallback = this
        presenter.loadChatInfo(toUid)
        presenter.pageSize = 0
        presenter.pageSize = PAGE_SIZE
        presenter.loadMessages(toUid)
        sendLayout!!.setToUid(toUid ?: "")
        // The guide dialog appears only while its config flag is true; its onGuideFinished
        // callback schedules the help popup, and onResume schedules it only once that flag is
        // false, so the two don't open together.
        if (ConfigManager.getInstance().getBoolean(KEY_SHOW_MSG_GUIDE, true)) {
            msgGuideDialog = PriMsgGuideDialog(activity!!, 0.toByte())
            msgGuideDialog = PriMsgGuideDialog.showGuide(activity)
            msgGuideDialog!!.callback = this
        }
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter starts receiving messages only now; it is removed again in onDestroy and
        // in onCreateView before replacement.
        DataController.getInstance().addMsgReceiver(presenter)
    }

    /**
     * A pull loads the next older page; it is ignored while a load is running, and with no more
     * pages it only stops the spinner through the presenter's callback, which is this fragment.
     */
    override fun onRefresh() {
        if (presenter.loadingMore) {
            return
        }
        if (presenter.hasMore) {
            presenter.pageIndex += 1
            presenter.pageSize = PAGE_SIZE
            presenter.loadMessages(toUid)
        } else {
            if (presenter.viewCallback != null) {
                presenter.viewCallback!!.onLoadingChanged(false)
            }
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the list still scrolls while the keyboard
     * closes.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        hideInputLayout()
        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> {
                act.finishActWithAnim()
                return
            }
            R.id.ll_userName -> {
                // Opening details needs a uid, an attached activity and a network connection;
                // afterwards action 7 is reported through EventBus, while the help icon reports
                // action 3.
                if (TextUtils.isEmpty(toUid)) return
                if (act == null) return
                if (!NetworkUtil.isNetworkAvailable(context)) {
                    Toast.makeText(context, context!!.getString(R.string.net_err), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                val intent = Intent(act, ChatDetailActivity::class.java)
                intent.putExtra(ChatDetailActivity.getExtraUidKey(), toUid)
                act.startActivity(intent)
                val event = PrivateChatPresenter.ReportChatActionEvent()
                event.action = 7
                EventBus.getDefault().post(event)
                return
            }
            R.id.iv_coc_help -> {
                ActivityAct.openPageHideShare(act, h5Url, false)
                dismissPopWindow()
                val event = PrivateChatPresenter.ReportChatActionEvent()
                event.action = 3
                EventBus.getDefault().post(event)
                return
            }
        }
    }

    /**
     * Null user info is dropped, as is anything arriving after onDestroy cleared the handler;
     * otherwise it becomes case 7.
     */
    override fun onUserInfo(userInfo: UserInfo?) {
        if (userInfo == null) return
        val h = handler ?: return
        val msg = h.obtainMessage()
        msg.obj = userInfo
        msg.what = 7
        h.sendMessage(msg)
    }

    /**
     * Posted only when the result carries data and the activity is still attached.
     */
    override fun onPayResult(result: ChatGetPayResult?) {
        if (result == null || result.data == null || act == null) return
        val h = handler ?: return
        val msg = h.obtainMessage()
        msg.obj = result
        msg.what = 1
        h.sendMessage(msg)
    }

    override fun onLoadFailed() {
        val h = handler ?: return
        val msg = h.obtainMessage()
        msg.obj = null
        msg.what = 6
        h.sendMessage(msg)
    }

    /**
     * Despite the parameter name, this drives the refreshing spinner, not the pull enable state.
     */
    override fun onLoadingChanged(hasMore: Boolean) {
        swipeRefresh!!.isRefreshing = hasMore
    }

    override fun onHasMoreChanged(hasMore: Boolean) {
        swipeRefresh!!.isEnabled = hasMore
    }

    /**
     * History pages arrive newest-first by page index and are prepended at position 0; page 1
     * clears the list first. Page 1 with 20 messages scrolls to row 19, the newest. Page 2 with 20
     * messages while row 5 was last visible gives 5 + 20 - 1 = 24, keeping the old view in place.
     * With one message and no visible row, n = -1 + 1 - 1 = -1, so it falls back to 1 + (-1) = 0.
     */
    override fun onMessagesLoaded(messages: List<PrivateChatMsg>, pageIndex: Int, upHistory: Boolean) {
        val chatAdapter = adapter ?: return
        val h = handler ?: return
        if (!upHistory) {
            if (pageIndex == 1) {
                chatAdapter.messages.clear()
            }
            if (messages.isNotEmpty()) {
                chatAdapter.messages.addAll(0, messages)
            }
            if (pageIndex == 1 || messages.size == 0) {
                chatAdapter.notifyDataSetChanged()
            } else chatAdapter.notifyDataSetChanged()
            if (pageIndex == 1 && messages.isNotEmpty()) {
                recyclerView!!.scrollToPosition(messages.size - 1)
            } else if (messages.isNotEmpty()) {
                val n =
                    layoutManager!!.findLastVisibleItemPosition() + messages.size - 1
                recyclerView!!.scrollToPosition(if (n < 0) messages.size + layoutManager!!.findLastVisibleItemPosition() else n)
            }
        } else {
            // History from the upHistory path is deferred to handler case 2, which re-enters here
            // with upHistory false.
            val msg = h.obtainMessage()
            msg.obj = messages
            msg.arg1 = pageIndex
            msg.what = 2
            h.sendMessage(msg)
        }
    }

    /**
     * A time stamp shows when a message is more than 600 seconds after the last stamped one; the
     * reference starts at the current time in seconds. With the reference at 1000, a message at
     * 1700 (700 > 600) shows its time and moves the reference to 1700, while one at 1500 does not.
     * Returns the adapter position, or -1 without an adapter.
     */
    override fun addTipMessage(msg: PrivateChatMsg, index: Int): Int {
        if (presenter.lastMessageTime == 0L) {
            presenter.lastMessageTime = System.currentTimeMillis() / 1000
        }
        if (msg.onLineTime - presenter.lastMessageTime > 10 * 60) {
            msg.showTime = true
            presenter.lastMessageTime = msg.onLineTime
        } else {
            msg.showTime = false
        }
        val i =
            adapter?.addMessage(msg, index) ?: -1
        // Rows with receive equal to 2, as forwarded videos are built, are brought into view.
        if (msg.receive == 2) {
            recyclerView!!.smoothScrollToPosition(i)
        }
        return i
    }

    override fun onNewMessage(msg: PrivateChatMsg) {
        adapter?.addMessage(msg, -1)
        // After the append the count has grown by one, so a last visible position of itemCount - 2
        // means the previous last row was on screen; only then is the list pushed to the bottom.
        if (layoutManager != null && layoutManager!!.findLastVisibleItemPosition() == adapter!!.itemCount - 2) {
            recyclerView!!.scrollBy(0, 10000)
        }
    }

    /**
     * Applies header data to the adapter and title and stores coc, chat type and help URL for case
     * 7 and the help icon; an empty nickname falls back to the default user name string.
     */
    private fun bindChatData(data: ChatGetPayResult.Data) {
        adapter!!.receiveAvatar = data.face
        adapter!!.verified = "21" == data.is_verified
        adapter!!.cocCount = data.coc
        adapter!!.cocLabel = data.h5_url
        adapter!!.cocUid = data.nickname
        adapter!!.notifyDataSetChanged()

        val username = data.nickname
        if (TextUtils.isEmpty(username)) {
            tvUsername!!.text = resources.getString(R.string.user_name)
        } else {
            tvUsername!!.text = username
        }
        coc = data.coc
        chatType = data.chat_type
        onChatTypeChanged(data.coc ?: "", data.chat_type)
        sendLayout!!.setStatusData(data)
        h5Url = data.h5_url
    }

    /**
     * The price label shows only when chatType is "1", ignoring case, and coc parses to a number
     * above zero: coc "5" shows it, "0" hides it, and an unparsable "abc" is caught and also hides
     * it.
     */
    override fun onChatTypeChanged(coc: String, chatType: String) {
        if (act == null) return
        if (context == null) return
        var cocFinalStr = ""
        try {
            val cocD = java.lang.Double.parseDouble(coc)
            if (cocD > 0) {
                cocFinalStr = resources.getString(R.string.chat_coc_price_title, coc)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if ("1".equals(chatType, ignoreCase = true) && !TextUtils.isEmpty(
                cocFinalStr)) {
            tvCocPro!!.text = cocFinalStr
            tvCocPro!!.visibility = View.VISIBLE
        } else {
            tvCocPro!!.visibility = View.GONE
        }
    }

    override fun onMessageExpired(msgId: String, status: Int) {
        val chatAdapter = adapter ?: return
        if (TextUtils.isEmpty(msgId)) return
        var index = -1
        // Searches from the tail, where recent messages sit; with duplicate ids the last match
        // wins.
        for (i in chatAdapter.messages.size - 1 downTo 0) {
            if (msgId!!.equals(chatAdapter.messages[i].msgId, ignoreCase = true)) {
                index = i
                break
            }
        }
        if (index >= 0 && index < chatAdapter.itemCount) {
            chatAdapter.messages[index].msgStatus = 2
            chatAdapter.messages[index].cocStatus = status
            chatAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Each message older than read_time with msgStatus 1 moves to 2, and its cocStatus takes
     * coc_expire when the update map marks "coc_expire" true. A negative read_time or an
     * unsuccessful update changes nothing.
     */
    override fun onControlMessage(control: IMMsgControl) {
        val chatAdapter = adapter ?: return
        if (control.read_time < 0) return
        if (!control.hasUpdateSuccess()) return
        for (i in chatAdapter.messages.size - 1 downTo 0) {
            val msg = chatAdapter.messages[i]
            if (msg.onLineTime < control.read_time) {
                val cocUpdate = control.updateSuccessRetMap["coc_expire"]
                if (cocUpdate != null && cocUpdate) {
                    msg.cocStatus = control.coc_expire
                }
                if (msg.msgStatus == 1) {
                    msg.msgStatus = 2
                }
            }
        }
        chatAdapter.notifyDataSetChanged()
    }

    /**
     * A non-negative index is used directly; otherwise the row is found by msgId from the tail.
     * With neither, no row changes. The found row also takes the given msgId.
     */
    override fun onMsgStatusChanged(
        status: Int, msgId: String,
        index: Int, coc: String, cocType: Int
    ) {
        val chatAdapter = adapter ?: return
        var idx = index
        if (!TextUtils.isEmpty(msgId) || index >= 0) {
            if (index < 0) {
                for (i in chatAdapter.messages.size - 1 downTo 0) {
                    if (msgId!!.equals(chatAdapter.messages[i].msgId, ignoreCase = true)) {
                        idx = i
                        break
                    }
                }
            }
            if (idx >= 0 && idx < chatAdapter.itemCount) {
                chatAdapter.messages[idx].msgStatus = status
                chatAdapter.messages[idx].coc = coc
                chatAdapter.messages[idx].cocType = cocType
                chatAdapter.messages[idx].msgId = msgId
                chatAdapter.notifyDataSetChanged()
            }
        }
        // Compares the caller's index, not the searched one, so a msgId-only update never triggers
        // this scroll.
        if (index == chatAdapter.itemCount - 1) {
            recyclerView!!.scrollBy(0, 1000)
        }
    }

    /**
     * Cancels a pending popup show and flag clear; a pending dismiss (code 3) still runs.
     */
    override fun onPause() {
        super.onPause()
        if (handler != null) {
            handler!!.removeMessages(4)
            handler!!.removeMessages(5)
        }
        hideInputLayout()
    }

    /**
     * Chat info reloads on every resume; the popup is scheduled after 400 ms only when the guide
     * has been seen and the popup flag is still set.
     */
    override fun onResume() {
        super.onResume()
        presenter.loadChatInfo(toUid)
        if (!ConfigManager.getInstance().getBoolean(KEY_SHOW_MSG_GUIDE, true)) {
            if (ConfigManager.getInstance().getBoolean(KEY_CHAT_COC_ALT_POP, true)) {
                if (handler != null) {
                    handler!!.sendEmptyMessageDelayed(4, 400)
                }
            }
        }
    }

    /**
     * Clearing the handler makes later presenter callbacks return early; the presenter is then
     * unregistered from EventBus and DataController.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        if (handler != null) handler!!.removeCallbacksAndMessages(null)
        handler = null
        EventBus.getDefault().unregister(presenter)
        DataController.getInstance().removeMsgReceiver(presenter)
        // queue a data request of type 89 for the chat user
        val controller = DataController.getInstance()
        val intent = Intent()
        intent.setClass(controller.context, DataJobIntentService::class.java)
        // The presenter's chat user id and received count are read here, before its callback and
        // handler are cleared below.
        intent.putExtra("request_userid", presenter.chatUserId)
        intent.putExtra("request_param", presenter.receivedCount)
        intent.putExtra("result_call_back", UnreadDecreaseResultReceiver(controller))
        intent.putExtra("request_type", 89)
        DataJobIntentService.enqueue(controller.context, intent)
        presenter.viewCallback = null
        presenter.handler.removeCallbacksAndMessages(null)
        presenter.handler = null
        sendLayout?.dismissConfirmDialog()
        IMSendReporter.flushPrepared()
    }

    // 监听键盘状态
    override fun onKeyboardShown() {
        val chatAdapter = adapter ?: return
        if (chatAdapter.itemCount > 0) {
            // jump when far from the bottom, otherwise scroll smoothly
            if (chatAdapter.itemCount - layoutManager!!.findLastVisibleItemPosition() > 20) {
                // With 100 items and row 60 last visible the gap is 40, above 20, so the list
                // jumps; with row 90 the gap is 10 and it scrolls smoothly.
                recyclerView!!.scrollToPosition(chatAdapter.itemCount - 1)
                return
            }
            recyclerView!!.smoothScrollToPosition(chatAdapter.itemCount - 1)
        }
    }

    override fun onKeyboardHidden() {}
    override fun onKeyBoardRequest() {
        hideInputLayout()
    }

    /**
     * While the companion isInputLocked is true, no path here closes the keyboard; the flag is
     * shared by every instance.
     */
    private fun hideInputLayout() {
        if (sendLayout != null && !isInputLocked) {
            sendLayout!!.hideKeyboard()
        }
    }

    /**
     * Both resend paths hand the message and its row index to the send layout in the same way.
     */
    override fun onResend2(index: Int, msgData: PrivateChatMsg) {
        sendLayout!!.sendMsgBean(msgData, index)
    }

    override fun onResend(index: Int, msgData: PrivateChatMsg) {
        sendLayout!!.sendMsgBean(msgData, index)
    }

    /**
     * Once the guide closes, the help popup is scheduled after 600 ms if the activity is still
     * attached.
     */
    override fun onGuideFinished() {
        msgGuideDialog = null
        if (act != null) {
            handler?.sendEmptyMessageDelayed(4, 600)
        }
    }

    /**
     * Nulling the field makes the next case 4 build a fresh popup.
     */
    private fun dismissPopWindow() {
        if (guidePopWindow != null) {
            guidePopWindow!!.dismiss()
            guidePopWindow = null
        }
    }

    /**
     * Any layout change with at least one row pushes the list to the bottom.
     */
    override fun onLayoutChanged() {
        val chatAdapter = adapter ?: return
        if (recyclerView == null) return
        if (chatAdapter.itemCount > 0) {
            recyclerView!!.scrollBy(0, 10000)
        }
    }

    /**
     * Builds a local outgoing row for a forwarded video (itemType 6, msgStatus 3, msgType 4,
     * receive 2) stamped in seconds; addTipMessage sets its time stamp and scrolls to it, and the
     * returned position is kept for later VideoUpdate events.
     */
    fun onEventMainThread(msgUUID: VideoForwardDialog.MsgUUID) {
        if (!TextUtils.isEmpty(msgUUID.uuid)) {
            val msg = PrivateChatMsg()
            msg.msgId = msgUUID.uuid
            msg.content = msgUUID.contentJson
            msg.itemType = 6
            msg.msgStatus = 3
            msg.msgType = 4
            msg.receive = 2
            msg.onLineTime = System.currentTimeMillis() / 1000
            forwardMsgIndex = addTipMessage(msg, -1)
        }
    }

    /**
     * Status updates for the forwarded video target forwardMsgIndex; while that is -1 the row is
     * looked up by update.msgId instead.
     */
    fun onEventMainThread(update: VideoForwardDialog.VideoUpdate) {
        onMsgStatusChanged(update.type, update.msgId, forwardMsgIndex, update.cocAll,
            update.cocType)
    }

    companion object {
        /**
         * PAGE_SIZE is the history page length; the two keys name ConfigManager booleans that
         * default to true, and the popup key matches the literal saved in handler case 5.
         */
        private const val PAGE_SIZE = 20
        private const val TO_UID = "to_uid"
        private const val KEY_SHOW_MSG_GUIDE = "show_msg_guide"
        private const val KEY_CHAT_COC_ALT_POP = "chat_coc_alt_pop"

        // 输入框是否锁定
        @JvmField
        var isInputLocked = false
    }
}
