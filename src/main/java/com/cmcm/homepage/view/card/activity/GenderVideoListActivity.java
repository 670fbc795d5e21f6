/*
 * Shows a two-column grid of videos for one gender list, chosen by the "gender" extra. Pages are
 * fetched through a VideoListDownloadWrapper and shown by a TalentVideoAdapter, which is
 * registered on the wrapper under the gender number as a string. The first load, pull-to-refresh
 * and scroll-to-bottom all go through loadVideos, which posts its result to messageHandler. The
 * page, loading and hasMore fields are shared between these paths and the handler. The collapsing
 * app bar reports its offset to offsetListener, which gates pull-to-refresh, and a FlingBehavior
 * touch callback snaps the bar open or closed when a drag ends.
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

public class GenderVideoListActivity extends BaseActivity {

    private RecyclerView recyclerView;

    private ImageView backButton;

    private TalentVideoAdapter adapter;
    /**
     * One-based page of the latest request; raised before a load-more query and lowered again by
     * the handler if that query fails, never below 1.
     */
    int page = 1;

    /**
     * Changed only by a successful result; while false, reaching the bottom starts no further
     * query.
     */
    boolean hasMore = true;
    /**
     * Read from the launch extras; it selects the title, the query method, and the key used for
     * the data listener and the page index.
     */
    int gender = 1;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set in loadVideos and cleared only in messageHandler, so loadVideos never starts a second
     * query while one is pending.
     */
    boolean loading = false;

    VideoListDownloadWrapper downloadWrapper;
    CoordinatorLayout coordinatorLayout;
    AppBarLayout appBarLayout;

    FlingBehavior flingBehavior;
    private TextView titleView;

    private TextView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gender_videolist);
        downloadWrapper = new VideoListDownloadWrapper();
        Bundle bundle = getIntent().getExtras();
        // Reads the extra that start() puts into the intent.
        gender = bundle.getInt("gender");

        titleView = (TextView) findViewById(R.id.gender_title);
        // 25 is the male list, anything else the female one
        titleView.setText(getString(gender == 25 ? R.string.male_gender_title : R.string.female_gender_title));

        recyclerView = (RecyclerView) findViewById(R.id.gender_video_recylerview);
        backButton = (ImageView) findViewById(R.id.gender_video_back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        adapter = new TalentVideoAdapter(this, gender);

        adapter.listener = new TalentVideoAdapter.OnVideoCardListener() {
            @Override
            public void onCardClick(VideoDataInfo dataInfo, Bitmap cahce) {
                // The player gets the same wrapper and gender as this screen, plus the tapped
                // card's cached bitmap.
                CMVideoPlayerFragment.launchDefault(GenderVideoListActivity.this, dataInfo, downloadWrapper, cahce, gender);
            }
        };

        // Keyed by the gender as a string; onDestroy removes the adapter with the same key, so
        // both keys must be built the same way.
        downloadWrapper.addDataChangedListener(gender + "", adapter);

        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.gender_video_refresh);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts at the first page.
                page = 1;
                loadVideos(true);
            }
        });

        // Posted to the view's message queue, so the spinner and the first load start after
        // onCreate has returned.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                loadVideos(true);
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
                        // Bottom means the last visible position equals the last index: with 20
                        // items, seeing item 19 raises page from 1 to 2 and loads more. The
                        // loading and hasMore checks keep repeated idle events from stacking
                        // requests or asking past the end.
                        if (!loading && hasMore) {
                            page++;
                            loadVideos(false);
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
                        // Snap threshold is half of 48dp in pixels. If that is 144 px, a drag
                        // leaving the bar at -80 (72 or more) animates it to -144, fully
                        // collapsed. One at -30 animates back to 0.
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
    /**
     * verticalOffset is 0 when the app bar is fully expanded and negative as it collapses. Refresh
     * is enabled only at 0, so a pull-down first expands the bar rather than starting a refresh.
     */
    AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
        @Override
        public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
            scrollOffset = verticalOffset;
            if (refreshLayout != null) {
                refreshLayout.setEnabled(verticalOffset == 0);
            }
        }
    };

    /**
     * @param isRefresh true:刷新或第一次进入,false:加载更多
     */
    final void loadVideos(boolean isRefresh) {

        // A call made while a query is pending is dropped; nothing is queued.
        if (loading) {
            return;
        }
        loading = true;

        // Records the page under the same gender key that the adapter listener uses, before the
        // query starts.
        HomePageDataMgr.getInstance().setPageIndex(gender + "",
                page);

        // Gender 25 queries the boy list and any other value the girl list, matching the title
        // chosen in onCreate.
        if (gender == 25) {
            downloadWrapper.queryBoyVideos(messageHandler, isRefresh, page);
        } else {
            downloadWrapper.queryGirlVideos(messageHandler, isRefresh, page);
        }
    }

    /**
     * Built without a looper argument on the thread that creates the activity, so results are
     * handled on the main thread, where views may be touched.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // query result
                case 101: {
                    // Every result, success or failure, stops the spinner and clears loading,
                    // which lets refresh and load-more run again.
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
                        // Undoes the load-more increment so the next attempt retries the same
                        // page; page 1 stays at 1.
                        if (page > 1) {
                            page--;
                        }
                        adapter.loadState = 2;
                        adapter.notifyDataSetChanged();
                    }
                    // Checked after both outcomes, so a failed first load with no items also shows
                    // the empty view.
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
        // Empties the adapter, then unregisters it with the same gender string used in onCreate.
        if (adapter != null) {
            adapter.clearData();
            adapter.notifyDataSetChanged();
        }
        if (downloadWrapper != null) {
            downloadWrapper.removeDataChangedListener(gender + "", adapter);
        }
    }

    /**
     * Launches the screen with gender as its only extra, which onCreate reads back with getInt.
     */
    public static void start(Context context, int gender) {
        Intent intent = new Intent();

        intent.setClass(context, GenderVideoListActivity.class);
        intent.putExtra("gender", gender);
        context.startActivity(intent);
    }
}
