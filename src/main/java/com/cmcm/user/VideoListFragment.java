/*
 * Drives one paged list through VideoListDownloadWrapper. loadData starts a background query, the
 * wrapper notifies the adapter registered under PAGE_ID, and the reply on handler ends loading and
 * stores whether more pages exist. The loading flag lets only one query run at a time. isDisabled
 * blocks queries while the host is hidden, and onHiddenStateChanged catches up when it returns.
 */
package com.cmcm.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.cmlive.activity.adapter.MainVideoListAdapterNew;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;

/**
 * The featured list of the home pager (channel "1"): pull to refresh, more pages on scrolling to
 * the end, a tap opens the player on the same list.
 */
public class VideoListFragment extends BaseFra {

    /** What a host of the list implements; the list asks nothing of it yet. */
    public interface IVideoListFraCallBack {
    }

    private static final String PAGE_ID = "1";

    private final VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    private View rootView;
    SwipeRefreshLayout refreshLayout;
    private MainVideoListAdapterNew adapter;
    private boolean loading;
    private boolean hasMore = true;
    /** Set by the host while it is hidden: the list then loads nothing. */
    public boolean isDisabled;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and kept; a later onCreateView returns the same root, so coming
        // back to the fragment neither rebuilds nor reloads the list.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_video_list, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadData(true);
                }
            });
            RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
            final LinearLayoutManager layoutManager = new LinearLayoutManager(act);
            recyclerView.setLayoutManager(layoutManager);
            adapter = new MainVideoListAdapterNew(act);
            adapter.downloadWrapper = downloadWrapper;
            adapter.listener = adapterListener;
            // The wrapper keeps this adapter as a listener for PAGE_ID until onDestroy removes it.
            downloadWrapper.addDataChangedListener(PAGE_ID, adapter);
            recyclerView.setAdapter(adapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // Asks for the next page only on downward scrolls once the last visible row is
                    // one of the last two: with 20 rows, row 18 triggers it.
                    if (dy > 0 && hasMore && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 2) {
                        loadData(false);
                    }
                }
            });
            loadData(true);
        }
        return rootView;
    }

    private void loadData(boolean refresh) {
        if (loading || isDisabled) {
            // Also stops the pull-to-refresh spinner, which would otherwise keep turning for a
            // refresh that never starts.
            refreshLayout.setRefreshing(false);
            return;
        }
        loading = true;
        if (refresh) {
            // A refresh restarts paging from page 1 before the current page index is read for the
            // query.
            HomePageDataMgr.getInstance().setPageIndex(PAGE_ID, 1);
        }
        downloadWrapper.queryMainPageInBackground(handler, refresh,
                HomePageDataMgr.getInstance().getPageIndex(PAGE_ID), 1, refresh ? 0 : 1, 0);
    }

    /** The host was shown again: an empty list loads. */
    public final void onHiddenStateChanged() {
        if (!isDisabled && adapter != null && adapter.getItemCount() == 0) {
            loadData(true);
        }
    }

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 105 carrying a MsgResultInfo is a reply to this list; anything else
            // leaves loading set.
            if (msg.what != 105 || !(msg.obj instanceof VideoListDownloadWrapper.MsgResultInfo)) {
                return;
            }
            VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
            loading = false;
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            if (info.data == null) {
                // A failed query keeps hasMore as it was, so scrolling to the end tries again.
                NetworkToastHelper.getInstance().showNetworkErrorToast();
                return;
            }
            hasMore = info.hasMore;
            adapter.notifyDataSetChanged();
        }
    };

    private final AbsRecyclerViewAdapter.VideoAdapterListener adapterListener = new AbsRecyclerViewAdapter.VideoAdapterListener() {
        @Override
        public void onVideoClick(VideoDataInfo data, Bitmap cover, int position) {
            // Rows with no video source do nothing when tapped.
            if (!TextUtils.isEmpty(data.videosrc)) {
                // Hands the player the same wrapper that holds this list.
                CMVideoPlayerFragment.launchDefault(act, data, downloadWrapper, cover, 1);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // adapter is only set once the view has been built, so a fragment destroyed before that
        // has nothing to unregister.
        if (adapter != null) {
            downloadWrapper.removeDataChangedListener(PAGE_ID, adapter);
        }
    }
}
