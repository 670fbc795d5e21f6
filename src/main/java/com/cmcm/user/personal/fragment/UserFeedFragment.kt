/*
 * Shows a user's feed as a refreshable three-column grid. Pages come from a
 * VideoListDownloadWrapper and the cards are kept in HomePageDataMgr under a key built from the
 * uid and the host activity's hash code. A load starts in refresh or loadMore, which set isLoading
 * and query with the page index stored for that key. The reply reaches AnchorHandler as a Message,
 * and the handler passes it to handleFeedResult, which updates paging state, counts and the
 * adapter. EventBus events patch cards in place, and the fragment shows a draft card on the
 * signed-in user's own feed and reports impressions on other users' feeds.
 */
package com.cmcm.user.personal.fragment

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.cm.common.run.MainThreadHandler
import com.cm.specifictracer.ReportImpressionRunnable
import com.cmcm.BloodEyeApplication
import com.cmcm.dynamic.model.FeedMessage
import com.cmcm.dynamic.presenter.bo.FeedBO
import com.cmcm.dynamic.presenter.bo.LikeBO
import com.cmcm.dynamic.view.dialog.DeleteDialog
import com.cmcm.homepage.presenter.HomePageDataMgr
import com.cmcm.homepage.presenter.bo.CardDataBO
import com.cmcm.homepage.view.card.OnCardListener
import com.cmcm.recyclelibrary.RefreshRecyclerView
import com.cmcm.recyclelibrary.WrapGridLayoutManager
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener
import com.cmcm.recyclelibrary.manager.RecyclerMode
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout
import com.cmcm.shorts.R
import com.cmcm.user.VideoListDownloadWrapper
import com.cmcm.user.account.AccountManager
import com.cmcm.user.account.AsyncActionCallback
import com.cmcm.user.adapter.AnchorRecycleAdapter
import com.cmcm.user.fra.BaseFra
import com.cmcm.user.personal.event.AnchorActDelectVideoEvent
import com.cmcm.user.personal.event.HeaderLayoutSizeEvent
import com.cmcm.user.personal.event.UserVideoCountEvent
import com.torrovex.cmvideo.chat.activity.ChatFraShortVideo
import com.meicam.nvcheez.draft.listener.NotifyDraftListEvent
import com.meicam.nvcheez.draft.model.DraftListModel

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference

import me.henrytao.smoothappbarlayout.SmoothAppBarLayout
import me.henrytao.smoothappbarlayout.base.ObservableFragment
import me.henrytao.smoothappbarlayout.base.Utils

/**
 * Implements ObservableFragment so a SmoothAppBarLayout can keep its offset in step with the
 * recycler view returned by getScrollTarget.
 */
class UserFeedFragment : BaseFra(), ObservableFragment {
    // layout
    private var refreshRecyclerView: RefreshRecyclerView? = null
    private var recyclerView: RecyclerView? = null
    private var adapter: AnchorRecycleAdapter? = null
    private var adapterManager: RefreshRecyclerAdapterManager? = null
    private var loadingLayout: RotateLoadingLayout? = null
    private var layoutManager: GridLayoutManager? = null

    /**
     * Set from the card list size each time a page with data arrives; previousCount gets the old
     * value minus one, so going from 12 to 24 cards gives previousCount 11 and itemCount 24.
     */
    private var itemCount: Int = 0
    private var previousCount: Int = 0

    private var impressionReporter: ReportImpressionRunnable? = null
    /**
     * The last MotionEvent action seen by the intercept listener, used to spot the first MOVE of a
     * gesture.
     */
    private var touchAction: Int = 0

    //data
    private val downloadWrapper = VideoListDownloadWrapper()
    /**
     * Mirrors result.hasNext from the last feed result.
     */
    private var hasMore = false
    /**
     * Guards against overlapping requests: loadMore sets it, handleFeedResult clears it, and the
     * load-more listener reports it to the adapter manager.
     */
    private var isLoading = false
    /**
     * Created near the end of onCreateView; every query and delayed draft message is sent to it.
     */
    private var handler: AnchorHandler? = null
    /**
     * Read from the arguments in onCreate, falling back to empty; an empty uid turns off count
     * publishing and impression reporting.
     */
    private var uid: String = ""
    /**
     * -1 means never refreshed, so the first refreshIfStale call always loads.
     */
    private var lastRefreshTime: Long = -1
    /**
     * Reset to 1 by refresh, but loadMore overwrites it with the index stored in HomePageDataMgr
     * before each query.
     */
    private var page: Int = 1
    /**
     * Kept in a field so the delete callback can dismiss the same dialog it was created with.
     */
    private var dialog: Dialog? = null

    companion object {

        /**
         * Only "uid" is read back, in onCreate; "source" is stored but not read in this class.
         */
        fun newInstance(uid: String): UserFeedFragment {
            val fragment = UserFeedFragment()
            val bundle = Bundle()
            bundle.putString("uid", uid)
            bundle.putInt("source", 1)
            fragment.arguments = bundle
            return fragment
        }

        // Applies a feed query result delivered to AnchorHandler
        fun handleFeedResult(fragment: UserFeedFragment, message: Message) {
            // Cleared before any other check, so a result that arrives after the activity is gone,
            // or that carries no data, still unblocks the next loadMore.
            fragment.isLoading = false
            if (message.obj != null && fragment.isFragmentAlive) {
                val info = message.obj as VideoListDownloadWrapper.MsgResultInfo
                // When info.data is null nothing else changes and onRefreshComplete is not called.
                if (info.data != null) {
                    val result = info.data as FeedMessage.Result
                    fragment.hasMore = result.hasNext
                    // The total count is stored as the ref count and broadcast as
                    // UserVideoCountEvent only for a non-empty uid.
                    if (fragment.uid.length > 0) {
                        HomePageDataMgr.getInstance().setRefCount(fragment.uid, result.count)
                        EventBus.getDefault().post(UserVideoCountEvent(fragment.uid, result.count))
                    }
                    // Reads the cards under the same key the adapter and downloadWrapper use, so
                    // the list already holds the newly loaded page.
                    val list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(fragment.uid, fragment.activity?.hashCode() ?: 0))
                    if (message.obj == null) {
                        list?.size
                    } else {
                        // With resultCode 1 and data, the local page advances and the grid
                        // redraws; with resultCode 1 and no data, the bottom load-more mode set in
                        // onCreateView is switched to NONE.
                        if (info.resultCode == 1) {
                            if (info.hasData) {
                                fragment.page++
                                if (list != null) {
                                    list.size
                                    fragment.previousCount = fragment.itemCount - 1
                                    fragment.itemCount = list.size
                                    fragment.adapter?.notifyDataSetChanged()
                                }
                            } else {
                                fragment.adapterManager?.setMode(RecyclerMode.NONE)
                            }
                        } else if (list != null) {
                            list.size
                        }
                        // Runs for every result code once data is present, so the pull-to-refresh
                        // indicator stops even after a failed page.
                        fragment.reportImpressions()
                        fragment.refreshRecyclerView?.onRefreshComplete()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments?.getString("uid") ?: ""
        // Subscribes the onEventMainThread methods; onDestroy unregisters, so events may still
        // arrive while the view is gone, which is why handlers check isFragmentAlive.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_user_feed, container, false)
        refreshRecyclerView = mRootView.findViewById(R.id.list_anchor) as RefreshRecyclerView?
        recyclerView = refreshRecyclerView?.getRecyclerView()

        refreshRecyclerView?.setNestedScrollingEnabled(true)
        refreshRecyclerView?.setNestedScroll(true)
        // Change animations are turned off and then the animator is removed altogether, so
        // notifyDataSetChanged and notifyItemChanged redraw cards without animation.
        val itemAnimator = recyclerView?.itemAnimator
        if (itemAnimator is SimpleItemAnimator) {
            itemAnimator.setSupportsChangeAnimations(false)
        }
        recyclerView?.itemAnimator = null


        // The activity hash code passed here must match the one used in every HomePageDataMgr key
        // below, or the adapter and the fragment would read different card lists.
        adapter = AnchorRecycleAdapter(context, uid, activity?.hashCode() ?: 0, downloadWrapper, true)
        adapter?.setCompactMode()
        adapter?.setCardListener(object : OnCardListener {
            override fun onCardBind(position: Int, card: CardDataBO) {

            }

            // Action 16 opens the delete dialog on the user's own feed, action 14 redraws the
            // adapter, and actions 11, 15 and 17, like any other code, do nothing.
            override fun onCardAction(action: Byte, card: Any) {
                when (action.toInt()) {
                    16 ->
                        if (uid == AccountManager.getInstance().uid) {
                            val bo = card as CardDataBO
                            dialog = DeleteDialog.createDialog(context, bo.data as FeedBO, object : AsyncActionCallback {
                                override fun onResult(resultCode: Int, result: Any?) {
                                    // The result is posted to the main thread. Code 1 removes the
                                    // card from the shared list, redraws the adapter and posts
                                    // AnchorActDelectVideoEvent with the feed id. Any other code
                                    // shows a connection-error toast. Both branches dismiss the
                                    // dialog.
                                    MainThreadHandler.post(if (resultCode == 1) Runnable {
                                        val list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0))
                                        // The !! throws if no card list exists for this key when
                                        // the delete finishes.
                                        list!!.remove(bo)
                                        adapter?.onDataChanged()
                                        if (bo.data is FeedBO) {
                                            val feedId = (bo.data as FeedBO).getFeedId()
                                            val event = AnchorActDelectVideoEvent(feedId)
                                            EventBus.getDefault().post(event)
                                        }
                                        dialog?.dismiss()
                                    } else Runnable {
                                        Toast.makeText(BloodEyeApplication.getInstance(), R.string.tips_connection_error, Toast.LENGTH_SHORT).show()
                                        dialog?.dismiss()
                                    })
                                }
                            })

                            dialog?.show()
                        }
                    11, 15, 17 -> {
                        // ignored
                    }
                    14 ->
                        adapter?.onDataChanged()
                }
            }
        })

        // Registers the adapter for data changes under the same key; onDestroy removes it with a
        // key computed the same way.
        downloadWrapper.addDataChangedListener(HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0),
                adapter as HomePageDataMgr.DataChanged?)
        // Three columns, with the span of each card supplied by the adapter's spanSizeLookup.
        layoutManager = WrapGridLayoutManager(context, 3)
        adapterManager = RefreshRecyclerAdapterManager(adapter, layoutManager)
        loadingLayout = RotateLoadingLayout(context, RecyclerMode.BOTTOM)

        // isLoadingMore returns isLoading, so the manager does not fire onLoadMore while a request
        // is in flight.
        adapterManager?.onLoadMoreListener = object : OnLoadMoreListener {
            override fun onLoadMore() {
                loadMore()
            }

            override fun isLoadingMore(): Boolean {
                return isLoading
            }
        }
        adapterManager?.setMode(RecyclerMode.BOTTOM)?.setLoadingLayout(loadingLayout)?.setSpanSizeLookup(adapter?.spanSizeLookup)?.attachTo(refreshRecyclerView)

        // Impression tracking is set up only for a non-empty uid that differs from the signed-in
        // account.
        if (uid.length > 0 && uid != AccountManager.getInstance().uid) {
            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        reportImpressions()
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                }
            })

            // The reporter reads positions from the grid's layout manager; reportImpressions gives
            // it the cards and onStop cancels it.
            impressionReporter = ReportImpressionRunnable(layoutManager)
            impressionReporter?.resetBasePosition()
        }


        // A fling is stopped as soon as it enters SETTLING, so the list moves only while the
        // finger drags it.
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    recyclerView.stopScroll()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
            }
        })
        recyclerView?.addOnItemTouchListener(object : RecyclerView.OnItemTouchListener {
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {

            }

            // A new move gesture stops any running scroll before the list handles it
            override fun onInterceptTouchEvent(rv: RecyclerView?, e: MotionEvent?): Boolean {
                if (e != null && e.action == MotionEvent.ACTION_MOVE && e.action != touchAction) {
                    recyclerView?.stopScroll()
                    recyclerView?.stopNestedScroll()
                    recyclerView?.stopNestedScroll(0)
                }
                // Recording the action means only the first MOVE after another action stops
                // scrolling; for example, DOWN, MOVE, MOVE stops once. A null event stores 0, and
                // returning false leaves the touch to the list.
                touchAction = e?.action ?: 0
                return false
            }

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {

            }
        })

        // The first load is issued only after the handler exists, since loadMore sends results to
        // it.
        handler = AnchorHandler(this)

        refreshIfStale()
        return mRootView
    }

    /**
     * The cast throws if this is called before onCreateView has set recyclerView.
     */
    override fun getScrollTarget(): View {
        return recyclerView as View
    }

    override fun onOffsetChanged(layout: SmoothAppBarLayout?, target: View?, offset: Int): Boolean {
        return Utils.syncOffset(layout, target, offset, scrollTarget)
    }

    /**
     * Cancels any pending impression report when the fragment is no longer visible.
     */
    override fun onStop() {
        super.onStop()
        if (impressionReporter != null) {
            impressionReporter!!.cancel()
        }
    }

    /**
     * Hands the current card list to the reporter only when the impression setup in onCreateView
     * ran, that is, on another user's feed.
     */
    private fun reportImpressions() {
        if (uid.length > 0 && uid != AccountManager.getInstance().uid) {
            if (impressionReporter != null) {
                impressionReporter!!.setCards(HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0)))
            }
        }

    }

    /**
     * Refreshes at most once per 10 seconds. Refreshing at time t, then calling again at t+4s,
     * does nothing; at t+11s it loads. Math.abs also lets a clock that moved backward by more than
     * 10 s trigger a load.
     */
    private fun refreshIfStale() {
        if (lastRefreshTime == -1L || Math.abs(System.currentTimeMillis() - lastRefreshTime) > 10 * 1000) {
            refresh()
            lastRefreshTime = System.currentTimeMillis()
        }
    }

    /**
     * Resets the stored page index for this key to 1 so the following loadMore fetches the first
     * page; it does nothing while a load is running or the activity is gone.
     */
    fun refresh() {
        if (isLoading) {
            return
        }

        if (!isFragmentAlive) {
            return
        }

        HomePageDataMgr.getInstance().setPageIndex(HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0), 1)

        page = 1
        loadMore()
    }

    /**
     * False when the activity is null, finishing or destroyed.
     */
    private val isFragmentAlive: Boolean get() {
        val current = activity
        return !(current == null || current.isFinishing || current.isDestroyed)
    }

    fun loadMore() {
        if (isLoading) {
            return
        }
        if (!isFragmentAlive) {
            return
        }

        isLoading = true
        // The page sent comes from HomePageDataMgr, not from the local counter that
        // handleFeedResult increments.
        page = HomePageDataMgr.getInstance().getPageIndex(HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0))
        // The reply is delivered to AnchorHandler, whose handleMessage passes what 5 to
        // handleFeedResult.
        downloadWrapper.queryFeedPageByType(handler, page, uid, 5, 3, activity?.hashCode() ?: 0)
        // On the user's own feed this also queries drafts through the same handler.
        cancelRequests()
    }

    /**
     * Showing the fragment again reloads only when the last refresh is over 10 seconds old.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            refreshIfStale()
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * Lowers the stored count for this uid and redraws the cards.
     */
    fun onEventMainThread(event: UserInfoFragment.VideoCountMsg) {
        HomePageDataMgr.getInstance().decrementRefCount(uid)
        adapter?.onDataChanged()
    }

    fun onEventMainThread(event: HeaderLayoutSizeEvent) {
        StringBuilder("feed onEventMainThread height ").append(event.height)
        if (!isFragmentAlive) {
            return
        }
        // Only events whose width equals this activity's hash code are applied; the height becomes
        // the card position and item 0 is redrawn.
        if (adapter != null && event.width == activity?.hashCode()) {
            adapter?.setCardPosition(event.height)
            adapter?.notifyItemChanged(0)
        }
    }

    /**
     * Resets mPermissionType to 0 on the first feed whose id equals event.permissionName.
     */
    fun onEventMainThread(event: ChatFraShortVideo.PermissionBean) {
        if (!isFragmentAlive) {
            return
        }

        if (TextUtils.isEmpty(event.permissionName)) {
            return
        }

        val list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0))
        if (list == null || list.isEmpty()) {
            return
        }

        list
                .iterator()
                .forEach {
                    if (it != null) {
                        if (it.data != null && it.data is FeedBO) {
                            val feed = it.data as FeedBO
                            if (TextUtils.equals(feed.getFeedId(), event.permissionName)) {
                                feed.mPermissionType = 0
                                adapter?.onDataChanged()
                                // This return exits the whole method from inside the inline
                                // forEach, so only the first match is changed.
                                return
                            }
                        }
                    }
                }
    }

    /**
     * Copies comment count, like count, liked state, top comments and top likes from the event
     * onto the matching card. This is skipped on the user's own feed.
     */
    fun onEventMainThread(event: FeedBO?) {
        if (uid == AccountManager.getInstance().uid) {
            return
        }

        if (!isFragmentAlive) {
            return
        }

        if (event == null) {
            return
        }
        val list = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0))
        if (list != null) {
            if (list.isEmpty()) {
                return
            }
            list.iterator().forEach { item ->
                if (item != null) {
                    if (item.data != null && item.data is FeedBO) {
                        val feed = item.data as FeedBO
                        if (TextUtils.equals(feed.getFeedId(), event.getFeedId())) {
                            feed.setCommentCount(event.getCommentCount())
                            feed.setLikeCount(event.getLikeCount())
                            feed.setLiked(event.isLiked)
                            val list = feed.getTopCommentBOs()
                            val commentBOs = event.getTopCommentBOs()
                            // The new first comment is put in front and the list is cut to two;
                            // [a, b] plus c becomes [c, a, b], then [c, a].
                            if (commentBOs != null && commentBOs.size > 0) {
                                list.add(0, commentBOs[0])
                                if (list.size > 2) {
                                    for (position in list.size - 1 downTo 2) {
                                        list.removeAt(position)
                                    }
                                }
                            }
                            val list2 = feed.getTopLikeBOs()
                            // A like adds the current account in front unless its uid is already
                            // present, compared case-insensitively. An unlike removes every entry
                            // with that uid, walking backward so removals do not shift indices not
                            // yet visited.
                            if (event.isLiked) {
                                val bo = LikeBO()
                                val size = list2.size
                                var exist = false
                                for (i in 0 until size) {
                                    val bo1 = list2[i]
                                    if (bo1.getUserId().equals(AccountManager.getInstance().uid, ignoreCase = true)) {
                                        exist = true
                                        break
                                    }
                                }
                                val info = AccountManager.getInstance().currentAccount
                                if (!exist && info != null) {
                                    bo.setUserId(info.uid)
                                    bo.setVerifyInfo(info.is_verified)
                                    bo.setUserAvatarUrl(info.headImgUrl)
                                    list2.add(0, bo)
                                }
                            } else {
                                var i = list2.size
                                while (--i >= 0) {
                                    val bo = list2[i]
                                    if (bo.getUserId().equals(AccountManager.getInstance().uid, ignoreCase = true)) {
                                        list2.removeAt(i)
                                    }
                                }
                            }
                            // Redraws and leaves the method after the first matching card.
                            if (adapter != null) {
                                adapter?.notifyDataSetChanged()
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The keys here are built from the activity hash code again, so they match the ones used
        // at registration only while the same activity is attached.
        HomePageDataMgr.getInstance().removeConfig(HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0))
        adapter?.onDataChanged()
        downloadWrapper.removeDataChangedListener(HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0), adapter as HomePageDataMgr.DataChanged?)


        EventBus.getDefault().unregister(this)
    }

    /**
     * Becoming visible drops the draft card and redraws; becoming hidden on the user's own feed
     * queries drafts again.
     */
    fun onVisibilityChanged(visible: Boolean) {
        if (visible) {
            HomePageDataMgr.getInstance().removeDraftCard(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(uid, activity?.hashCode() ?: 0))
            adapter?.notifyDataSetChanged()
        } else {
            if (uid == (AccountManager.getInstance().uid)) {
                activity?.hashCode()
                downloadWrapper.queryDraft(handler)
            }
        }
    }

    fun onEventMainThread(event: NotifyDraftListEvent) {
        StringBuilder("notifyDraftList   event.arg1: ").append(event.status).append("  id:").append(event.id)
        if (TextUtils.isEmpty(event.id)) {
            return
        }

        // A reload sends message 7 after 500 ms, which calls cancelRequests, and skips the status
        // checks below.
        if (event.reload) {
            handler!!.sendEmptyMessageDelayed(7, 500)
            return
        }

        // Status 2 sends message 8 after 500 ms, which refreshes, and also falls under the status
        // <= 3 cover update. Status 0x1002 refreshes at once and does not update the cover.
        if (event.status == 2) {
            handler!!.sendEmptyMessageDelayed(8, 500)
        }

        if (event.status == 0x1002) {
            refresh()
        }

        if (event.status <= 3) {
            adapter?.updateCoverPath(event.coverPath)
        }
    }


    /**
     * Only on the user's own feed, queries drafts with results going to the handler.
     */
    fun cancelRequests() {
        if (uid == AccountManager.getInstance().uid) {
            activity?.hashCode()
            downloadWrapper.queryDraft(handler)
        }
    }

    /**
     * Passes the index string straight to the adapter as the draft name.
     */
    fun onIndexChanged(index: String) {
        adapter?.setDraftName(index)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Holds the fragment only through a WeakReference, so delayed messages such as 7 and 8 do not
     * keep it reachable; each message is dropped if the fragment or its act is gone.
     */
    class AnchorHandler(fragment: UserFeedFragment) : Handler() {

        companion object {

        }

        private var fragmentRef: WeakReference<UserFeedFragment>? = WeakReference<UserFeedFragment>(fragment)

        override fun handleMessage(msg: Message) {
            val ref = fragmentRef?.let {
                it
            } ?: return
            val fragment = ref.get()
            fragment?.let {
                // Stops when act is null, finishing or destroyed, the same states isFragmentAlive
                // rejects.
                val act = it.act ?: return
                if (act.isFinishing) {
                    return
                }

                if (act.isDestroyed) {
                    return
                }

                when (msg.what) {
                    5 -> {
                        handleFeedResult(it, msg)
                    }
                    7 -> {
                        it.cancelRequests()
                    }
                    8 -> {
                        it.refresh()
                    }
                    // A null obj removes the draft card and redraws all cards. Otherwise the
                    // DraftListBean is given to the adapter, stored as a draft card under this
                    // key, and only item 1 is redrawn.
                    6 -> if (msg.obj == null) {
                        HomePageDataMgr.getInstance().removeDraftCard(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(it.uid, it.activity?.hashCode() ?: 0))
                        it.adapter?.notifyDataSetChanged()
                    } else {
                        it.adapter?.setDraft(msg.obj as DraftListModel.DraftListBean)
                        HomePageDataMgr.getInstance().addDraftCard(HomePageDataMgr.DataType.HOME_PAGE, HomePageDataMgr.getAnchorPageDataKey(it.uid, it.activity?.hashCode() ?: 0), msg.obj as DraftListModel.DraftListBean)
                        it.adapter?.notifyItemRangeChanged(1, 1)
                    }
                    else -> {
                    }
                }
            }
        }
    }

}
