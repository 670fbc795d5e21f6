/*
 * Shows a three-column grid of feed cards for one type passed in the intent, fetched page by page
 * through a VideoListDownloadWrapper. refresh resets the cursor to "0" and marks a refresh, and
 * loadData asks the wrapper to fetch pageSize items after the current cursor. The handler passed
 * to that fetch processes message 352: it stores the next cursor and hasMore, switches between the
 * list and the empty state, and clears the refreshing and loadingMore flags. The adapter is
 * registered with the wrapper under the type key so that data changes repaint the list. Type 49
 * turns off pull-down refresh.
 */
package com.cmcm.user.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.cmlive.activity.dialog.LiveChoiceDialog;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnPullDownListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.shorts.R;
import com.cmcm.user.VideoListDownloadWrapper;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.view.presenter.NoNetViewPresenter;

import java.lang.ref.WeakReference;

/**
 * 首页某一模块发现详情页
 */
public class DiscoveryDetailsActivity extends BaseActivity implements View.OnClickListener,
        OnPullDownListener{

    private NoNetViewPresenter noNetPresenter;

    private ImageView backButton;
    private TextView titleView;
    RecyclerView recyclerView;
    private RefreshRecyclerView refreshView;

    private WrapGridLayoutManager layoutManager;
    private DiscoveryDetailsAdapter adapter;

    private int type;
    private String typeKey;

    private long startTime;

    /**
     * Set by the scroll listener before a next-page load and cleared when any 352 result arrives,
     * so only one scroll-triggered load runs at a time.
     */
    boolean loadingMore;
    /**
     * Set by refresh so the handler knows to stop the pull-down indicator; a load-more result
     * leaves the indicator alone.
     */
    boolean refreshing;

    private VideoListDownloadWrapper downloadWrapper = new VideoListDownloadWrapper();
    /**
     * Cursor sent with each fetch; refresh resets it to "0", and each successful result replaces
     * it with its label.
     */
    private String pageCursor = "0";
    private int pageSize = 18;
    /**
     * Holds the activity only weakly, so a result arriving after the activity is gone is dropped.
     */
    public ActivityHandler handler = new ActivityHandler(this);
    boolean hasMore = false;

    ImageView recordButton;
    /**
     * Time of the last no-more-data toast, used to show that toast at most once per 1500 ms.
     */
    long lastToastTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();

        setContentView(R.layout.activity_details_list);

        backButton = (ImageView) findViewById(2131298342);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);

        refreshView = (RefreshRecyclerView) findViewById(R.id.details_list_refreshRecyclerView);
        refreshView.setNestedScrollingEnabled(true);
        refreshView.setNestedScroll(true);

        recyclerView = refreshView.recyclerView;

        noNetPresenter = new NoNetViewPresenter(findViewById(R.id.no_net_layout));
        noNetPresenter.init();
        noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });

        recordButton = (ImageView) findViewById(R.id.video_tag_record);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logged-out users are sent to login and no record dialog opens.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(DiscoveryDetailsActivity.this, 0,  1);
                    return;
                }
                LiveChoiceDialog.create(DiscoveryDetailsActivity.this).updateLayoutForType(3);
            }
        });

        // The adapter, listeners and first load are set up only inside this branch; without an
        // intent nothing loads.
        if (null != getIntent()) {
            Intent i = getIntent();
            type = i.getIntExtra("type", 0);
            String title = i.getStringExtra("title");
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }

            // The numeric type doubles as the string key for the adapter's data and the wrapper's
            // listener, e.g. type 49 gives "49", which the adapter treats as the ranking tag.
            typeKey = String.valueOf(type);
            adapter = new DiscoveryDetailsAdapter(this, downloadWrapper, typeKey);
            downloadWrapper.addDataChangedListener(typeKey, adapter);
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int slideX, int slideY) {
                    super.onScrolled(recyclerView, slideX, slideY);
                    recordButton.setVisibility(slideY <= 0 ? View.VISIBLE : View.GONE);
                    // Only downward scrolls that reach the bottom act. With more pages one load
                    // starts unless one is running; otherwise a toast shows, e.g. bottom hits at 0
                    // s, 1 s and 2 s toast at 0 s and 2 s only.
                    if (slideY > 0 && isScrolledToBottom(recyclerView)) {
                        if (hasMore) {
                            if (!loadingMore ) {
                                loadingMore = true;
                                loadData();
                            }
                        } else {
                            if (System.currentTimeMillis() - lastToastTime > 1500) {
                                lastToastTime = System.currentTimeMillis();
                                Toast.makeText(DiscoveryDetailsActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            });


            layoutManager = new WrapGridLayoutManager(this, 3);
            RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, layoutManager);
            // Type 49 gets no pull-down; every other type refreshes through onPullDown.
            if (type == 49) {
                manager.mode = RecyclerMode.NONE;
            } else {
                manager.mode = RecyclerMode.TOP;
                manager.pullDownListener = this;
            }
            manager.attachTo(refreshView);

            // The list stays hidden until a result arrives; the handler shows it on success.
            recyclerView.setVisibility(View.INVISIBLE);
            refresh();
        }
    }

    final void refresh() {
        // Resetting the cursor to "0" fetches the first page, and refreshing tells the handler to
        // stop the pull-down indicator afterwards.
        pageCursor = "0";
        refreshing = true;
        loadData();
    }

    final void loadData() {
        showLoading();
        // The cursor advances only in the handler, so calling this again before a result arrives
        // asks for the same page.
        downloadWrapper.fetchFeedList(handler, type, pageCursor, pageSize);
    }

    public static void start(Context context, String title, int type) {
        Intent intent = new Intent();
        intent.setClass(context, DiscoveryDetailsActivity.class);
        intent.putExtra("extra_override_pending_transition_oncreate", true);
        intent.putExtra("title", title);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        RecyclerViewManager.release();

        // Reported in whole seconds by integer division, e.g. 2500 ms reports 2.
        long staytime = System.currentTimeMillis() - startTime;
        new BaseTracerImpl("shorts_discover_staytime")
                .setLong("staytime", staytime / 1000).report();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 2131298342:
                finishActWithAnim();
                break;
            // Both back ids close the activity; only search_back also reports action 3.
            case R.id.search_back:
                finishActWithAnim();
                new BaseTracerImpl("shorts_discover_action")
                        .setInt("action", 3).report();
                break;
        }
    }

    /**
     * Used for every failed result: the no-network view replaces the list and the record button is
     * hidden.
     */
    private void showEmptyState() {
        noNetPresenter.showNoNet();
        recyclerView.setVisibility(View.GONE);
        recordButton.setVisibility(View.GONE);
    }

    // 列表已滚动到底部
    static boolean isScrolledToBottom(RecyclerView view) {
        // True when the unscrolled remainder fits in the viewport, e.g. range 2000, offset 1200
        // and extent 800 give 800 <= 800. A null view counts as not at the bottom.
        return view != null && view.computeVerticalScrollRange() - view.computeVerticalScrollOffset()
                <= view.computeVerticalScrollExtent();
    }

    @Override
    public final void onPullDown() {
        refresh();
    }

    @Override
    public boolean showLoading() {
        // Every loadData call shows this loading text.
        return showLoading(R.string.photostrim_tag_str_loading);
    }

    /**
     * Static and holding a weak reference, so queued messages do not keep the activity alive.
     */
    final static class ActivityHandler extends Handler {
        private WeakReference<DiscoveryDetailsActivity> activityRef;

        public ActivityHandler(DiscoveryDetailsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DiscoveryDetailsActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                // 352 is the only message handled; any other is ignored.
                case 352:
                    Object obj = msg.obj;
                    if (null != msg.obj && obj instanceof VideoListDownloadWrapper.MsgResultInfo) {
                        VideoListDownloadWrapper.MsgResultInfo info = (VideoListDownloadWrapper.MsgResultInfo) msg.obj;
                        // A non-null data counts as success even when it is empty. A null list
                        // or any other object shows the empty state.
                        if (null != info.data) {
                            activity.hasMore = info.hasMore;
                            activity.pageCursor = info.label;
                            activity.recyclerView.setVisibility(View.VISIBLE);
                            activity.recordButton.setVisibility(View.VISIBLE);
                            activity.noNetPresenter.hideNoNet();
                        } else {
                            activity.showEmptyState();
                        }
                    }
                    else {
                        activity.showEmptyState();
                    }
                    // Runs after success and failure alike, so the loading view, refresh indicator
                    // and loadingMore flag never stay set once a result is in.
                    activity.hideLoading();
                    if (activity.refreshing) {
                        activity.refreshing = false;
                        activity.refreshView.stopRefresh();
                    }
                    activity.loadingMore = false;
                break;
            }
        }
    }


}
