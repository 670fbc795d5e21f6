/*
 * Shows the user's paged win list with a gold total, loading one page at a time over HTTP.
 * onCreate wires the views, adds a load-more listener and requests page 1. loadWinList queues a
 * request for the current page, and its callback runs on the main thread. On success it appends
 * items and updates hasNext and the gold text; on failure it rolls the page number back or shows
 * the no-network view. The load-more listener and that callback share page, hasNext and
 * loadingMore, and an EventBus subscription updates a row's relation status when a favor event
 * arrives.
 */
package com.cmcm.milliondance.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cm.common.util.StringUtil;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.milliondance.adapter.MillionDanceWinListAdapter;
import com.cmcm.milliondance.bean.WinListBean;
import com.cmcm.milliondance.msg.MillionDanceMsg;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.util.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * 奖励列表界面
 */
public class MillionDanceWinListActivity extends BaseActivity {

    private RefreshRecyclerView recyclerView;
    private ImageView closeIcon;
    private RelativeLayout bottomLayout;
    private TextView retryView;
    LinearLayout noWinLayout;
    LinearLayout noNetworkLayout;
    TextView goldText;
    MillionDanceWinListAdapter adapter;
    WinListBean winListBean;
    /**
     * Page to request next; starts at 1, is raised before a load-more request and lowered again
     * when that request fails, so after a failure it points back at the last page loaded.
     */
    int page = 1;
    /**
     * Has-next flag from the latest successful response; any non-zero value lets load-more fetch
     * another page and 0 stops it, and starting at 1 allows the first load-more.
     */
    int hasNext = 1;
    /**
     * True while a load-more request is in flight; reported to the list through isLoadingMore and
     * cleared in the request callback.
     */
    boolean loadingMore;
    /**
     * Read from the RANK_TYPE extra; 0 shows the bottom button, any other value hides it.
     */
    public int listType = 0;

    public static void launch(Context context, int type) {
        Intent intent = new Intent(context, MillionDanceWinListActivity.class);
        intent.putExtra(RANK_TYPE, type);
        context.startActivity(intent);
    }

    public static final String RANK_TYPE = "list_type";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_million_dance_win_list);
        // Registered here and unregistered in onDestroy so favor events reach onEventMainThread
        // only while the screen exists.
        EventBus.getDefault().register(this);
        listType = getIntent().getIntExtra(RANK_TYPE, 0);
        recyclerView = (RefreshRecyclerView) findViewById(R.id.refresh_recycler);
        closeIcon = (ImageView) findViewById(R.id.close_icon);
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_btn);
        noWinLayout = (LinearLayout) findViewById(R.id.no_win);
        noNetworkLayout = (LinearLayout) findViewById(R.id.no_network);
        retryView = (TextView) findViewById(R.id.retry_view);
        goldText = (TextView) findViewById(R.id.cheez_glod);
        // Both empty-state views start hidden; the load callback shows one of them when needed.
        hideEmptyState();
        adapter = new MillionDanceWinListAdapter(this);
        RefreshRecyclerAdapterManager recyclerAdapterManager = RecyclerViewManager.create(adapter, new LinearLayoutManager(this));
        recyclerAdapterManager.mode = RecyclerMode.BOTTOM;
        recyclerAdapterManager = recyclerAdapterManager.setLoadingLayout(new RotateLoadingLayout(this, RecyclerMode.BOTTOM));
        recyclerAdapterManager.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // With no network the indicator is stopped at once and page is left unchanged.
                if (!NetworkUtil.isNetworkAvailable(MillionDanceWinListActivity.this)) {
                    stopLoadMore();
                    return;
                }
                // Three cases: idle with more pages raises page and loads; already loading with
                // more pages returns and leaves the running request to stop the indicator; hasNext
                // 0 just stops it. E.g. on page 2, idle with hasNext 1, page becomes 3 and "3" is
                // requested.
                if (!loadingMore && hasNext != 0) {
                    setLoadingMore(true);
                    page = page + 1;
                    loadWinList();
                } else if (hasNext != 0) {
                    return;
                } else {
                    stopLoadMore();
                }
            }

            @Override
            public boolean isLoadingMore() {
                return loadingMore;
            }
        };
        recyclerAdapterManager.attachTo(recyclerView);

        // These params are edited in place below so the list and the empty view sit above the
        // bottom area.
        RelativeLayout.LayoutParams recyclerParams = (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        RelativeLayout.LayoutParams emptyParams = (RelativeLayout.LayoutParams) noWinLayout.getLayoutParams();

        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MillionDanceHallActivity.start(MillionDanceWinListActivity.this, 3);
            }
        });
        // Type 0 reserves 86dp for the bottom button; other types hide it and keep a 49.33dp
        // margin.
        if (listType == 0) {
            // 列表类型为0时显示底部按钮
            bottomLayout.setVisibility(View.VISIBLE);
            recyclerParams.bottomMargin = DimenUtils.dpToPx(86);
            emptyParams.bottomMargin = DimenUtils.dpToPx(86);
        } else {
            bottomLayout.setVisibility(View.GONE);
            recyclerParams.bottomMargin = DimenUtils.dpToPx(49.33f);
            emptyParams.bottomMargin = DimenUtils.dpToPx(49.33f);
        }
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        retryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry restarts at page 1, so a new failure shows the no-network view again
                // instead of rolling the page back.
                page = 1;
                loadWinList();
            }
        });
        loadWinList();
    }

    /**
     * A result code of 1 with a bean whose status is 200 counts as success. Anything else shows
     * the no-network view on page 1, and on a later page undoes the load-more increment so the
     * same page is asked for next time.
     */
    public void loadWinList() {
        // Captured now so the request carries the page number current at call time.
        int pos = page;
        AsyncActionCallback callBack = new AsyncActionCallback() {

            @Override
            public void onResult(int resultCode, Object data) {
                int code = resultCode;
                final Object result = data;
                // All view and field updates are posted to the main thread through
                // MainThreadHandler.
                MainThreadHandler.post(new Runnable() {
                    public void run() {
                        // Loading UI is cleared first on every outcome, failures included.
                        hideLoading();
                        stopLoadMore();
                        setLoadingMore(false);
                        if(code != 1){
                            if (page != 1) {
                                page = page - 1;
                                return;
                            }
                            showNoNetwork();
                            return;
                        }
                        // Each response replaces winListBean, so onEventMainThread searches the
                        // list from the latest response.
                        winListBean = (WinListBean) result;
                        if (winListBean != null && winListBean.getStatus() == 200) {
                            hasNext = winListBean.getData().getHasnext();
                            goldText.setText(StringUtil.formatGroupedDecimal(String.valueOf(winListBean.getData().getGold())));
                            // Waits for the next layout pass to learn the line count; the listener
                            // removes itself so it runs once, and if the amount wraps, the text
                            // shrinks to 16dp converted to px.
                            goldText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    goldText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                    if (goldText.getLineCount() > 1) {
                                        goldText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimenUtils.dpToPx(16));
                                    }
                                }
                            });
                            // An empty page 1 shows the no-win view; an empty later page changes
                            // nothing on screen, while hasNext from this response still decides
                            // whether load-more goes on.
                            if (winListBean.getData().getList().size() == 0) {
                                if (page == 1) {
                                    noWinLayout.setVisibility(View.VISIBLE);
                                    noNetworkLayout.setVisibility(View.GONE);
                                    return;
                                }
                                return;
                            }
                            hideEmptyState();
                            // Items are appended rather than replaced, so pages build up in the
                            // adapter in load order.
                            adapter.items.addAll(winListBean.getData().getList());
                            adapter.notifyDataSetChanged();
                            return;
                        }else if (page != 1) {
                            page = page - 1;
                            return;
                        } else {
                            showNoNetwork();
                        }
                    }
                });
            }
        };
        MillionDanceMsg msg = new MillionDanceMsg(pos + "", callBack);
        showLoading();
        // The loading indicator is shown before the request is queued and hidden in the callback.
        HttpManager.getInstance().add(msg);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Clearing the flag also stops the refresh indicator.
     */
    public void setLoadingMore(boolean loading) {
        this.loadingMore = loading;
        if (!loading) {
            stopLoadMore();
        }
    }

    void stopLoadMore() {
        // The null check covers calls made before onCreate has found the view.
        if (recyclerView != null) {
            recyclerView.onRefreshComplete();
        }
    }

    public void showNoNetwork() {
        noWinLayout.setVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.VISIBLE);
    }

    public void hideEmptyState() {
        noWinLayout.setVisibility(View.GONE);
        noNetworkLayout.setVisibility(View.GONE);
    }

    /**
     * Finds the first entry whose uid equals the event's, sets its relation code from the favored
     * flag and redraws the list; if no uid matches, nothing changes.
     */
    public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent event) {
        if (event != null && winListBean != null) {
           List<WinListBean.DataBean.ListBean> liveList = winListBean.getData().getList();
            if (liveList == null || liveList.size() == 0) {
                return;
            }
            for (int i = 0; i < liveList.size(); i++) {
                WinListBean.DataBean.ListBean liveBean = liveList.get(i);
                if (liveBean.getUid().equals(event.getUid())) {
                    liveBean.setIs_relation(event.getFavored() ? "50001" : "50009");
                    adapter.notifyDataSetChanged();
                    break;
                }
            }
        }
    }
}
