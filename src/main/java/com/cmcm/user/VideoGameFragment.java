/*
 * Shows a two-column, pull-to-refresh grid of videos for the list key "23", fetched page by page
 * through a VideoListDownloadWrapper that the adapter and the player also use. A pull-to-refresh,
 * and one automatic refresh posted after the view is built, reset the page index to 1 and load
 * with clearing. Stopping a scroll on the last item loads the current page without clearing. Each
 * request goes through loadList, which the loading flag allows only one at a time. Results come
 * back as message 105 on the handler, which clears loading, stops the spinner, sets adapter.mode
 * and shows or hides the empty-result text.
 */
package com.cmcm.user;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.record.game.GameType;
import com.cmcm.shorts.R;
import com.cmcm.user.adapter.VideoGameAdapter;
import com.cmcm.user.fra.BaseFra;

public class VideoGameFragment extends BaseFra {
    private View rootView;
    SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    VideoGameAdapter adapter;
    private TextView resultView;
    private GridLayoutManager layoutManager;
    /**
     * The same wrapper instance is handed to the adapter and to the video player, so they all work
     * with one list.
     */
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    /**
     * Set in loadList and cleared only by the handler, so at most one query is in flight.
     */
    boolean loading = false;
    /**
     * Blocks scroll paging once a result reports no more items; a refresh sets it back to false.
     */
    boolean noMore = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls, but the listeners, adapter and
        // layout manager below are created again on each call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_home_game_video, container, false);
        }

        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                if (!loading) {
                    noMore = false;
                    // The index is reset before loadList reads it back, so a refresh always starts
                    // from page 1.
                    HomePageDataMgr.getInstance().setPageIndex("23", 1);
                    loadList(true, HomePageDataMgr.getInstance().getPageIndex("23"));
                }
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(2131300008);
        adapter = new VideoGameAdapter(act, downloadWrapper);
        adapter.listener = adapterListener;
        // Registers this adapter with the wrapper under the same "23" key that is used for the
        // page index.
        downloadWrapper.addDataChangedListener("23", adapter);
        layoutManager = new GridLayoutManager(act, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        // Posting defers the first load until the refresh layout is in the message queue, so the
        // spinner can be shown as the load starts.
        swipeRefresh.post(new Runnable() {
            @Override
            public final void run() {
                swipeRefresh.setRefreshing(true);
                if (!loading) {
                    noMore = false;
                    HomePageDataMgr.getInstance().setPageIndex("23", 1);
                    loadList(true, HomePageDataMgr.getInstance().getPageIndex("23"));
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            // Loads the next page once scrolling stops on the last item.
            @Override
            public final void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // State 0 is the idle scroll state. With 10 items, the check passes when position
                // 9 is the last visible one.
                if (newState == 0 && ((GridLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition() == recyclerView.getLayoutManager().getItemCount() - 1 && !noMore) {
                    adapter.mode = 0;
                    adapter.notifyDataSetChanged();
                    // The page index is read as it stands and is not changed here. If a load is
                    // already running, loadList ignores this call, but the adapter mode is still
                    // set to 0.
                    loadList(false, HomePageDataMgr.getInstance().getPageIndex("23"));
                }
            }
        });

        resultView = (TextView) rootView.findViewById(R.id.video_new_on_result);
        return rootView;
    }

    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 105:
                    VideoListDownloadWrapper.MsgResultInfo msgResultInfo;
                    // Only messages that carry a result object are handled. Others return without
                    // touching loading or the spinner.
                    if (msg != null && msg.obj != null) {
                        msgResultInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        // Null data clears the flags here but still runs the result-code checks
                        // below. The toast shows only for refresh requests.
                        if (msgResultInfo.data == null) {
                            if (msgResultInfo.refresh) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                            }
                            loading = false;
                            swipeRefresh.setRefreshing(false);
                        }
                        // Code 1 counts as success only if handleResult also succeeds. Any other
                        // code sets mode 2, like a failed handleResult.
                        if (msgResultInfo.resultCode == 1) {
                            if (!handleResult(msgResultInfo)) {
                                adapter.mode = 2;
                                adapter.notifyDataSetChanged();
                                if (msgResultInfo.refresh && getActivity() != null) {
                                    NetworkToastHelper.getInstance().showNetworkErrorToast();
                                }
                            }
                            loading = false;
                        } else {
                            adapter.mode = 2;
                            adapter.notifyDataSetChanged();
                            if (msgResultInfo.refresh) {
                                NetworkToastHelper.getInstance().showNetworkErrorToast();
                            }
                            loading = false;
                        }
                        swipeRefresh.setRefreshing(false);
                        // The empty-result text depends on the adapter's item count, whatever the
                        // outcome of the request was.
                        if (adapter.getItemCount() == 0) {
                            resultView.setVisibility(View.VISIBLE);
                        } else {
                            resultView.setVisibility(View.GONE);
                        }
                        break;
                    }
                    return;
            }
        }
    };

    /**
     * Returns without doing anything while a request is pending, so a repeated refresh or scroll
     * cannot start a second query.
     */
    public final void loadList(boolean clear, int page) {
        if (!loading) {
            loading = true;
            downloadWrapper.queryActivityVideos(handler, clear, page);
        }
    }


    /**
     * Returns false when the fragment has no activity, which sends the caller to the failure path.
     * For example, hasMore false sets noMore to true, which stops scroll paging until the next
     * refresh.
     */
    private boolean handleResult(VideoListDownloadWrapper.MsgResultInfo resultInfo) {
        try {
            if (getActivity() != null) {
                noMore = !resultInfo.hasMore;
                adapter.mode = 1;
                adapter.notifyDataSetChanged();
                return true;
            }
            return false;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return false;
    }


    AbsRecyclerViewAdapter.VideoAdapterListener adapterListener = new AbsRecyclerViewAdapter.VideoAdapterListener() {
        @Override
        public final void onVideoClick(VideoDataInfo videoData, Bitmap videoCover, int position) {
            // Videos with an empty source are ignored. Otherwise the player opens with the shared
            // wrapper and list id 23.
            if (!TextUtils.isEmpty(videoData.videosrc)) {
                CMVideoPlayerFragment.launchWithKeyword(act, videoData, downloadWrapper, videoCover, 23, GameType.getVideoTag(0));
            }
        }

    };

}
