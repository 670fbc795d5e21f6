/*
 * Shows the discovery list: a banner strip followed by category rows, with pull-to-refresh and
 * load-more. Network replies for banners (what 203) and categories (what 202) arrive through
 * messageHandler. The handler updates the adapter, the paging state and the no-network view. Page
 * number, cursor, last refresh time and the last item list sit in static fields, so a later
 * instance can reuse them for 30 minutes instead of refetching. isLoading lets only one list
 * request run at a time. Touch listeners keep the banner's horizontal paging from starting a
 * pull-to-refresh or the left swipe that closes the activity.
 */
package com.cmcm.discovery.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.LaunchBattleAct;
import com.cmcm.discovery.message.DiscoveryBannerListMessage;
import com.cmcm.discovery.message.DiscoveryListMessage;
import com.cmcm.discovery.message.bean.DiscoveryBannerResult;
import com.cmcm.discovery.message.bean.DiscoveryCategory;
import com.cmcm.discovery.message.bean.DiscoveryResult;
import com.cmcm.discovery.model.DiscoveryPageCache;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnBothRefreshListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.syncfriends.InviteFriendsActivity;
import com.cmcm.user.SearchActivity;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.DiscoveryListAdapter;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.user.view.HomePageRelativeLayout;
import com.cmcm.view.FlowBannner.FlowBanner;
import com.cmcm.view.presenter.NoNetViewPresenter;

import java.util.List;

/**
 * Discovery page.
 */
public class DiscoverFra extends BaseFra implements View.OnClickListener {
    private static final String TAG = "DiscoverFra";

    /**
     * Next page to request. While it is 1, the next list reply replaces the items instead of
     * appending; it is mirrored into HomePageDataMgr under key "55".
     */
    private static int pageIndex = 1;

    /**
     * Milliseconds of the last pause or destroy; 0 until then, so the first instance in a process
     * always finds its data stale.
     */
    private static long lastRefreshTime = 0;

    /**
     * Cursor taken from the last list reply's message and sent with the next page request; emptied
     * on every full reload.
     */
    private static String nextCursor = "";

    // Discovery header layout
    private FrameLayout friendLayout;
    private View searchBackView;

    // Discovery list layout
    RefreshRecyclerView refreshRecyclerView;
    //recyclerView
    RecyclerView recyclerView;

    DiscoveryListAdapter listAdapter;

    private NoNetViewPresenter noNetPresenter;

    private HomePageRelativeLayout rootLayout;

    private int spacing;

    /**
     * Adapter items saved in onDestroyView and onDestroy and reused by onCreateView while they are
     * still fresh. Static, so they survive the destruction of one instance.
     */
    private static List<Object> cachedItems;

    private WrapGridLayoutManager layoutManager;

    public static DiscoverFra newInstance() {
        return new DiscoverFra();
    }

    /**
     * Set by loadList and cleared when its reply is handled. While it is set, loadList and
     * loadBanners return at once, and the refresh view is told a refresh is running.
     */
    boolean isLoading = false;

    /**
     * Built without a looper argument, so it runs on the thread that creates the fragment; the
     * network callbacks post here, which keeps adapter and view updates on that thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Replies that arrive after the host activity is finishing or destroyed are dropped
            // before any view is touched.
            if (act.isFinishing() || act.isDestroyed()) {
                return;
            }

            switch (msg.what) {
                // banner list result, arg1 == 1 means success
                case 203: {

                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof DiscoveryBannerResult) {
                        DiscoveryBannerResult result = (DiscoveryBannerResult) msg.obj;
                        List<DiscoveryBannerResult.DiscoveryBannerBean> banners = result.banners;

                        listAdapter.setBanners(banners);
                        noNetPresenter.hide();
                        refreshRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        //发生错误
                        listAdapter.setBanners(null);

                        // The no-network view replaces the list only when there is nothing to
                        // show; if either items or banners remain, the list stays visible.
                        if (listAdapter.items.isEmpty() && !listAdapter.hasBanners()) {
                            noNetPresenter.show();
                            refreshRecyclerView.setVisibility(View.GONE);
                        } else {
                            noNetPresenter.hide();
                            refreshRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }

                    // A banner reply ends the refresh animation but leaves isLoading alone; only
                    // the list reply clears it.
                    refreshRecyclerView.onRefreshComplete();
                    break;
                }

                // discovery list result, arg1 == 1 means success
                case 202: {

                    // These run before the success check, so a failed request still ends the
                    // animation and unlocks later loads.
                    refreshRecyclerView.onRefreshComplete();

                    isLoading = false;

                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof DiscoveryResult) {
                        DiscoveryResult result = (DiscoveryResult) msg.obj;
                        List<DiscoveryCategory> newList = result.categories;

                        noNetPresenter.hide();

                        // pageIndex == 1 makes the first page replace the adapter's categories;
                        // later pages append.
                        listAdapter.setCategories(newList, pageIndex == 1);
                        nextCursor = ((DiscoveryResult) msg.obj).message;
                        // Example: after a refresh pageIndex is 1, this reply replaces the list,
                        // and pageIndex becomes 2 and is stored, so the next load-more asks for
                        // page 2 with the new cursor.
                        pageIndex++;

                        HomePageDataMgr.getInstance().setPageIndex("55", pageIndex);

                        refreshRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        //发生错误
                        listAdapter.setCategories(null, pageIndex == 1);

                        // The same rule as for a failed banner reply decides whether the
                        // no-network view shows.
                        if (listAdapter.items.isEmpty() && !listAdapter.hasBanners()) {
                            noNetPresenter.show();
                            refreshRecyclerView.setVisibility(View.GONE);
                        } else {
                            noNetPresenter.hide();
                            refreshRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }

                    break;
                }

            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate Discovery layout of fragment
        rootLayout = (HomePageRelativeLayout) inflater.inflate(R.layout.fra_discover_list, container, false);

        // Discovery header layout
        friendLayout = (FrameLayout) rootLayout.findViewById(R.id.jump_to_friend);
        friendLayout.setOnClickListener(this);

        searchBackView = rootLayout.findViewById(R.id.search_back);
        searchBackView.setOnClickListener(this);

        rootLayout.findViewById(R.id.discover_search).setOnClickListener(this);

        // A left swipe closes the activity with its exit animation.
        rootLayout.setOnMoveListener(new HomePageRelativeLayout.OnMoveListener() {
            @Override
            public boolean onSwipeLeft() {
                act.finishActWithAnim();
                return true;
            }

            //返回true关闭滑动  返回false启用
            @Override
            public boolean interceptTouch(MotionEvent event) {
                // Blocks the swipe only when banners exist and the touch lies within the vertical
                // span of the item at position 0; horizontal position is not checked.
                if (listAdapter.hasBanners()) {
                    View v = recyclerView.getLayoutManager().findViewByPosition(0);//当第0个条目是banner的ViewPager时

                    if (v != null) {

                        int[] locations = new int[2];

                        v.getLocationInWindow(locations);

                        int[] rootLocations = new int[2];
                        rootLayout.getLocationInWindow(rootLocations);
                        // event.getY() is relative to rootLayout, so adding the root's window Y
                        // puts it in the same window coordinates as locations. Example: root at
                        // 100 and touch at 50 give 150, inside a banner spanning 120 to 420.
                        float touchY = event.getY() + rootLocations[1];

                        int yBegin = locations[1];
                        int yEnd = yBegin + v.getMeasuredHeight();
                        return touchY >= locations[1] && touchY <= yEnd;
                    }
                }

                return false;
            }

            @Override
            public boolean onSwipeRight() {
                // Right swipes are consumed without any action.
                return true;
            }
        });

        noNetPresenter = new NoNetViewPresenter(rootLayout.findViewById(R.id.v_no_net));
        noNetPresenter.init();
        noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads banners and the list from page 1 and shows the refresh animation.
                loadBanners();
                refreshRecyclerView.startRefresh();
            }
        });

        // Discovery list layout
        refreshRecyclerView = (RefreshRecyclerView) rootLayout.findViewById(R.id.discover_recyclerView);

        refreshRecyclerView.setNestedScrollingEnabled(true);
        refreshRecyclerView.setNestedScroll(true);

        recyclerView = refreshRecyclerView.recyclerView;
        // No item animations run, so adapter changes redraw at once.
        recyclerView.setItemAnimator(null);

        listAdapter = new DiscoveryListAdapter(act);

        layoutManager = new WrapGridLayoutManager(getContext(), 60);

        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(listAdapter, layoutManager);
        manager.mode = RecyclerMode.BOTH;
        manager = manager.setLoadingLayout(new RotateLoadingLayout(getContext(), RecyclerMode.BOTH));
        // Pull-down maps to loadBanners, which also reloads page 1 of the list; pull-up maps to
        // loadList for the next page.
        manager.refreshListener = new OnBothRefreshListener() {

                    @Override
                    public void onLoadMore() {
                        loadList();
                    }

                    @Override
                    public void onRefresh() {
                        loadBanners();
                    }

                    @Override
                    public boolean isRefreshing() {
                        return isLoading;
                    }
                };
        // The adapter's own span lookup decides how many grid spans each row takes.
        manager.setSpanSizeLookup(listAdapter.spanSizeLookup).attachTo(refreshRecyclerView);

        refreshRecyclerView.setTouchListener(new RefreshRecyclerView.TouchMoveListener() {

            @Override
            public boolean onTouchMove(MotionEvent ev) {
                // Inside the banner item, the refresh view's enabled state is left as the banner's
                // page listener set it. Anywhere else, or once the gesture ends, it is enabled
                // again. Every path returns false.
                if (listAdapter.hasBanners()) {
                    View v = recyclerView.getLayoutManager().findViewByPosition(0);//当第0个条目是banner的ViewPager时

                    if (v != null) {

                        int[] locations = new int[2];

                        v.getLocationInWindow(locations);

                        switch (ev.getAction()) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_CANCEL:
                                // gesture ended: let the refresh view handle touches again
                                refreshRecyclerView.setEnabled(true);
                                break;
                            default:
                                break;
                        }

                        // Raw touch coordinates are compared with the item's window location, with
                        // both edges excluded.
                        boolean inHorizontal = ev.getRawX() > locations[0] && ev.getRawX() < (locations[0] + v.getMeasuredWidth());
                        boolean inVertical = ev.getRawY() > locations[1] && ev.getRawY() < (locations[1] + v.getMeasuredHeight());
                        boolean isIntercept = inHorizontal && inVertical;

                        if (isIntercept) {
                            return false;
                        }
                    }
                }

                refreshRecyclerView.setEnabled(true);

                return false;
            }
        });

        // Turns pull-to-refresh off while the banner pages move and back on once they are idle.
        listAdapter.pageScrollListener = new FlowBanner.PageScrollListener() {
            @Override
            public void onScrollStateChanged(boolean pageIdle) {
                refreshRecyclerView.setEnabled(pageIdle);
            }
        };

        spacing = DimenUtils.dpToPx(10.0f);

        long currenTtime = System.currentTimeMillis();

        // cached data expires after 30 minutes
        boolean needNetDataTotal = (currenTtime - lastRefreshTime) >= 1800000L
                || cachedItems == null || cachedItems.isEmpty();

        // Fresh saved items show at once, and only banners are fetched from DiscoveryPageCache,
        // posted as a 203 message just like a network reply. pageIndex and nextCursor keep their
        // static values, so load-more continues where the earlier instance stopped.
        if (!needNetDataTotal) {
            //数据展示
            listAdapter.items.addAll(cachedItems);
            listAdapter.notifyDataSetChanged();

            DiscoveryPageCache.loadBanners(new AsyncActionCallback() {
                @Override
                public void onResult(int errCode, Object ret) {
                    Message msg = Message.obtain();
                    msg.arg1 = errCode;
                    msg.obj = ret;
                    msg.what = 203;
                    messageHandler.sendMessage(msg);
                }
            });
        } else {
            //预请求数据
            loadBanners();
        }

        return rootLayout;
    }

    /**
     * Forgets the saved items and the cursor, so the next list request starts from the beginning.
     */
    private void clearCache() {
        if (cachedItems != null) {
            cachedItems.clear();
            cachedItems = null;
        }

        nextCursor = "";
    }

    /**
     * 首页banners刷新
     */
    public void loadBanners() {
        // A list request in flight blocks the whole reload, banners included.
        if (isLoading) {
            return;
        }

        clearCache();

        // The page is reset in both places before loadList runs, because loadList reads
        // HomePageDataMgr; the request then asks for page 1 with the empty cursor.
        HomePageDataMgr.getInstance().setPageIndex("55", 1);

        pageIndex = 1;

        // loadList sets isLoading, so repeated refreshes return early until the list reply is
        // handled.
        loadList();

        // The banner reply comes back as message 203.
        DiscoveryBannerListMessage message = new DiscoveryBannerListMessage("1", "5", new
                AsyncActionCallback() {
                    @Override
                    public void onResult(int errCode, Object ret) {
                        Message msg = Message.obtain();
                        msg.arg1 = errCode;
                        msg.obj = ret;
                        msg.what = 203;
                        messageHandler.sendMessage(msg);
                    }
                });
        HttpManager.getInstance().add(message);
    }

    public void loadList() {
        if (isLoading) {
            return;
        }

        isLoading = true;

        // The page comes from HomePageDataMgr rather than pageIndex; loadBanners and the 202
        // handler keep the two equal.
        int page = HomePageDataMgr.getInstance().getPageIndex("55");

        DiscoveryListMessage message = new DiscoveryListMessage(String.valueOf(page), "10", nextCursor, new
                AsyncActionCallback() {
                    @Override
                    public void onResult(int errCode, Object ret) {
                        Message msg = Message.obtain();
                        msg.arg1 = errCode;
                        msg.obj = ret;
                        msg.what = 202;
                        messageHandler.sendMessage(msg);
                    }
                });
        HttpManager.getInstance().add(message);
    }

    @Override
    public void onResume() {
        super.onResume();

        long currentTime = System.currentTimeMillis();

        // Measured from the last pause or destroy, so returning within 30 minutes keeps the
        // current list. If a list request started by onCreateView is still pending, isLoading
        // makes this call return early.
        boolean needRefreshTotal = (currentTime - lastRefreshTime) >= 1800000L;

        if (needRefreshTotal) {
            loadBanners();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stamps the time that onResume and onCreateView measure staleness from.
        lastRefreshTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the adapter's list itself, not a copy, for the next onCreateView.
        cachedItems = listAdapter.items;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops queued replies, so none is handled after destruction.
        messageHandler.removeCallbacksAndMessages(null);

        RecyclerViewManager.release();

        long currenTtime = System.currentTimeMillis();
        lastRefreshTime = currenTtime;
        // Copies the manager's page number back, so a later instance continues paging from it.
        pageIndex = HomePageDataMgr.getInstance().getPageIndex("55");
        cachedItems = listAdapter.items;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.jump_to_friend:
                // Each action here first sends logged-out users to the login screen.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(getContext(), 0, 1);
                } else {
                    InviteFriendsActivity.start(getContext(), 2);
                }
                break;

            // Tracking action codes sent under shorts_discover_action are 4 for starting a battle,
            // 1 for search and 3 for back.
            case R.id.search_start_battle:
                new BaseTracerImpl("shorts_discover_action").put("action", 4).
                        put("activityid", "").report();
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(getContext(), 0, 1);
                } else {
                    LaunchBattleAct.start(act);
                }
                break;

            // When logged in, the host activity must be a SearchActivity, since act is cast to it.
            case R.id.discover_search:
                new BaseTracerImpl("shorts_discover_action").put("action", 1).
                        put("activityid", "").report();
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(getActivity(), 0, 1);
                } else {
                    ((SearchActivity) act).showSearchFragment();
                }
                break;

            case R.id.search_back:
                // The activity is finished before the back action is reported.
                act.finishActWithAnim();
                new BaseTracerImpl("shorts_discover_action").put("action", 3).
                        put("activityid", "").report();
                break;
        }
    }
}
