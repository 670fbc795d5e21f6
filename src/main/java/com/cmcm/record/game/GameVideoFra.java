/*
 * Shows a pull-to-refresh, paged list of game videos for the game type passed in the "gtype"
 * argument. Requests go from requestData or the scroll listener through requestList to
 * downloadWrapper.queryGameVideos. Results come back to messageHandler as message 105, which
 * clears the loading flag, sets the adapter's footer state (lastCardFlag) and shows or hides the
 * empty-result text. The loading flag allows only one request at a time, and noMoreData stops
 * paging once a result reports no more data. The current page index is kept in HomePageDataMgr
 * under the game type's video tag. Tapping a video opens the player, after a one-time confirmation
 * dialog when the network type is 0.
 */
package com.cmcm.record.game;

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
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.dialog.WatchAlertDialog;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.NetworkUtil;

public class GameVideoFra extends BaseFra {
    SwipeRefreshLayout refreshLayout;
    GameVideoAdapter adapter;
    int gameType;
    private View rootView;
    private TextView noResultView;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    /**
     * True from requestList until messageHandler handles the result. While it is set, requestData
     * and requestList return without doing anything, so pull-to-refresh and scroll paging never
     * run at the same time.
     */
    private boolean loading = false;
    /**
     * Set from the last result's hasMore flag, and while true the scroll listener asks for no
     * further pages. requestData resets it to false because a refresh starts again from page 1.
     */
    boolean noMoreData = false;
    private boolean visibleToUser = false;
    private boolean created = false;
    private boolean initialized = false;

    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 105 carries a MsgResultInfo from queryGameVideos. A null data field here
                // only ends loading and the spinner, with a toast for a refresh, and handling
                // still goes on to the resultCode check below.
                case 105: {
                    if (msg != null && msg.obj != null) {
                        VideoListDownloadWrapper.MsgResultInfo resultInfo = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        if (resultInfo.data == null) {
                            if (resultInfo.refresh)
                                Toast.makeText(act, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                            loading = false;
                            refreshLayout.setRefreshing(false);
                        }
                        if (resultInfo.resultCode == 1) {
                            // applyResult returns false when the fragment is detached, and then
                            // the footer is set to failure state 2 just as for an error code.
                            if (!applyResult(resultInfo)) {
                                adapter.lastCardFlag = 2;
                                adapter.notifyDataSetChanged();
                                if (resultInfo.refresh && getActivity() != null) {
                                    Toast.makeText(act, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                            loading = false;
                            refreshLayout.setRefreshing(false);
                        } else {
                            adapter.lastCardFlag = 2;
                            adapter.notifyDataSetChanged();
                            if (resultInfo.refresh) {
                                Toast.makeText(act, R.string.tips_network_error, Toast.LENGTH_SHORT).show();
                            }
                            loading = false;
                            refreshLayout.setRefreshing(false);
                        }

                        // The empty-result text shows only when the adapter holds no items after
                        // this result, for example after a first refresh that failed.
                        if (adapter.getItemCount() == 0) {
                            noResultView.setVisibility(View.VISIBLE);
                        } else {
                            noResultView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    public static GameVideoFra newInstance(int type) {
        GameVideoFra fra = new GameVideoFra();
        Bundle args = new Bundle();
        args.putInt("gtype", type);
        fra.setArguments(args);
        return fra;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires arguments set the way newInstance sets them, and a missing "gtype" key gives 0.
        gameType = getArguments().getInt("gtype", 0);
        // Until this is set, setUserVisibleHint ignores its calls.
        created = true;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is built once and kept in rootView, so when the pager recreates this fragment's
        // view, the same list, adapter and listeners are returned instead of being set up again.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fra_video_game, container, false);
            refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    requestData(1);
                }
            });
            recyclerView = (RecyclerView) rootView.findViewById(R.id.video_list_recycler);
            adapter = new GameVideoAdapter(act, gameType);
            adapter.listener = itemListener;
            // The adapter is registered under key "18", the key removed in onDestroy and the
            // number passed to the player on click.
            downloadWrapper.addDataChangedListener("18", adapter);
            layoutManager = new LinearLayoutManager(act);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(null);
            recyclerView.setAdapter(adapter);
            // Runs on a later pass of the main loop, after this method returns. If the
            // requestData(0) below is still loading by then, this requestData(1) returns early
            // because loading is set, and only the spinner is turned on.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                    requestData(1);
                }
            });
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                        int last = lm.findLastVisibleItemPosition();
                        int count = recyclerView.getLayoutManager().getItemCount();

                        // Loads more only when the list has come to rest with its final row
                        // visible: with 10 rows, last is 9 == count - 1. Footer state 0 shows
                        // while the next request, with isRefresh false and page size 4, is made
                        // for the page index HomePageDataMgr holds for this game type.
                        if (last == count - 1 && !noMoreData) {
                            adapter.lastCardFlag = 0;
                            adapter.notifyDataSetChanged();
                            int curPageIndex = HomePageDataMgr.getInstance().getPageIndex(GameType.getVideoTag(gameType));
                            requestList(false, curPageIndex, 4);
                        }
                    }
                }
            });
            noResultView = (TextView) rootView.findViewById(R.id.video_game_no_result);

        }
        // Runs on every view creation, including reuse of rootView, and restarts from page 1
        // unless a request is already loading.
        requestData(0);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (null != adapter) {
            // Clears the cards stored under this adapter's tagKey in the shared data manager, then
            // stops the download wrapper from notifying this adapter.
            adapter.dataMgr.clearDisplayCards("" + adapter.tagKey);
            adapter.notifyDataSetChanged();
            adapter.notifyDataSetChanged();
        }
        if (downloadWrapper != null) {
            downloadWrapper.removeDataChangedListener("18", adapter);
        }
    }

    /**
     * numToLoad is passed through as the page size. The early return comes before noMoreData and
     * the page index are reset, so a request in progress never has its page changed. Storing page
     * 1 first makes every refresh start from the first page.
     */
    final void requestData(int numToLoad) {
        if (loading) {
            return;
        }
        noMoreData = false;
        HomePageDataMgr.getInstance().setPageIndex(GameType.getVideoTag(gameType), 1);
        requestList(true, HomePageDataMgr.getInstance().getPageIndex(GameType.getVideoTag(gameType)), numToLoad);
    }

    public final void requestList(boolean isRefresh, int pageIndex, int pageSize) {
        if (loading)
            return;
        // Set before the query so that a second call made before the result arrives is dropped.
        // Only messageHandler clears it again.
        loading = true;
        downloadWrapper.queryGameVideos(messageHandler, isRefresh, pageIndex, pageSize, gameType);
    }

    private boolean applyResult(VideoListDownloadWrapper.MsgResultInfo info) {
        try {
            if (getActivity() != null) {
                // hasMore false sets noMoreData, which stops scroll paging, and footer state 1
                // marks a successful load.
                noMoreData = !info.hasMore;
                adapter.lastCardFlag = 1;
                adapter.notifyDataSetChanged();
                return true;
            } else {
                return false;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Starts true, so the first click on network type 0 asks for confirmation. Once the user
     * confirms, it stays false for this fragment and later clicks open the player directly.
     */
    private boolean mobileDataAlert = true;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hints arriving before onCreate are dropped, so visibleToUser only follows changes made
        // after creation.
        if (!created)
            return;
        if (visibleToUser != isVisibleToUser) {
            visibleToUser = isVisibleToUser;
        }
    }

    AbsRecyclerViewAdapter.VideoAdapterListener itemListener = new AbsRecyclerViewAdapter.VideoAdapterListener() {

        @Override
        public void onVideoClick(final VideoDataInfo info, final Bitmap bitmap, int position) {
            if (mobileDataAlert && NetworkUtil.getNetworkType(getActivity()) == 0) {
                final WatchAlertDialog dialog = new WatchAlertDialog(getActivity());
                dialog.clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cancel button only dismisses the dialog. Any other click
                        // dismisses it, clears the alert flag and launches playback.
                        if (v.getId() == R.id.txt_cancel) {
                            dialog.dismiss();
                            return;
                        }
                        dialog.dismiss();
                        mobileDataAlert = false;
                        // Playback starts only when the video has a non-empty source. Otherwise
                        // confirming just closes the dialog.
                        if (!TextUtils.isEmpty(info.videosrc)) {
                            CMVideoPlayerFragment.launchWithKeyword(act, info, downloadWrapper, bitmap, 18, GameType.getVideoTag(gameType));
                        }
                    }
                };
                dialog.show();
            } else {
                if (!TextUtils.isEmpty(info.videosrc)) {
                    CMVideoPlayerFragment.launchWithKeyword(act, info, downloadWrapper, bitmap, 18, GameType.getVideoTag(gameType));
                }
            }
        }
    };

}
