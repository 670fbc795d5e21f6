/*
 * Shows a paged two-column grid of battle entries with pull-to-refresh, and loads further pages as
 * the user nears the bottom. Every load goes through loadBattleList, which sets the loading flag
 * and queues a request whose callback posts the result to the handler. The handler clears the
 * flag, replaces the list on page 1 or appends on later pages, and shows the no-network view on
 * failure. The scroll listener, pull-down listener, retry button and handler all share the page
 * counter, hasMore and loading. The start container opens the login screen or the battle launch
 * screen, depending on login state.
 */
package com.cmcm.user.discovery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.battle.LaunchBattleAct;
import com.cmcm.battle.message.BattleListMessage;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.listener.OnPullDownListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.SearchBattleListAdapter;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.view.presenter.NoNetViewPresenter;

import java.util.List;

/**
 * PK列表页
 */
public class BattleActivity extends BaseActivity implements View.OnClickListener{

    private NoNetViewPresenter noNetPresenter;
    private FrameLayout contentLayout;

    private ImageView backButton;
    private TextView titleView;
    RecyclerView recyclerView;
    private RefreshRecyclerView refreshView;
    View startContainer;

    private SearchBattleListAdapter adapter;
    /**
     * Taken from each successful result's hasNext; while it is false, scrolling never requests
     * another page.
     */
    boolean hasMore = false;
    /**
     * True from the moment a request is queued until the handler receives its result; scroll and
     * pull-down loads are skipped in between.
     */
    boolean loading = false;
    /**
     * One-based page number sent with each request; page 1 makes the handler replace the list
     * rather than append to it.
     */
    int page = 1;

    private long startTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battle);

        // Recorded here so onDestroy can report how long the screen stayed open.
        startTime = System.currentTimeMillis();

        refreshView = (RefreshRecyclerView) findViewById(R.id.search_battle_recyclerView);
        contentLayout = (FrameLayout) findViewById(R.id.content);

        backButton = (ImageView) findViewById(2131298342);
        backButton.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);

        startContainer = findViewById(R.id.start_battle_container);
        startContainer.setOnClickListener(this);

        String title = getIntent().getStringExtra("key_title");
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        adapter = new SearchBattleListAdapter(this, "40");

        recyclerView = refreshView.recyclerView;
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int slideX, int slideY) {
                super.onScrolled(recyclerView, slideX, slideY);
                // The start container shows while scrolling up or with no vertical movement
                // (slideY <= 0) and hides while scrolling down.
                startContainer.setVisibility(slideY <= 0 ? View.VISIBLE : View.GONE);

                if (loading) {
                    return;
                }

                // page is advanced before the request goes out, so the handler's failure branch
                // has to undo it.
                if (hasMore && LoaderMoreHelper.isNearBottom(recyclerView)) {
                    page++;
                    loadBattleList();
                }
            }
        });

        // TOP mode with a rotating loading layout gives pull-down refresh only; bottom paging
        // comes from the scroll listener above.
        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, new GridLayoutManager(this, 2));
        manager.mode = RecyclerMode.TOP;
        manager = manager.setLoadingLayout(new RotateLoadingLayout(this, RecyclerMode.TOP));
        manager.pullDownListener = new OnPullDownListener() {
            @Override
            public void onPullDown() {
                // Ignored while a request is in flight, so page is not reset under a pending load.
                if (!loading) {
                    page = 1;
                    loadBattleList();
                }
            }
        };
        manager.attachTo(refreshView);

        noNetPresenter = new NoNetViewPresenter(contentLayout.findViewById(R.id.no_net_layout));
        noNetPresenter.init();
        noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry always starts again from the first page.
                page = 1;
                loadBattleList();
            }
        });

        loadBattleList();
    }

    final void loadBattleList() {
        showLoading();
        loading = true;
        BattleListMessage msg = new BattleListMessage(page, new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object result) {
                // arg1 is always 1 here and errCode is not passed on, so the handler judges
                // success only by whether result is a BattleResult.
                Message msgg = Message.obtain();
                msgg.arg1 = 1;
                msgg.obj = result;
                msgg.what = 202;
                // The handler is created in a field initializer on the main thread, so the result
                // is handled on that thread before any view is touched.
                handler.sendMessage(msgg);
            }
        });
        HttpManager.getInstance().add(msg);
    }

    public static void start(Context context, String title) {
        Intent intent = new Intent();
        intent.setClass(context, BattleActivity.class);
        intent.putExtra("key_title", title);
        intent.putExtra("extra_override_pending_transition_oncreate", true);
        context.startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued results so none runs after destruction; results that arrive later are
        // stopped by the isFinishing/isDestroyed check.
        handler.removeCallbacksAndMessages(null);

        // Reported in whole seconds by integer division, e.g. 4999 ms reports 4.
        long staytime = System.currentTimeMillis() - startTime;
        new BaseTracerImpl("shorts_discover_staytime")
                .setLong("staytime", staytime / 1000).report();
    }

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case 202:{
                    if (null != refreshView) {
                        // The refresh indicator, loading view and loading flag are cleared on
                        // success and on failure alike.
                        refreshView.stopRefresh();
                    }
                    hideLoading();
                    loading = false;
                    recyclerView.setVisibility(View.VISIBLE);
                    if (msg.arg1 == 1 && null != msg.obj && msg.obj instanceof BattleListMessage.BattleResult) {
                        List battleItemList = ((BattleListMessage.BattleResult) msg.obj).list;
                        hasMore = ((BattleListMessage.BattleResult) msg.obj).hasNext;

                        // A first-page result replaces the list: items are cleared before the new
                        // ones are appended.
                        if (page == 1) {
                            adapter.items.clear();
                            adapter.notifyDataSetChanged();
                        }

                        noNetPresenter.hideNoNet();
                        for (int i = 0; i < battleItemList.size(); i++) {
                            adapter.items.add(battleItemList.get(i));
                        }
                        // 列表首项为标题文字
                        if (adapter.showTitle && (adapter.items.size() == 0 || !(adapter.items.get(0) instanceof String))) {
                            // The title goes in only when the first item is not already a String,
                            // so later pages never add a second title, while a page-1 clear gets
                            // it added again.
                            adapter.items.add(0, adapter.context.getString(R.string.search_battle_title));
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        // Rolls back the page advanced by the scroll listener, e.g. page 3 failing
                        // returns to 2, so the next near-bottom scroll asks for 3 again.
                        if (page > 1) {
                            page--;
                        }
                        noNetPresenter.showNoNet();
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Same view id that onCreate gave to backButton; it closes the activity.
            case 2131298342:
                finishActWithAnim();
                break;
            case R.id.start_battle_container:
                new BaseTracerImpl("shorts_discover_action")
                        .setInt("action", 4).report();

                // The click is tracked either way; logged-out users go to login instead of the
                // battle launch screen.
                if (!AccountManager.getInstance().isLoggedIn()) {
                    LoginMainActivity.startWithParam(this, 0,  1);
                } else {
                    LaunchBattleAct.start(this);
                }
                break;
        }
    }
}
