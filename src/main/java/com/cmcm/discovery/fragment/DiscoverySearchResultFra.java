/*
 * Shows one tab's search results in a refreshable list, with a loading view and a no-result view,
 * and loads more pages when the list reaches its bottom. The search_type argument sets which tab
 * it is. The parent DiscoverySearchFra drives it: the parent sets page, lastKeyword and searched,
 * reads adapter, and calls setResult and the visibility setters from its callbacks. Load-more here
 * calls the parent's presenter with the parent's keyword. Only the user page starts a search by
 * itself once its view exists.
 */
package com.cmcm.discovery.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.BloodEyeApplication;
import com.cmcm.discovery.adapter.DiscoverySearchAdapter;
import com.cmcm.discovery.message.bean.DiscoverySearchResult;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.NetworkUtil;

import de.greenrobot.event.EventBus;

public class DiscoverySearchResultFra extends BaseFra {
    DiscoverySearchAdapter adapter;
    private RefreshRecyclerView recyclerView;
    private View noResultView;
    private View loadingView;
    private View rootView;

    /**
     * hasMore follows the last result's flag and stops load-more when false.
     */
    volatile boolean hasMore = true;
    /**
     * loadingMore blocks overlapping load-more requests. searched is set once a result has been
     * applied to this page.
     */
    volatile boolean loadingMore, searched;
    /**
     * Current result page. The parent resets it to 1 for each new query, and load-more raises it
     * by one.
     */
    int page = 1;
    String lastKeyword, searchType;

    /**
     * Stores the type under "search_type", which onCreate reads back into searchType.
     */
    public static DiscoverySearchResultFra newInstance(String searchType) {
        DiscoverySearchResultFra fra = new DiscoverySearchResultFra();
        Bundle bundle = new Bundle();
        bundle.putString("search_type", searchType);
        fra.setArguments(bundle);
        return fra;
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // searchType stays null when the fragment has no arguments.
            searchType = b.getString("search_type");
        }
    }

    @Nullable
    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fra_discover_search_pager, container, false);
        recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.search_recycler);
        noResultView = rootView.findViewById(R.id.search_no_result);
        loadingView = rootView.findViewById(R.id.search_loading);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setNestedScroll(true);
        // The adapter is registered on EventBus here and unregistered in onDestroyView, so each
        // view lifetime registers once.
        adapter = new DiscoverySearchAdapter(this.act, searchType);
        EventBus.getDefault().register(adapter);
        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, new LinearLayoutManager(act));
        // BOTTOM mode puts the loading footer, and so load-more, at the end of the list.
        manager.mode = RecyclerMode.BOTTOM;
        RefreshRecyclerAdapterManager builder =
                manager.setLoadingLayout(new RotateLoadingLayout(getContext(), RecyclerMode.BOTTOM));
        builder.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public boolean isLoadingMore() {
                return loadingMore;
            }

            @Override
            public void onLoadMore() {
                // Offline, or with no more data, load-more only ends the footer. Otherwise page
                // goes up before the request, for example from 1 to 2. If the presenter is missing
                // or the second network check fails, it drops back to 1 and loading is cleared.
                if (NetworkUtil.isNetworkAvailable(act)) {
                    if (!loadingMore && hasMore) {
                        setLoadingMore(true);
                        page++;
                        // The cast requires the parent fragment to be a DiscoverySearchFra.
                        DiscoverySearchFra parent = (DiscoverySearchFra) getParentFragment();
                        if (parent.presenter != null
                                && NetworkUtil.isNetworkAvailable(BloodEyeApplication.getInstance())) {
                            parent.presenter.search(parent.keyword, searchType, page);
                        } else {
                            page--;
                            setLoadingMore(false);
                        }
                    } else if (!hasMore) {
                        finishLoadMore();
                    }
                } else {
                    finishLoadMore();
                }
            }
        };
        builder.attachTo(recyclerView);
        return rootView;
    }

    @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the user tab searches when its view is created; the other tabs search when selected
        // through the parent's onPageSelected.
        DiscoverySearchFra discoverySearchFra = (DiscoverySearchFra) getParentFragment();
        String type = searchType;
        if ("user".equals(type)) {
            discoverySearchFra.performSearch(type);
        }
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        RecyclerViewManager.release();
        if (adapter != null) {
            EventBus.getDefault().unregister(adapter);
        }
    }

    /**
     * Setting the flag to false also completes the list's loading footer.
     */
    public final void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        if (!loadingMore) {
            finishLoadMore();
        }
    }

    public final void setResult(DiscoverySearchResult result, String keyword, String searchType) {
        if (adapter != null) {
            // hasMore is true only when the result's hasMore field equals 1. A null result gives
            // 0, so it is false and load-more stops.
            hasMore = 1 == (result == null ? 0 : result.hasMore);
            adapter.updateResults(result, keyword, searchType);
        }
    }

    final void finishLoadMore() {
        if (recyclerView != null) {
            recyclerView.onRefreshComplete();
        }
    }

    /**
     * Showing the spinner always hides the no-result view. Hiding the spinner leaves the no-result
     * view unchanged. Call this only after onCreateView has run.
     */
    public final void setLoadingVisible(boolean loadingVisible) {
        loadingView.setVisibility(loadingVisible ? View.VISIBLE : View.GONE);
        if (loadingVisible) setNoResultVisible(false);
    }

    public final void setNoResultVisible(boolean noResultVisible) {
        noResultView.setVisibility(noResultVisible ? View.VISIBLE : View.GONE);
    }
}
