/*
 * Shows the user's chat sessions as a scrolling list, loading them from
 * DataController.queryMessageList in pages of 20 and keeping them current through pushed IMSession
 * updates. onResume resets the paging state and reloads page one. The scroll listener asks for
 * later pages through loadMore. loadPage uses the loading flag to avoid overlapping requests and
 * stops once the server reports no next page. The fragment registers as a session receiver in
 * onCreate and unregisters in onDestroy, and both callbacks apply their adapter changes through
 * runOnUiThread.
 */
package com.cmcm.letter.view.fragment

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.cmcm.BloodEyeApplication
import com.cmcm.letter.data.DataController
import com.cmcm.letter.data.IMMsg
import com.cmcm.letter.data.IMSession
import com.cmcm.letter.view.adapter.MsgChatAdapter
import com.cmcm.letter.view.ui.DividerItemDecoration
import com.cmcm.letter.view.ui.OnLoadMoreListener
import com.cmcm.shorts.R
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.fra.BaseFra
import com.welsalia.xbean.XListData
import kotlinx.android.synthetic.main.msg_chat_fra.*

class MsgChatFragment : BaseFra(), DataController.CMIMSessionReceiver {

    // Null until onViewCreated builds it, so every callback checks it before touching sessions.
    internal var adapter: MsgChatAdapter? = null

    // Number of the last page requested: loadPage raises it before each request and lowers it
    // again on failure, so the first request after a reset asks for page 1.
    private var page = 0
    private var loading = false
    // Copied from the response's hasnext. The value 0 stops all further loads, and onResume sets
    // -1 so the first load is never blocked.
    private var hasNextPage = 1

    // Held in a field so onResume can remove and re-add this same instance.
    private val loadMoreListener = object : OnLoadMoreListener() {
        override fun onLoadMore() {
            loadMore(this@MsgChatFragment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DataController.getInstance().addSessionReceiver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.msg_chat_fra, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Falls back to the application context when the fragment has no context.
        var context: Context? = this.context
        if (context == null) {
            context = BloodEyeApplication.getInstance().applicationContext
        }

        adapter = MsgChatAdapter(context)

        msg_chat_list.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        msg_chat_list.adapter = adapter
        msg_chat_list.addItemDecoration(DividerItemDecoration(this.context))

        // The empty view stays hidden until the first response decides whether the list is empty.
        msg_chat_no_data.visibility = View.GONE
        include_footer.visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // Resuming always starts over from page one, even if an earlier request was still marked
        // as loading.
        page = 0
        hasNextPage = -1
        loading = false
        loadPage(true)
        // Removing first keeps one listener attached however many times the fragment resumes.
        msg_chat_list.removeOnScrollListener(loadMoreListener)
        msg_chat_list.addOnScrollListener(loadMoreListener)
    }

    companion object {
        fun loadMore(fragment: MsgChatFragment) {
            fragment.loadPage(false)
        }
    }

    private fun loadPage(refresh: Boolean) {
        // No request is made once the server has said there are no more pages, or while one is in
        // flight.
        if (hasNextPage == 0) {
            return
        }
        if (loading) {
            return
        }
        // Example: after pages 1 and 2 load, page is 2 and this asks for 3. If that fails, page--
        // puts it back to 2, so the next scroll asks for 3 again.
        page++
        loading = true
        DataController.getInstance().queryMessageList(this.page, 20, object : AsyncActionCallback {
            override fun onResult(stateCode: Int, result: Any?) {
                runOnUiThread {
                    loading = false
                    // Only state code 1 counts as success. Any other code takes the failure
                    // branch.
                    if (stateCode == 1) {
                        val listData = result as XListData<IMMsg>
                        // The empty view is shown only for an empty first page. An empty later
                        // page leaves the view as it is.
                        if (page == 1 && listData.list.isEmpty()) {
                            msg_chat_no_data?.visibility = View.VISIBLE
                        } else if (!listData.list.isEmpty()) {
                            msg_chat_no_data?.visibility = View.GONE
                        }
                        hasNextPage = listData.hasnext
                        // A refresh clears the old sessions first, so the reload replaces the list
                        // instead of appending to it.
                        if (refresh && adapter != null) {
                            adapter!!.sessions.clear()
                        }
                        if (adapter != null) {
                            adapter!!.sessions.addAll(listData.list.toList())
                            adapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // After a failure, the empty view appears only if nothing has been loaded
                        // yet.
                        if (adapter != null && adapter!!.sessions != null && adapter!!.sessions.isEmpty()) {
                            if (msg_chat_no_data != null) {
                                msg_chat_no_data.visibility = View.VISIBLE
                            }
                        }
                        // The request failed, so this page has to be requested again
                        page--
                    }
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        DataController.getInstance().removeSessionReceiver(this)
    }

    // Type 0 moves or inserts a session at the top. Type 1 updates it in place. Any other type, or
    // a null session, falls through with no change.
    override fun onSessionReceived(session: IMSession?) {
        runOnUiThread(Runnable {
            val updateDataType = session?.updateDataType
            when (updateDataType) {
                0 -> {
                    if (adapter != null) {
                        // Move the session of this user to the top of the list
                        try {
                            // first throws when no session matches this user. The catch then just
                            // skips the removal, so the session is simply inserted.
                            val index = adapter!!.sessions.first { session?.sessionUserInfo?.userId == it.sessionUserInfo.userId }
                            adapter!!.sessions.remove(index)
                        } catch (e: Exception) {

                        }
                        // A null session is replaced by an empty IMSession before insertion.
                        adapter!!.sessions.add(0, session ?: IMSession())
                        adapter!!.notifyDataSetChanged()
                    }
                    if (adapter != null && !adapter!!.sessions.isEmpty()) {
                        msg_chat_no_data?.visibility = View.GONE
                        return@Runnable
                    }
                }
                1 -> {
                    if (adapter == null) {
                        return@Runnable
                    }
                    // Throws if the session is null.
                    adapter!!.updateSession(session!!)
                }
            }
        })
    }
}
