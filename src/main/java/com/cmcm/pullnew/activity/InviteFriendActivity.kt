/*
 * Shows a paged list of invited friends with a share button. requestInvites sends a
 * TaskInviteFriendMsg through HttpManager, and its callback passes the result code, the payload
 * and the requested page to InviteFriendHandler. The handler applies results on the main thread. A
 * success either replaces or extends inviteList and updates hasMore. A failure shows the retry
 * view and rolls page back. Coming back from sharing restarts paging at page 1 through
 * pendingRefresh, and an InviteFriendShareEvent makes the activity close with RESULT_OK.
 */
package com.cmcm.pullnew.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.cm.common.http.HttpManager
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.letter.view.ui.OnLoadMoreListener
import com.cmcm.pullnew.adapter.InviteFriendAdapter
import com.cmcm.pullnew.listener.InviteFriendShareEvent
import com.cmcm.pullnew.message.TaskInviteFriendMsg
import com.cmcm.shorts.R
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.util.LoaderMoreHelper
import com.cmcm.view.presenter.NoNetViewPresenter
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendBean
import com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend.InviteFriendInfoBean

import de.greenrobot.event.EventBus

import kotlinx.android.synthetic.main.zzdemo_activity_invite_friend.*

import java.lang.ref.WeakReference

class InviteFriendActivity : BaseActivity() {
    var noNetPresenter: NoNetViewPresenter? = null
    var inviteBean: InviteFriendBean? = null
    var adapter: InviteFriendAdapter? = null
    /**
     * Set from the response's hasNext by the handler; the scroll listeners read it to decide
     * between loading the next page and showing the no-more-data toast.
     */
    @Volatile
    var hasMore: Boolean = false
    /**
     * Pages accumulated so far; the handler writes it back into inviteBean so the adapter sees
     * every loaded page.
     */
    var inviteList: ArrayList<InviteFriendInfoBean>? = null
    /**
     * While true, the next accepted response replaces inviteList instead of appending, and
     * responses for pages other than 1 are dropped.
     */
    var pendingRefresh: Boolean = false

    private var handler: InviteFriendHandler? = null
    private var shared: Boolean = false
    /**
     * Lets only one request run at a time; the network callback clears it, before the handler has
     * processed the result.
     */
    @Volatile
    private var requesting: Boolean = false
    /**
     * Number of the last page requested; requestInvites increments it before sending, so a value
     * of 0 makes the next request fetch page 1.
     */
    private var page: Int = 0

    internal val messageWhat = 154

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.zzdemo_activity_invite_friend)

        handler = InviteFriendHandler(this)
        noNetPresenter = NoNetViewPresenter(try_again_container as LinearLayout)
        noNetPresenter?.let {
            it.init()
            it.setOnRetryClickListener(View.OnClickListener {
                requestInvites()
            })
        }

        findViewById<ImageView>(R.id.inviteFriendBack).setOnClickListener(View.OnClickListener() {
            finishWithResult()
        })

        inviteFriendShare.setOnClickListener(View.OnClickListener() {
            adapter?.showShareDialog()

            trackAction(2)
        })

        val layoutManager = android.support.v7.widget.LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL

        inviteFriendRecycler.layoutManager = layoutManager
        adapter = InviteFriendAdapter(this)
        inviteFriendRecycler.adapter = adapter

        // This listener only shows the toast at the end of the list; the next listener does the
        // actual loading.
        inviteFriendRecycler.addOnScrollListener(object : OnLoadMoreListener() {
            override fun onLoadMore() {
                if (!hasMore) {
                    showToast(getString(R.string.no_more_data))
                }
            }
        })

        inviteFriendRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Loads the next page only once scrolling stops with the last item visible and the
                // server reported more data.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && LoaderMoreHelper.isLastItemVisible(inviteFriendRecycler)
                        && hasMore) {
                    requestInvites()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })

        requestInvites()

        EventBus.getDefault().register(this)

        trackAction(1)
    }

    companion object {
        private val PAGE_SIZE = 5
        private val MODE_INVITE = 2
        fun getMode(): Int {
            return MODE_INVITE
        }

        fun startForResult(context: Activity, requestCode: Int) {
            val intent = Intent(context, InviteFriendActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }

        fun start(context: Context) {
            context.startActivity(Intent(context, InviteFriendActivity::class.java))
        }

        @JvmStatic
        fun trackAction(action: Int, kid: Int = 0) {
            BaseTracerImpl("shorts_invite_double2")
                    .set("action", action)
                    .set("kid", kid)
                    .report()
        }
    }

    /**
     * Without a share event, no result is set here before finishing.
     */
    fun finishWithResult() {
        if (shared) {
            setResult(RESULT_OK)
        }
        finish()
    }

    override fun onBackPressed() {
        finishWithResult()
    }

    //主要从分享返回拿到分享结果
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 111 is handled as the return from the share flow; msdkt is the selected share tag from
        // the adapter's dialog, or 0 if none, reported as kid.
        if (111 == requestCode) {
            var msdkt = 0
            if (adapter!!.shareDialog != null) {
                msdkt = adapter!!.shareDialog!!.getSelectedTag()
            }
            trackAction(3, msdkt)
            // If an older request is still running, requestInvites returns early. Its response
            // then reaches the handler with page 0 and pendingRefresh set, so the handler discards
            // it and requests page 1 itself.
            page = 0
            pendingRefresh = true
            requestInvites()

        }
    }

    private fun showLoading4() {
        noNetPresenter?.hide()
        inviteFriendRecycler.setVisibility(View.GONE)
        inviteFriendloading.setVisibility(View.VISIBLE)
    }

    private fun requestInvites() {
        if (requesting) {
            return
        }
        requesting = true
        showLoading4()
        page++
        val requestedPage = page
        val msg = TaskInviteFriendMsg(page, object : AsyncActionCallback {
            override fun onResult(code_res: Int, obj: Any?) {
                // Cleared on the callback's thread before the message is posted, so the handler
                // can start a new request right away.
                requesting = false
                val msg = handler?.obtainMessage()
                msg?.what = messageWhat
                msg?.obj = obj
                msg?.arg1 = code_res
                msg?.arg2 = requestedPage
                handler?.sendMessage(msg)
            }
        })
        HttpManager.getInstance().add(msg)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    fun onEventMainThread(event: InviteFriendShareEvent) {
        shared = true
    }

    class InviteFriendHandler : Handler {
        private val activityRef: WeakReference<InviteFriendActivity>

        constructor(activity: InviteFriendActivity) {
            activityRef = WeakReference<InviteFriendActivity>(activity)
        }

        override fun handleMessage(msg: Message?) {
            // The activity is held weakly so a pending response does not keep a closed activity
            // alive.
            val activity = activityRef.get()!!
            if (activity.isFinishing) return
            if (activity.isDestroyed) return
            if (msg!!.what == activity.messageWhat) {
                // During a refresh, a result is accepted only for page 1 after page has left 0.
                // While page is still 0, the result is stale, so a page-1 request is started in
                // its place.
                if (activity.pendingRefresh && (activity.page == 0 || msg.arg2 != 1)) {
                    if (activity.page == 0) activity.requestInvites()
                    return
                }
                if (msg != null && msg!!.arg1 == 1 && msg.obj != null) {
                    val obj = msg.obj
                    activity.inviteBean = obj as InviteFriendBean
                    activity.noNetPresenter?.hide()
                    activity.inviteFriendloading.setVisibility(View.GONE)
                    activity.inviteFriendRecycler.setVisibility(View.VISIBLE)

                    val inviteBean = activity.inviteBean
                    if (inviteBean != null) {
                        //第一次设置 or 下拉刷新应该全部搞清
                        if ((activity.inviteList == null && inviteBean!!.inviteFriendList != null) || activity.pendingRefresh) {
                            activity.inviteList = inviteBean!!.inviteFriendList
                            activity.pendingRefresh = false
                        } else {
                            val inviteFriendList = inviteBean!!.inviteFriendList
                            if (inviteFriendList != null) {
                                val size = inviteFriendList!!.size
                                for (i in 0..size - 1) {
                                    if (activity.inviteList != null) {
                                        activity.inviteList!!.add(inviteFriendList[i])
                                    }
                                }
                            }
                        }

                        inviteBean!!.inviteFriendList = activity.inviteList
                        // More pages are assumed unless hasNext equals "0".
                        activity.hasMore = !inviteBean.hasNext.equals("0")
                        activity.adapter?.inviteBean = activity.inviteBean
                        activity.adapter?.notifyDataSetChanged()
                        return
                    }
                }
                // Reached on a failure code, a null payload or a null bean. Page goes back to
                // requested-1, so a retry asks for the same page again: a failed page 3 sets page
                // to 2, and the retry increments it to 3.
                activity.hasMore = false
                activity.page = msg.arg2 - 1
                activity.inviteFriendloading.visibility = View.GONE
                activity.inviteFriendRecycler.visibility = View.GONE
                activity.noNetPresenter?.setErrorText(activity.resources.getString(R.string.notwork_error), activity.getResources().getString(R.string.vcall_host_hint_dialog_button_try))
                activity.noNetPresenter?.show()
            }
        }
    }
}
