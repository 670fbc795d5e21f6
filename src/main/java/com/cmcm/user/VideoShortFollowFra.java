/*
 * Shows short-video feed cards in a two-column staggered grid, loading them through a
 * VideoListDownloadWrapper that is also handed to VideoFollowManager. On first display with at
 * most one cached card, and on pull-down, requestFirstPage resets the stored page index for key
 * "10" and calls loadData; scrolling near the bottom calls loadData directly. The wrapper posts
 * results to messageHandler, which clears the isLoading guard, ends the refresh, rebinds the
 * adapter and shows an empty-state or network-error layout. Scroll-idle, pause and EventBus like
 * events drive visibility reports, tracer events and like-state syncing over the cards
 * HomePageDataMgr holds under "10".
 */
package com.cmcm.user;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cm.specifictracer.ReportImpressionRunnable;
import com.cmcm.BloodEyeApplication;
import com.cmcm.GlobalEnv;
import com.cmcm.dynamic.presenter.ShortVideoReporter;
import com.cmcm.dynamic.presenter.bo.FeedBO;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.homepage.presenter.bo.CardDataBO;
import com.cmcm.homepage.view.card.OnCardListener;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapStaggeredGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnPullDownListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.adapter.VideoShortAdapter;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.view.HomePageRelativeLayout;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.view.presenter.NoNetLayoutPresenter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class VideoShortFollowFra extends BaseFra {
    public RefreshRecyclerView refreshRecycler;
    View backTopView;
    private View rootView;
    RecyclerView innerRecyclerView;
    /**
     * Created with the fragment, not the view, so onCreate can share it with VideoFollowManager
     * before any view exists.
     */
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    VideoShortAdapter adapter;
    StaggeredGridLayoutManager layoutManager;
    /**
     * Re-entry guard: set in loadData and cleared only in messageHandler, so while a request is in
     * flight both loadData and requestFirstPage return without querying.
     */
    boolean isLoading = false;
    private boolean reservedFlagK = false;
    private boolean reservedFlagL = false;
    private boolean reservedFlagM = false;
    /**
     * Consumed once: flipped to false on the first successful refresh that finds hasData false.
     */
    private boolean isFirstLoad = true;
    NoNetLayoutPresenter noNetPresenter;
    /**
     * Static, so the count is shared by every instance; onPause reports it and then resets it to
     * 0.
     */
    public static int likeCount;

    /**
     * Set by the card listener and reported then cleared in onPause, so it covers one
     * resume-to-pause visit.
     */
    boolean hasCardClicked;
    private long startTime;
    private long endTime;
    /**
     * Holds the resourceId of the last clicked FeedBO card; a click whose data is not a FeedBO
     * leaves the previous value in place.
     */
    String clickedVideoId;
    private boolean hasData;
    /**
     * Built over the grid's layout manager in onCreateView, fed cards in reportImpressions, and
     * cancelled in onStop.
     */
    private ReportImpressionRunnable impressionReporter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets VideoFollowManager reach the same wrapper this fragment queries and listens to.
        VideoFollowManager.getInstance().downloadWrapper = downloadWrapper;
        // Paired with the unregister in onDestroy; posted FeedBO events arrive in
        // onEventMainThread.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view is inflated once and reused, but everything below runs on each call and
        // rebuilds the adapter and listeners.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_video_short_follow, container, false);
        }

        refreshRecycler = (RefreshRecyclerView) rootView.findViewById(R.id.refresh_recyclerview);
        backTopView = rootView.findViewById(R.id.follow_back_top);
        refreshRecycler.setOnHeaderViewonPositionChange(new RefreshRecyclerView.IOnHeaderViewonPositionChange() {
            @Override
            public final void onPositionChange(int positon) {
                // The back-to-top view appears only when the header position is 5 or less and the
                // debug flag is on; otherwise it is hidden.
                if (positon <= 5 && GlobalEnv.debugEnabled) {
                    backTopView.setVisibility(View.VISIBLE);
                } else {
                    backTopView.setVisibility(View.GONE);
                }
            }
        });
        refreshRecycler.setNestedScrollingEnabled(true);
        refreshRecycler.setNestedScroll(true);

        // The adapter, the data-change listener and every HomePageDataMgr lookup use the same key
        // "10"; they must stay in step.
        adapter = new VideoShortAdapter(act, downloadWrapper, "10");
        adapter.cardListener = new OnCardListener() {
            @Override
            public void onCardAction(byte eventType, Object data) {
                // Records the click for the report sent in onPause.
                hasCardClicked = true;
                if (data != null) {
                    if (data instanceof FeedBO) {
                        FeedBO d = (FeedBO) data;
                        clickedVideoId = d.resourceId;
                    }
                }
            }

            @Override
            public void onCardBind(int position, CardDataBO cardDataBO) {
            }
        };

        // The wrapper pushes data changes for "10" into this adapter until onDestroy removes it.
        downloadWrapper.addDataChangedListener("10", adapter);
        layoutManager = new WrapStaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        // With gap handling off, columns are not rebalanced automatically; the scroll listener
        // invalidates span assignments near the top instead.
        layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, layoutManager);
        manager.mode = RecyclerMode.TOP;
        manager.pullDownListener = new OnPullDownListener() {
            @Override
            public void onPullDown() {
                // Touch stays disabled until a what-4 message re-enables it after 1000 ms; if
                // requestFirstPage returns because a load is in flight, the response to that
                // earlier load is what unlocks it.
                refreshRecycler.setEnabledTouch(false);

                requestFirstPage();
            }
        };
        getContext();
        manager.into(refreshRecycler);

        innerRecyclerView = refreshRecycler.recyclerView;
        RecyclerView.ItemAnimator itemAnimator = innerRecyclerView.getItemAnimator();
        // Turning off change animations lets the frequent whole-range notifyItemRangeChanged calls
        // redraw cards without a crossfade.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        impressionReporter = new ReportImpressionRunnable(layoutManager);

        innerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Reporting runs only once scrolling settles, not on every frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    int[] iArray = new int[2];
                    ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPositions(iArray);

                    recyclerView.getLayoutManager().getItemCount();
                    // One slot per span; a first completely visible position of 0 or 1 in the
                    // first span means the grid is at its top, so span assignments are reset to
                    // close column gaps.
                    final int[] firstCompletely = new int[2];
                    ((StaggeredGridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPositions(firstCompletely);
                    if (firstCompletely[0] == 0 || firstCompletely[0] == 1) {
                        layoutManager.invalidateSpanAssignments();
                    }
                    // 上报列表可见卡片
                    if (adapter != null) {
                        // Maps card id to a count; only ids at 0 are reported, then bumped to 1 so
                        // each is sent once. Example: {a:0, b:1, c:0} reports "a,c" and leaves all
                        // three at 1.
                        LinkedHashMap<String, Integer> map = adapter.getVisibleCounts();
                        Iterator iter = map.entrySet().iterator();
                        StringBuilder idStr = new StringBuilder();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            String k = (String) entry.getKey();
                            int v = (Integer) entry.getValue();
                            if (v == 0) {
                                if (idStr.length() > 0) {
                                    idStr.append(",");
                                }
                                idStr.append(k);
                                map.put(k, v + 1);
                            }
                        }
                        // The report is skipped when no new id was found.
                        if (!TextUtils.isEmpty(idStr.toString())) {
                            ShortVideoReporter.reportShortVideo("", "", "", idStr.toString(), "");
                        }
                    }

                    // Refreshes the impression reporter's card list after every scroll stop.
                    reportImpressions();
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Loads the next batch when near the bottom and idle; lastCardMode is set to 0 and
                // every item rebound before the request.
                if (!isLoading && LoaderMoreHelper.isNearBottom(innerRecyclerView)) {
                    adapter.lastCardMode = 0;
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    loadData();
                }
            }
        });
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "10");
        // Zero or one cached card triggers a fresh first page; two or more reuse what
        // HomePageDataMgr already holds.
        if (cards == null || cards.size() <= 1) {
            requestFirstPage();
        }

        HomePageRelativeLayout homePageRelativeLayout = (HomePageRelativeLayout) rootView.findViewById(R.id.hprlFollowFra);
        homePageRelativeLayout.setOnMoveListener(new HomePageRelativeLayout.OnMoveListener() {
            @Override
            public final boolean onSwipeLeft() {
                // Left swipes are always consumed; right swipes never are.
                return true;
            }

            @Override
            public final boolean onSwipeRight() {
                // A right swipe opens search only when SearchActivity is not already open and the
                // list is at its top; a tab-click event with click 4 is logged first.
                if (!BloodEyeApplication.getInstance().isActivityOpen(SearchActivity.class.getCanonicalName())) {
                    if (!refreshRecycler.isAtTop()) {
                        return false;
                    }

                    new BaseTracerImpl("shorts_home_tabclick").putString("useid2", AccountManager.getInstance().getUid()).putInt("click", 4).report();

                    SearchActivity.start(getContext());
                }

                return false;
            }

            @Override
            public final boolean interceptTouch(MotionEvent ev) {
                return false;
            }
        });

        // The presenter's empty and no-network layout is shown or hidden by messageHandler
        // depending on the adapter's item count.
        noNetPresenter = new NoNetLayoutPresenter(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start of the visit whose length onPause reports as staytime.
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        super.onPause();

        boolean clicked = hasCardClicked;
        endTime = System.currentTimeMillis();
        long stayTime = endTime - startTime;

        // Builds comma-joined ids and types in parallel, adding a separator only when another feed
        // follows: ids x and y give "x,y" with no trailing comma.
        Iterator<FeedBO> iterator = adapter.getVisibleFeeds().iterator();
        StringBuilder ids = new StringBuilder();
        StringBuilder types = new StringBuilder();
        while (iterator.hasNext()) {
            FeedBO feed = iterator.next();

            ids.append(feed.resourceId);
            types.append(feed.type.val);

            if (iterator.hasNext()) {
                ids.append(",");
                types.append(",");
            }
        }

        String visibleIds = ids.toString();
        String visibleTypes = types.toString();

        // With no visible feeds nothing is reported, but the counters below are still reset.
        if (!TextUtils.isEmpty(visibleIds)) {

            // The click event uses action 2 and the clicked id, with vtype 2 when no id was
            // captured and 1 otherwise; the list event below always uses action 1 with all visible
            // ids.
            if (clicked) {
                new BaseTracerImpl("shorts_video_list").putString("videoid", clickedVideoId).putInt("action", 2).putLong("staytime", stayTime)
                        .putInt("vtype", TextUtils.isEmpty(clickedVideoId) ? 2 : 1)
                        .putInt("likecount", likeCount)
                        .putString("types", visibleTypes)
                        .putInt("source", 2)
                        .report();
            }

            new BaseTracerImpl("shorts_video_list").putString("videoid", visibleIds).putInt("action", 1).putLong("staytime", stayTime)
                    .putInt("vtype", 1)
                    .putInt("likecount", likeCount)
                    .putString("types", visibleTypes)
                    .putInt("source", 2)
                    .report();
        }

        // Resets per-visit state so the next resume starts with no likes, no visible feeds and no
        // click.
        likeCount = 0;
        if (adapter != null) {
            adapter.clearVisibleFeeds();
        }

        hasCardClicked = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (impressionReporter != null) {
            // Stops pending impression work while the fragment is not visible.
            impressionReporter.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter so the wrapper stops notifying it.
        if (downloadWrapper != null)
            downloadWrapper.removeDataChangedListener("10", adapter);
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(final FeedBO bo) {
        // Events are ignored once the activity is gone, or when the event is null.
        if (!isActivityAlive()) {
            return;
        }
        if (bo == null) {
            return;
        }
        ArrayList<CardDataBO> cards = HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "10");
        if (cards == null)
            return;
        if (cards.isEmpty()) {
            return;
        }
        // Finds the cached card with the same feedId and copies like state and count only when the
        // state differs. Example: cached item unliked, event liked with count 12, so the item
        // becomes liked with 12; an already liked item keeps its count.
        for (int i = 0; i < cards.size(); i++) {
            CardDataBO cardDataBO = cards.get(i);
            if (cardDataBO == null || cardDataBO.data == null || !(cardDataBO.data instanceof FeedBO)) {
                continue;
            }
            final FeedBO item = (FeedBO) cardDataBO.data;
            if (TextUtils.equals(item.feedId, bo.feedId)) {
                if (bo.isLiked) {
                    if (!item.isLiked) {
                        item.isLiked = true;
                        item.likeCount = bo.likeCount;
                    }
                } else {
                    if (item.isLiked) {
                        item.isLiked = false;
                        item.likeCount = bo.likeCount;
                    }
                }
                // Rebinds every item and stops at the first matching card.
                if (adapter != null) {
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    return;
                }
            }
        }
    }

    final void reportImpressions() {
        if (impressionReporter != null) {
            impressionReporter.setCards(HomePageDataMgr.getInstance().getCards(HomePageDataMgr.DataType.HOME_PAGE, "10"));
        }
    }

    final void requestFirstPage() {
        // Skips while loading, so the page index is not reset under a request in flight.
        if (isLoading) {
            return;
        }
        HomePageDataMgr.getInstance().setPageIndex("10", 1);
        loadData();
    }

    final void loadData() {
        if (isLoading) {
            return;
        }
        // Set before querying so repeated near-bottom scroll callbacks do not start duplicate
        // requests.
        isLoading = true;

        int channel = HomePageDataMgr.getInstance().getPageIndex("10");

        // Passes the stored page index; the wrapper answers through messageHandler.
        downloadWrapper.queryFeedByType(messageHandler, channel);
        VideoFollowManager.getInstance().setMode(2);
    }

    public final void scrollToTop() {
        if (refreshRecycler != null) {
            innerRecyclerView.scrollToPosition(0);
            refreshRecycler.startRefresh();
        }
    }

    /**
     * Returns true after setting lastCardMode 1 and rebinding everything when attached to an
     * activity; returns false when detached or when a ClassCastException is thrown.
     */
    private boolean updateAdapterState() {
        try {
            if (getActivity() != null) {
                adapter.lastCardMode = 1;
                adapter.notifyDataSetChanged();
                return true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The no-argument Handler binds to the looper of the thread constructing the fragment.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Messages arriving after the activity is finishing or destroyed are dropped before
            // the refresh is completed.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (getActivity().isDestroyed()) {
                return;
            }

            switch (msg.what) {
                // Only what 4 is handled; the touch re-enable at the end belongs to this case.
                case 4:
                    boolean isShowToast = false;
                    if (msg != null && msg.obj != null) {
                        VideoListDownloadWrapper.MsgResultInfo msgResultInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;

                        // Null data clears loading and ends the refresh, toasting only for a
                        // refresh; processing then continues into the result-code branches.
                        if (msgResultInfo.data == null) {
                            if (msgResultInfo.refresh) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                            }
                            isLoading = false;
                            refreshRecycler.onRefreshComplete();
                        }

                        if (msgResultInfo.resultCode == 1) {
                            // On the first successful refresh with hasData false, the whole list
                            // is rebound once before the normal update.
                            if (!hasData && isFirstLoad && msgResultInfo.refresh) {
                                isFirstLoad = !isFirstLoad;
                                adapter.notifyDataSetChanged();
                            }

                            // If the adapter update fails, cards are rebound with lastCardMode 2
                            // and a refresh shows the network toast.
                            if (!updateAdapterState()) {
                                adapter.lastCardMode = 2;
                                adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                                if (msgResultInfo.refresh && getActivity() != null) {
                                    NetworkToastHelper.getInstance().showNetworkErrorToast();
                                }
                            }
                            isLoading = false;
                            refreshRecycler.onRefreshComplete();
                            reportImpressions();
                        } else {
                            // Any result code other than 1 rebinds with lastCardMode 2; a refresh
                            // also toasts and sets isShowToast, which picks the error layout
                            // below.
                            adapter.lastCardMode = 2;
                            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                            if (msgResultInfo.refresh) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                                isShowToast = true;
                            }
                            isLoading = false;
                            refreshRecycler.onRefreshComplete();
                        }

                        // An empty list shows the presenter: the no-follow content whose button
                        // goes back, unless this message toasted, in which case the network-error
                        // content retries. Any items hide it.
                        if (adapter.getItemCount() == 0) {
                            noNetPresenter.show();

                            if (!isShowToast) {
                                noNetPresenter.setContent(R.string.no_follow_title, R.string.no_follow_button, R.drawable.no_follow_img);
                                noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        act.onBackPressed();
                                    }
                                });
                            } else {
                                noNetPresenter.setContent(R.string.notwork_error, R.string.vcall_host_hint_dialog_button_try, R.drawable.no_net_img);
                                noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
                                    @Override
                                    public final void onClick(View view) {
                                        // Retry resets to page 1 and starts the visual refresh.
                                        requestFirstPage();
                                        refreshRecycler.startRefresh();
                                    }
                                });
                            }
                        } else {
                            noNetPresenter.hide();
                        }
                    }

                    // Undoes the touch lock from onPullDown 1000 ms after every what-4 message,
                    // even one with no payload.
                    MainThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            if (refreshRecycler != null) {
                                refreshRecycler.setEnabledTouch(true);
                            }
                        }
                    }, 1000L);
            }
        }
    };
}
