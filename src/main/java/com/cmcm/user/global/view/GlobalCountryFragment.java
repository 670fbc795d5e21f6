/*
 * Shows a paged, pull-to-refresh list of countries with their live videos, loaded through
 * GlobalCountry3Message into GlobalThreeAdapter. The page, loading and noMoreData fields
 * coordinate three triggers: the first load posted from onViewCreated, the swipe refresh, and
 * reaching the list bottom. Each trigger sets loading before calling loadCountries, and the
 * callback clears it on the main thread. A page-1 load clears both the adapter items and the
 * HomePageDataMgr entries under "31", and later pages append. The collapsing app bar snaps fully
 * open or fully hidden on release, and swipe refresh is enabled only while the bar is fully
 * expanded.
 */
package com.cmcm.user.global.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.fragment.BaseFragment;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.MySwipeRefreshLayout;
import com.cmcm.user.account.behavior.FlingBehavior;
import com.cmcm.user.global.adapter.GlobalThreeAdapter;
import com.cmcm.user.global.model.GlobalCountry3Message;
import com.cmcm.user.global.presenter.bo.GlobalCountry3BO;

import java.util.ArrayList;

public class GlobalCountryFragment extends BaseFragment  implements View.OnClickListener{
    public static GlobalCountryFragment newInstance() {
        return new GlobalCountryFragment();
    }
    public interface OnMapClickListener{
        void onMapClick();
    }
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    GlobalThreeAdapter adapter;
    /**
     * Next page to request. It is reset to 1 on refresh and incremented only after a successful
     * response.
     */
    int page = 1;
    /**
     * Guards against overlapping requests. Callers set it before loadCountries, and the response
     * callback clears it.
     */
    boolean loading = false;
    /**
     * Set when the server returns next_page 0. It stops bottom-of-list loads until the next
     * refresh.
     */
    boolean noMoreData = false;
    private TextView noResultView;
    private ImageView backButton;
    private TextView mapButton;
    private TextView countryButton;
    OnMapClickListener mapClickListener;

    CoordinatorLayout coordinatorLayout;
    AppBarLayout appBarLayout;
    FlingBehavior flingBehavior;
    /**
     * Last app bar offset. 0 means fully expanded, and negative values mean scrolled up.
     */
    int appBarOffset;
    SwipeRefreshLayout swipeRefresh;

    AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
            appBarOffset = offset;
            if (swipeRefresh != null){
                // Enabling refresh only at offset 0 keeps a downward pull on a collapsed bar from
                // starting a refresh.
                swipeRefresh.setEnabled(offset == 0);
            }
        }
    };

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached and returned again if the view is recreated, so
        // onViewCreated re-binds listeners on the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_global_country, container, false);
            // Swallow clicks so they do not reach views underneath
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backButton = (ImageView) rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isActivityAlive()) {
                    getActivity().finish();
                }
            }
        });
        mapButton = (TextView)rootView.findViewById(R.id.tv_map);
        mapButton.setOnClickListener(this);
        countryButton = (TextView) rootView.findViewById(R.id.tv_coutry);
        countryButton.setOnClickListener(this);

        coordinatorLayout = (CoordinatorLayout) rootView.findViewById(R.id.coordinator_layout);
        appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);

        appBarLayout.addOnOffsetChangedListener(offsetListener);

        // This assumes the app bar's layout behavior in the layout file is a FlingBehavior. The
        // cast fails otherwise.
        flingBehavior = (FlingBehavior) ((CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams()).getBehavior();
        flingBehavior.setOnMotionEventListener(new FlingBehavior.OnMotionEventListener() {
            @Override
            public void onMotionEvent(MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Snaps the bar on release. For example, at density 3 hide is 144px and
                        // the threshold is 72: offset -80 animates to -144 (hidden), and offset
                        // -50 animates to 0 (expanded).
                        int hide = DimenUtils.dpToPx(48.0F);
                        if (appBarOffset != 0 && Math.abs(appBarOffset) >= hide / 2){
                            flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout, -hide);
                        }else if (Math.abs(appBarOffset) != hide && Math.abs(appBarOffset) < hide / 2){
                            flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout, 0);
                        }
                        break;
                }
            }
        });

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
        if(swipeRefresh instanceof MySwipeRefreshLayout){
            ((MySwipeRefreshLayout) swipeRefresh).setRefreshEnable(true);
            swipeRefresh.setEnabled(true);
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh is ignored while a load is in flight, so page and items are not reset
                // under a pending response.
                if (!loading) {
                    loading = true;
                    noMoreData = false;
                    page = 1;
                    // Drops the videos registered under "31" by earlier pages before page 1
                    // re-registers them.
                    HomePageDataMgr.getInstance().removeConfig("31");
                    loadCountries();
                }

            }
        });
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // A null item animator stops notifyDataSetChanged from animating every row on each page
        // load.
        recyclerView.setItemAnimator(null);
        adapter = new GlobalThreeAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Posted so the spinner and the first load run after the layout is attached. The steps
        // match the refresh listener.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                if (!loading) {
                    loading = true;
                    noMoreData = false;
                    page = 1;
                    HomePageDataMgr.getInstance().removeConfig("31");
                    loadCountries();
                }
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 判断是否已经到底
                if (newState == RecyclerView.SCROLL_STATE_IDLE && ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == recyclerView.getLayoutManager().getItemCount() - 1) {
                    if (!noMoreData) {
                        // Shows the adapter's default footer state while the next page loads. This
                        // happens even if a load is already running.
                        adapter.loadState = GlobalThreeAdapter.DEFAULT_STATE;
                        adapter.notifyDataSetChanged();
                        if (!loading) {
                            loading = true;
                            loadCountries();
                        }
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        noResultView = (TextView) rootView.findViewById(R.id.global_no_result);
    }


    /**
     * Callers must set loading to true first. The page sent is the current value of page, which is
     * 1 after a reset.
     */
    final void loadCountries() {
        GlobalCountry3Message message = new GlobalCountry3Message(page, new AsyncActionCallback() {
            @Override
            public void onResult(final int code, final Object data) {
                // Moves the result handling to the main thread, because it touches the adapter and
                // views.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (code == 1 && data != null && data instanceof GlobalCountry3Message.Result) {
                            GlobalCountry3Message.Result result = (GlobalCountry3Message.Result) data;
                            // A page-1 response replaces the list instead of appending to it.
                            if (page == 1) {
                                if (adapter.items != null) {
                                    adapter.items.clear();
                                }
                            }
                            ArrayList<GlobalCountry3BO> countries = result.countries;
                            if (adapter.items == null) {
                                adapter.items = new ArrayList<>();
                            }
                            adapter.items.addAll(countries);
                            // page advances only on success, so a failed load retries the same
                            // page next time.
                            page++;
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                            // next_page 0, or a missing value, marks the end.
                            noMoreData = result.nextPage == 0;
                            adapter.loadState = 1;
                            adapter.notifyDataSetChanged();
                        } else {
                            // On failure, loadState 2 is set and page and noMoreData keep their
                            // values.
                            adapter.loadState = 2;
                            adapter.notifyDataSetChanged();
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                        }

                        // The empty view follows the adapter's item count after both success and
                        // failure.
                        if(adapter.getItemCount() == 0){
                            noResultView.setVisibility(View.VISIBLE);
                        }else{
                            noResultView.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
        HttpManager.getInstance().add(message);
    }

    @Override
    public void onClick(View v) {
        if(v == null){
            return;
        }
        switch(v.getId()){
            case R.id.tv_map:
                if(mapClickListener != null){
                    mapClickListener.onMapClick();
                }
                break;
        }
    }
}
