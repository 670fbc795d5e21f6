/*
 * Shows one user's background-music tracks in a single-column list, lets the user preview a track
 * and offers a choice dialog once a track picked for use has downloaded. List data flows from
 * UserMusicPresenter through the delegate's callbacks into the adapter's musicList, and each page
 * also posts the track count on EventBus. Adapter taps go to UserMusicPlayPresenter, and its
 * callbacks run on the main thread to change item playState values. currentBean is the shared
 * marker that decides which download callbacks show loading, errors or the dialog.
 */
package com.cmcm.user.personal.fragment

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.TextUtils
import android.view.View
import com.cm.common.run.MainThreadHandler
import com.cm.kinfoc.BaseTracerImpl
import com.cmcm.cmlive.activity.BaseActivity
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog
import com.cmcm.gethermusic.msg.GatherMusicBean
import com.cmcm.recyclelibrary.RefreshRecyclerView
import com.cmcm.recyclelibrary.WrapGridLayoutManager
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener
import com.cmcm.recyclelibrary.manager.RecyclerMode
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout
import com.cmcm.shorts.R
import com.cmcm.user.personal.adapter.UserMusicAdapter
import com.cmcm.user.personal.adapter.UserMusicAdapterCallback
import com.cmcm.user.personal.bo.UserMusic
import com.cmcm.user.personal.bo.UserMusicData
import com.cmcm.user.personal.event.HeaderLayoutSizeEvent
import com.cmcm.user.personal.event.UserMusicCountEvent
import com.cmcm.user.personal.presenter.UserMusicPlayPresenter
import com.cmcm.user.personal.presenter.UserMusicPresenter
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.assist.LoadedFrom
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.welsalia.xactivity.XFragment
import com.welsalia.xactivity.XICreate
import com.welsalia.xactivity.XPackDelegate
import com.welsalia.xbean.XData
import com.welsalia.xpresenter.XIPresenter
import de.greenrobot.event.EventBus
import me.henrytao.smoothappbarlayout.SmoothAppBarLayout
import me.henrytao.smoothappbarlayout.base.ObservableFragment
import me.henrytao.smoothappbarlayout.base.Utils
import android.support.v7.widget.GridLayoutManager

/**
 * Registered on EventBus from onCreate to onDestroy, and also serves as the scroll source that
 * SmoothAppBarLayout follows through ObservableFragment.
 */
class UserMusicFragment : XFragment<XICreate>(), UserMusicAdapterCallback,
        UserMusicPlayPresenter.UserMusicPlayCallback, ObservableFragment {

    companion object {
        /**
         * The uid put here is the only argument onViewCreated reads; a missing uid becomes an
         * empty string there.
         */
        fun newInstance(uid: String): UserMusicFragment {
            val fragment = UserMusicFragment()
            val bundle = Bundle()
            bundle.putString("uid", uid)
            bundle.putInt("source", 1)
            fragment.arguments = bundle
            return fragment
        }
    }

    private val presenter = UserMusicPresenter()

    private var adapter: UserMusicAdapter? = null
    private var layoutManager: GridLayoutManager? = null
    private var recyclerView: RecyclerView? = null
    private var refreshRecyclerView: RefreshRecyclerView? = null
    private var adapterManager: RefreshRecyclerAdapterManager? = null
    private var loadingLayout: RotateLoadingLayout? = null
    private var playPresenter: UserMusicPlayPresenter? = null
    /**
     * Set only by onUseRequest and cleared by onPlayRequest or after the dialog opens, so download
     * callbacks for any other track are ignored.
     */
    private var currentBean: GatherMusicBean? = null
    private var choiceDialog: LiveChoiceDialog? = null

    private var uid: String = ""

    /**
     * Receives the events of every presenter attached to the pack presenter, so most handlers
     * first check that the source is UserMusicPresenter.
     */
    override fun createDelegate(): XICreate = object : XPackDelegate() {

        override fun isNetErrorEnabled(): Boolean = false

        override fun onFinish(presenter: XIPresenter) {
            if (isAttached) {
                (activity as BaseActivity).showToast(R.string.net_err)
            }
        }

        // A refresh shows the empty view, resets the shown count to 0 and turns load-more off
        // until onData decides whether more pages exist.
        override fun onRefreshStart(presenter: XIPresenter) {
            if (presenter is UserMusicPresenter) {
                adapter?.showNoDataView = true
                adapter?.notifyDataSetChanged()
                EventBus.getDefault().post(UserMusicCountEvent(uid, 0))
                refreshRecyclerView?.setMode(RecyclerMode.NONE)
            }
        }

        override fun onLoadingEnd(presenter: XIPresenter) {
            if (presenter is UserMusicPresenter) {
                adapter?.showNoDataView = false
                adapter?.notifyDataSetChanged()
            }
        }

        // A showSize of 1 replaces the list and any other value appends. For example, 20 items
        // already loaded followed by a page of 10 with showSize 1 leave 10 items, not 30.
        override fun onData(presenter: XIPresenter, showSize: Int, bean: XData) {
            if (presenter is UserMusicPresenter) {
                bean as UserMusicData
                adapter?.let {
                    val shows = bean.list
                    if (showSize == 1) {
                        it.musicList.clear()
                    }
                    it.musicList.addAll(shows)
                }
                adapter?.notifyDataSetChanged()
                refreshRecyclerView?.finishLoading()
                EventBus.getDefault().post(UserMusicCountEvent(uid, bean.total))
                // BOTTOM turns the loading footer back on, so reaching the end of the list calls
                // onLoadMore again.
                if (!bean.hasMore()) {
                    refreshRecyclerView?.setMode(RecyclerMode.NONE)
                } else {
                    refreshRecyclerView?.setMode(RecyclerMode.BOTTOM)
                }
            }
        }
    }

    /**
     * Registration is paired with the unregister call in onDestroy, and onEventMainThread is the
     * subscriber it enables.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Attach the music presenter to the delegate's pack presenter once
        val dataPresenter = (delegate as XPackDelegate).dataPresenter
        // The presenter is a field, so it outlives recreated views. This check stops a second
        // onViewCreated from adding it to the pack list twice.
        if (!dataPresenter.presenters.contains(presenter)) {
            presenter.interceptor = dataPresenter
            presenter.display = dataPresenter.display
            dataPresenter.presenters.add(presenter)
        }
        uid = arguments?.getString("uid") ?: ""
        presenter.userId = uid
        // Delegate callbacks reach the adapter and list only through null-safe calls, so they do
        // nothing until those fields are set below.
        presenter.refresh(true)
        refreshRecyclerView = mRootView.findViewById(R.id.content)
        recyclerView = refreshRecyclerView?.getRecyclerView()
        refreshRecyclerView?.setNestedScrollingEnabled(true)
        refreshRecyclerView?.setNestedScroll(true)
        // With no item animator, the notifyItemChanged calls made on playState changes redraw rows
        // in place.
        recyclerView?.let {
            (it.itemAnimator as? SimpleItemAnimator)?.setSupportsChangeAnimations(false)
        }
        recyclerView?.setItemAnimator(null)
        layoutManager = WrapGridLayoutManager(context, 1)
        adapter = UserMusicAdapter(context!!, this)
        adapterManager = RefreshRecyclerAdapterManager(adapter, layoutManager)
        loadingLayout = RotateLoadingLayout(context, RecyclerMode.BOTTOM)
        adapterManager?.apply {
            onLoadMoreListener = object : OnLoadMoreListener {
                        override fun onLoadMore() {
                            presenter.load(2)
                        }

                        // Reporting the presenter's busy flag keeps the list from starting another
                        // page load while one is still running.
                        override fun isLoadingMore() = presenter.busy
                    }
            setMode(RecyclerMode.BOTTOM)
                    .setLoadingLayout(loadingLayout)
                    .attachTo(refreshRecyclerView)
        }
        playPresenter = UserMusicPlayPresenter(activity as BaseActivity)
        playPresenter?.setCallback(this)
    }

    /**
     * This casts recyclerView, so it only works once onViewCreated has set that field.
     */
    override fun getScrollTarget(): View = recyclerView as View

    override fun onOffsetChanged(layout: SmoothAppBarLayout?, target: View?, offset: Int): Boolean {
        return Utils.syncOffset(layout, target, offset, getScrollTarget())
    }

    /**
     * length is widened to Long for the duration. The uid stored on the bean is the profile
     * owner's, not the viewer's.
     */
    private fun toGatherMusicBean(music: UserMusic): GatherMusicBean {
        val bean = GatherMusicBean()
        bean.setId(music.musicId)
        bean.setAuthor(music.author)
        bean.setImage(music.image)
        bean.setDuration(music.length.toLong())
        bean.setLocalPath(music.localPath)
        bean.setUrl(music.url)
        bean.setName(music.name)
        bean.setUid(uid)
        bean.setType("online")
        return bean
    }

    /**
     * Only reports a tracking event, with action 2; it touches no list or player state.
     */
    override fun onGatherRequest(userMusic: UserMusic) {
        BaseTracerImpl("shorts_geren_bgm")
                .put("action", 2)
                .put("bgm", userMusic.musicId)
                .put("buserid", uid)
                .report()
    }

    /**
     * currentBean is cleared first so that downloading a track for preview never opens the use
     * dialog.
     */
    override fun onPlayRequest(userMusic: UserMusic) {
        val bean = toGatherMusicBean(userMusic)
        currentBean = null
        playPresenter?.play(bean)
        playPresenter?.download(bean)
        BaseTracerImpl("shorts_geren_bgm")
                .put("action", 1)
                .put("bgm", bean.getId())
                .put("buserid", uid)
                .report()
    }

    override fun onStopRequest(userMusic: UserMusic) {
        playPresenter?.pause()
    }

    /**
     * currentBean must be set before download starts, because onDownloadStart and the later
     * callbacks match against it.
     */
    override fun onUseRequest(userMusic: UserMusic) {
        currentBean = toGatherMusicBean(userMusic)
        playPresenter?.download(currentBean)
    }

    /**
     * Adapter position 0 holds the header (see onEventMainThread), so item i is notified at i + 1.
     * Once a different track starts, the previously playing row goes back to playState 0.
     */
    override fun onPlayStart() {
        MainThreadHandler.post(Runnable {
            // The activity can finish between post and run, so the attach check is done inside the
            // runnable.
            if (!isAttached) return@Runnable
            adapter?.let {
                "toReset pos ${it.selectedPosition} mLastPlayingPos ${it.previousPosition}"
                if (it.previousPosition != -1 && it.previousPosition != it.selectedPosition) {
                    it.musicList[it.previousPosition].playState = 0
                    it.notifyItemChanged(it.previousPosition + 1)
                }
            }
        })
    }

    override fun onPrepared() {
        MainThreadHandler.post(Runnable {
            if (!isAttached) return@Runnable
            if (playPresenter?.isPaused == false) {
                adapter?.startPlaying()
            }
        })
    }

    override fun onPaused() {
        MainThreadHandler.post(Runnable {
            if (!isAttached) return@Runnable
            // isPaused is checked again inside the runnable so that a play started after this
            // callback is not marked paused.
            if (playPresenter?.isPaused == true) {
                adapter?.let {
                    "toPause ${it.selectedPosition}"
                    if (it.selectedPosition != -1) {
                        it.musicList[it.selectedPosition].playState = 1
                        it.notifyItemChanged(it.selectedPosition + 1)
                    }
                }
            }
        })
    }

    override fun onBufferingStart() {
        MainThreadHandler.post(Runnable {
            if (!isAttached) return@Runnable
            if (playPresenter?.isPaused == false) {
                adapter?.let {
                    "toLoading ${it.selectedPosition}"
                    if (it.selectedPosition != -1) {
                        val music = it.musicList[it.selectedPosition]
                        // Only states 0 and 2 move to 3, so the rows in states 1 and 3 keep their
                        // current state.
                        if (music.playState == 2 || music.playState == 0) {
                            music.playState = 3
                            it.notifyItemChanged(it.selectedPosition + 1)
                        }
                    }
                }
            }
        })
    }

    override fun onBufferingEnd() {
        MainThreadHandler.post(Runnable {
            if (!isAttached) return@Runnable
            if (playPresenter?.isPaused == false) {
                adapter?.startPlaying()
            }
        })
    }

    override fun onDownloadStart(bean: GatherMusicBean?) {
        MainThreadHandler.post(Runnable {
            // The empty-id check stops two null ids from counting as a match when no track is
            // waiting for use.
            if (!TextUtils.isEmpty(bean?.getId()) && bean?.getId() == currentBean?.getId()) {
                if (!isAttached) return@Runnable
                showLoading()
            }
        })
    }

    override fun onDownloadSuccess(bean: GatherMusicBean?) {
        // The cover image is loaded before the dialog opens. Either a failed or a finished load
        // leads to showChoiceDialog, which checks currentBean again on the main thread.
        if (!TextUtils.isEmpty(bean?.getId()) && bean?.getId() == currentBean?.getId()) {
            val imageLoader = ImageLoader.getInstance()
            imageLoader.loadImage(bean?.getImage(), object : ImageLoadingListener {
                override fun onLoadingStarted(imageUri: String?, view: View?) {
                }

                override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
                    MainThreadHandler.post(Runnable {
                        showChoiceDialog(bean)
                    })
                }

                override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {
                    var bitmap = loadedImage
                    // Scale the cover down step by step while it is larger than about 0.1 MB
                    while ((bitmap?.byteCount ?: 0) > 104857.6) {
                        val ratio = (bitmap?.byteCount ?: 0) / 314572.8f
                        if (ratio <= 1) {
                            break
                        }
                        val newBitmap = Bitmap.createScaledBitmap(bitmap!!, (bitmap.width / ratio).toInt(), (bitmap.height / ratio).toInt(), false)
                        // Only a distinct new bitmap is swapped in, and the old one is recycled
                        // then.
                        if (newBitmap != bitmap) {
                            bitmap?.recycle()
                            bitmap = newBitmap
                        }
                    }
                    MainThreadHandler.post(Runnable {
                        showChoiceDialog(bean)
                    })
                }

                override fun onLoadingCancelled(imageUri: String?, view: View?) {
                }
            })
        }
    }

    override fun onDownloadError(bean: GatherMusicBean?) {
        MainThreadHandler.post(Runnable {
            if (!TextUtils.isEmpty(bean?.getId()) && bean?.getId() == currentBean?.getId()) {
                if (!isAttached) return@Runnable
                (activity as BaseActivity).showToast(R.string.net_err)
            }
        })
    }

    /**
     * False once the activity is gone, finishing or destroyed. Every callback that touches views
     * or shows UI checks it first.
     */
    private val isAttached: Boolean
        get() = activity != null && !activity!!.isFinishing && !activity!!.isDestroyed

    fun pausePlayer() {
        playPresenter?.pause()
    }

    // Set when onPause stops a playing track, so onResume restarts only that one, not one the
    // user stopped or that hiding paused.
    private var resumeOnResume = false

    override fun onPause() {
        super.onPause()
        // The playing state must be read before pausePlayer runs, because pausing sets isPaused
        // and would hide it.
        resumeOnResume = playPresenter?.isPaused == false
        pausePlayer()
    }

    override fun onResume() {
        super.onResume()
        if (resumeOnResume) {
            playPresenter?.resume()
        }
    }

    /**
     * Hiding pauses without setting resumeOnResume, so showing the fragment again does not restart
     * the track. It only refreshes the list without clearing it first.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            playPresenter?.pause()
        } else {
            presenter.refresh(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is stopped before the fragment unregisters from EventBus.
        playPresenter?.stop()
        EventBus.getDefault().unregister(this)
    }

    fun onEventMainThread(event: HeaderLayoutSizeEvent) {
        if (!isAttached) return
        // Only events whose width field equals this activity's hashCode are applied, so events
        // posted for other activities' headers are ignored. The new height then redraws the header
        // row at position 0.
        if (adapter != null && event.width == activity?.hashCode()) {
            "music onEventMainThread height ${event.height}"
            adapter?.headerHeight = event.height
            adapter?.notifyItemChanged(0)
        }
    }

    private fun showChoiceDialog(bean: GatherMusicBean?) {
        if (!TextUtils.isEmpty(bean?.getId()) && bean?.getId() == currentBean?.getId() && isAttached) {
            hideLoading()
            // A dialog that is already showing is kept, but loading has been hidden just before.
            if (choiceDialog != null && choiceDialog?.isShowing == true) return
            choiceDialog = LiveChoiceDialog.create(activity)
            choiceDialog?.updateLayoutForType(6)
            choiceDialog?.setSource(LiveChoiceDialog.Source.USER_MUSIC)
            choiceDialog?.setGatherMusic(bean)
            choiceDialog?.show()
            // Clearing currentBean makes later download callbacks for the same track do nothing,
            // so the dialog cannot open a second time.
            currentBean = null
        }
    }
}
