package com.cmcm.letter.view.fragment

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SimpleItemAnimator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cmcm.bean.WrapListBean
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.letter.Presenter.IListDisplay
import com.cmcm.letter.Presenter.MessageListPresenter
import com.cmcm.letter.Presenter.MsgNoticePresenter
import com.cmcm.letter.data.DataController
import com.cmcm.letter.view.adapter.MessageAdapter
import com.cmcm.letter.view.ui.DividerItemDecoration
import com.cmcm.letter.view.ui.OnLoadMoreListener
import com.cmcm.shorts.R
import com.cmcm.user.fra.BaseFra
import de.greenrobot.event.EventBus
import kotlinx.android.synthetic.main.msg_sys_fra.*

class MsgRongFragment : BaseFra(), IListDisplay, MsgNoticePresenter.IMsgNoticeView {

    // presenter is assigned in onViewCreated, so it is null until the view exists.
    var adapter: MessageAdapter? = null
    var presenter: MessageListPresenter? = null
    private var pendingRefresh = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.msg_sys_fra, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        adapter = MessageAdapter(this, presenter)
        msg_sys_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        msg_sys_list.adapter = adapter
        msg_sys_list.addItemDecoration(DividerItemDecoration(context))
        msg_rong_no_data.visibility = View.GONE

        presenter = MessageListPresenter(this)

        val itemAnimator = msg_sys_list.getItemAnimator()
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.g()
        }

        // The first page is requested with refresh set, so showContentLayout replaces any rows
        // already listed.
        presenter!!.requestData(true)

        msg_sys_list.addOnScrollListener(object : OnLoadMoreListener() {
            override fun onLoadMore() {
                presenter?.requestData(false)
            }
        })
        // This registration is paired with the unregister in onDestroyView, so events arrive only
        // while the view exists.
        EventBus.getDefault().register(this)
    }

    // By EventBus naming, this runs on the main thread. It only sets a flag; the reload waits for
    // onResume or onHiddenChanged.
    fun onEventMainThread(pureMsg: DataController.PureMsg) {
        // Only messages from the system notice accounts trigger a refresh
        if (pureMsg.baseMessage.friendId == "619437377882423296" || pureMsg.baseMessage.friendId == "910455040085852160" || pureMsg.baseMessage.friendId == "909921756071329792") {
            if (adapter == null) {
                return
            }
            pendingRefresh = true
            val sb = StringBuilder()
            sb.append("收到一条系统消息: ")
            sb.append(pureMsg.baseMessage.friendId)
        }
    }

    override fun onResume() {
        super.onResume()
        if (presenter != null && pendingRefresh) {
            // The flag is cleared before the request, so several events in a row cause a single
            // reload.
            pendingRefresh = false
            presenter!!.requestData(true)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    fun updateById(id: String) {
        if (presenter != null) {
            presenter!!.markRead(id)
        }
    }

    // This screen shows no friend, follower, like or comment counts, so these callbacks do
    // nothing.
    override fun showFriends(count: Int) {

    }

    override fun hideFriends() {

    }

    override fun showFollowers(count: Int) {

    }

    override fun hideFollowers() {

    }

    override fun showLikes(count: Int) {

    }

    override fun hideLikes() {

    }

    override fun showComments(count: Int) {

    }

    override fun hideComments() {

    }

    override fun isActivityFinished(): Boolean {
        // A fragment with no activity counts as finished, not only one whose activity is finishing
        // or destroyed.
        return if (activity == null || activity!!.isDestroyed || activity!!.isFinishing) {
            true
        } else false
    }

    fun refreshItemAt(position: Int) {
        if (activity == null || activity!!.isDestroyed || activity!!.isFinishing) {
            return
        }
        if (adapter != null) {
            // -1 redraws the whole list. Any other value redraws only that row.
            if (position == -1) {
                adapter!!.notifyDataSetChanged()
            } else {
                adapter!!.notifyItemChanged(position)
            }
        }
    }

    // A fragment that is shown again after being hidden gets no onResume, so the pending refresh
    // is also checked here.
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            if (presenter != null && pendingRefresh) {
                pendingRefresh = false
                presenter!!.requestData(true)
            }
            MsgNoticePresenter.getInstance().refresh()
        }
    }

    override fun showContentLayout(`object`: WrapListBean<*>?, isFirst: Boolean) {
        if (adapter != null && `object` != null) {
            // A first page replaces the list, and later pages are appended.
            if (isFirst && adapter!!.messages != null) {
                adapter!!.messages.clear()
            }
            adapter!!.addMessages(`object`.list)
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun hideContentLayout() {
        if (adapter != null && adapter!!.messages != null) {
            adapter!!.messages.clear()
            adapter!!.notifyDataSetChanged()
        }
    }

    override fun showLoadingLayout(isFirst: Boolean) {

    }

    override fun hideLoadingLayout() {

    }

    override fun showNoDataLayout() {
        if (msg_rong_no_data != null) {
            msg_rong_no_data.visibility = View.VISIBLE
        }
    }

    override fun hideNoDataLayout() {
        if (msg_rong_no_data != null) {
            msg_rong_no_data.visibility = View.GONE
        }
    }

    override fun showErrorLayout(code: Int, isFirst: Boolean) {
        // Only a failed first page shows a toast. Load-more failures stay silent.
        if (isFirst) {
            if (activity != null) {
                (activity as BaseActivity).showToast(R.string.message_for_network_error)
            }
        }
    }

    override fun hideErrorLayout() {

    }

}
