/*
 * Shows a two-column grid of the list numbered 27, fetched page by page through a
 * VideoListDownloadWrapper and shown by a TalentVideoAdapter registered on the wrapper under the
 * key "27". The first load, pull-to-refresh and scroll-to-bottom each set the page, set loading
 * and call queryTalentVideos directly. messageHandler receives each result, clears loading and
 * updates page, hasMore and the empty view. The collapsing app bar allows pull-to-refresh only
 * when fully expanded, and a FlingBehavior callback snaps the bar open or closed when a drag ends.
 */
package com.cmcm.homepage.view.card.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.CMVideoPlayerFragment;
import com.cmcm.cmlive.activity.VideoDataInfo;
import com.cmcm.homepage.adapter.TalentVideoAdapter;
import com.cmcm.homepage.presenter.HomePageDataMgr;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.behavior.FlingBehavior;

public class TalentVideoListActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private ImageView backButton;

    private TalentVideoAdapter adapter;
    /**
     * One-based page of the latest request; incremented before load-more and decremented after a
     * failed result, never below 1.
     */
    int page = 1;

    /**
     * Changed only by a successful result; while false, scrolling to the bottom starts no query.
     */
    boolean hasMore = true;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set just before each queryTalentVideos call and cleared in messageHandler; each trigger
     * checks it first, so only one query runs at a time.
     */
    boolean loading = false;

    VideoListDownloadWrapper downloadWrapper;
    CoordinatorLayout coordinatorLayout;
    AppBarLayout appBarLayout;

    FlingBehavior flingBehavior;

    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talent_video);
        downloadWrapper = new VideoListDownloadWrapper();
        recyclerView = (RecyclerView) findViewById(R.id.talent_video_recylerview);
        backButton = (ImageView) findViewById(R.id.talent_video_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 27 is the talent list
        adapter = new TalentVideoAdapter(this, 27);

        adapter.listener = new TalentVideoAdapter.OnVideoCardListener() {
            @Override
            public void onCardClick(VideoDataInfo dataInfo, Bitmap cahce) {
                // A card tap opens the player with this screen's wrapper, the card's cached bitmap
                // and the fixed list number 27.
                CMVideoPlayerFragment.launchDefault(TalentVideoListActivity.this, dataInfo, downloadWrapper, cahce, 27);
            }
        };

        // The key "27" must match the key onDestroy uses to remove this adapter.
        downloadWrapper.addDataChangedListener("27", adapter);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.talent_video_refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh restarts at page 1 and passes true, so the query is a refresh.
                page = 1;

                if (!loading) {
                    // Records the page under the key "27" ahead of the refresh query.
                    HomePageDataMgr.getInstance().setPageIndex("27",
                            page);
                    loading = true;
                    downloadWrapper.queryTalentVideos(messageHandler, true, page);
                }
            }
        });

        // Posted so the spinner and the first query start after onCreate returns; page is still 1
        // here.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                if (!loading) {
                    HomePageDataMgr.getInstance().setPageIndex(
                            "27", page);
                    loading = true;
                    downloadWrapper.queryTalentVideos(messageHandler, true, page);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 滚动到底部,刷新
                    if (((GridLayoutManager) recyclerView.getLayoutManager())
                            .findLastVisibleItemPosition() == recyclerView.getLayoutManager()
                            .getItemCount() - 1) {
                        // Fires at idle when the last item is visible: with 30 items, seeing index
                        // 29 moves page from 1 to 2 and queries with false, meaning load more.
                        // This path records no page index.
                        if (!loading && hasMore) {
                            ++page;
                            loading = true;
                            downloadWrapper.queryTalentVideos(messageHandler, false, page);
                        }
                    }
                }
            }
        });

        coordinatorLayout = (CoordinatorLayout) this.findViewById(R.id.coordinator_layout);
        appBarLayout = (AppBarLayout) this.findViewById(R.id.app_bar_layout);
        appBarLayout.addOnOffsetChangedListener(offsetListener);
        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        flingBehavior = (FlingBehavior) layoutParams.getBehavior();
        flingBehavior.setOnMotionEventListener(new FlingBehavior.OnMotionEventListener() {
            @Override
            public void onMotionEvent(MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Half of 48dp in pixels is the snap threshold. If that is 144 px, a
                        // release at -100 animates to -144 (collapsed), and one at -40 animates to
                        // 0 (expanded).
                        final int offset = DimenUtils.dpToPx(48.0F);
                        if (scrollOffset != 0
                                && Math.abs(scrollOffset) >= offset / 2) {
                            flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout,
                                    -offset);
                        } else if (Math.abs(scrollOffset) != offset
                                && Math.abs(scrollOffset) < offset / 2) {
                            flingBehavior.animateOffsetTo(coordinatorLayout, appBarLayout, 0);
                        }
                        break;
                }
            }
        });

        emptyView = (TextView) findViewById(R.id.video_empty);
    }

    int scrollOffset;
    AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            // Saved for the snap logic; verticalOffset 0 means fully expanded, and only then is
            // pull-to-refresh enabled.
            scrollOffset = verticalOffset;
            if (refreshLayout != null) {
                refreshLayout.setEnabled(verticalOffset == 0);
            }
        }
    };

    /**
     * Created on the thread that builds the activity, so results run on the main thread, where
     * views may be touched.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // query result
                case 101: {
                    // Both outcomes stop the spinner and clear loading, so refresh and load-more
                    // can start again.
                    refreshLayout.setRefreshing(false);
                    loading = false;
                    VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                    // adapter status 1: loaded, 2: load failed
                    if (info.resultCode == 1) {
                        adapter.loadState = 1;
                        hasMore = info.hasMore;
                        adapter.notifyDataSetChanged();
                    } else {
                        showToast(R.string.network_unstable);
                        // Rolls back the load-more increment so the next bottom scroll retries
                        // that page.
                        if (page > 1) {
                            page--;
                        }
                        adapter.loadState = 2;
                        adapter.notifyDataSetChanged();
                    }
                    // Runs after success and failure alike, so an empty list after a failed first
                    // load still shows the empty view.
                    if (adapter.getItemCount() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the adapter, then unregisters it under the same "27" key used in onCreate.
        if (adapter != null) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
        }
        if (downloadWrapper != null) {
            downloadWrapper.removeDataChangedListener("27", adapter);
        }
    }

    /**
     * Needs no extras, since the list number is fixed at 27.
     */
    public static void start(Context context) {
        Intent intent = new Intent();

        intent.setClass(context, TalentVideoListActivity.class);
        context.startActivity(intent);
    }
}
