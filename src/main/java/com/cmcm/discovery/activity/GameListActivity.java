/*
 * Shows a paged three-column grid of games loaded from the server, with pull-down refresh and
 * pull-up load-more. refresh resets the page to 1 and calls loadGames, which sends a list request
 * through HttpManager; its callback posts the result to handler, which runs on the thread that
 * created the activity. The loading flag is shared by refresh, loadGames, handler and the
 * listener's isRefreshing, so at most one request is pending at a time. pageIndex moves forward
 * only after a non-empty page, and a first page with no games shows the no-net view instead of the
 * grid.
 */
package com.cmcm.discovery.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.discovery.adapter.GameListAdapter;
import com.cmcm.discovery.message.DiscoveryGameListMessage;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapGridLayoutManager;
import com.cmcm.recyclelibrary.listener.OnBothRefreshListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.view.presenter.NoNetViewPresenter;

import java.util.List;

public class GameListActivity extends BaseActivity {
    /**
     * Set by loadGames before a request and cleared by handler when the result arrives.
     */
    boolean loading = false;
    private RecyclerView recyclerView;
    private GameListAdapter adapter;
    private WrapGridLayoutManager layoutManager;
    RefreshRecyclerView refreshRecyclerView;

    /**
     * Next page to request, starting at 1; being static, it belongs to the class rather than to
     * each activity instance.
     */
    private static int pageIndex = 1;
    private ImageView backIcon;

    private NoNetViewPresenter noNetPresenter;

    public static void start(Context context) {
        Intent intent = new Intent(context, GameListActivity.class);
        context.startActivity(intent);
    }


    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);

            // Results that arrive after the activity is finishing or destroyed are dropped, so no
            // view is touched after teardown.
            if (!isFinishing()) {
                if (isDestroyed()) {
                    return;
                }
                switch (message.what) {
                    case 200:
                        if (isShowLoading()) {
                            hideLoading();
                        }

                        refreshRecyclerView.onRefreshComplete();

                        loading = false;
                        // An arg1 of 1 together with a List is the success path. For example, page
                        // 1 returning 12 games replaces the adapter contents and moves pageIndex
                        // to 2, and an empty page 3 leaves pageIndex at 3, so the next load-more
                        // asks for page 3 again.
                        if (message.arg1 == 1 && message.obj != null && message.obj instanceof List) {
                            List games = (List) message.obj;

                            // Only an empty first page hides the grid; an empty later page keeps
                            // what is already shown.
                            if (pageIndex == 1 && games.size() == 0) {
                                noNetPresenter.show();
                                refreshRecyclerView.setVisibility(View.GONE);
                            } else {
                                noNetPresenter.hide();
                                adapter.setGames(games, pageIndex == 1);
                                if (games.size() != 0) {
                                    pageIndex++;
                                }
                                refreshRecyclerView.setVisibility(View.VISIBLE);
                            }

                        } else {
                            // On failure the adapter gets null plus whether this was the first
                            // page, and its remaining list then decides between the no-net view
                            // and the grid.
                            adapter.setGames(null, pageIndex == 1);
                            if (adapter.games.isEmpty()) {
                                noNetPresenter.show();
                                refreshRecyclerView.setVisibility(View.GONE);

                            } else {
                                noNetPresenter.hide();
                                refreshRecyclerView.setVisibility(View.VISIBLE);
                            }

                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_list);
        backIcon = (ImageView) findViewById(R.id.back_icon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameListActivity.this.finish();
            }
        });
        refreshRecyclerView = (RefreshRecyclerView) findViewById(R.id.game_recyclerView);
        refreshRecyclerView.setNestedScrollingEnabled(true);
        refreshRecyclerView.setNestedScroll(true);
        recyclerView = refreshRecyclerView.recyclerView;
        // With no item animator, rows updated by setGames are redrawn without change animations.
        recyclerView.setItemAnimator(null);

        adapter = new GameListAdapter(this);
        layoutManager = new WrapGridLayoutManager(this, 3);

        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, layoutManager);
        // BOTH turns on pull-down refresh and pull-up load-more, which the listener below routes
        // to refresh and loadGames.
        manager.mode = RecyclerMode.BOTH;
        RotateLoadingLayout customLoadMoreView = new RotateLoadingLayout(this, RecyclerMode.BOTH);
        RefreshRecyclerAdapterManager loadingManager = manager.setLoadingLayout(customLoadMoreView);
        loadingManager.refreshListener = new OnBothRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }

            @Override
            public void onLoadMore() {
                loadGames();
            }

            // Lets the recycler library see that a request is already pending.
            @Override
            public final boolean isRefreshing() {
                return loading;
            }
        };
        // The adapter's span lookup decides how many of the three columns each item takes.
        loadingManager.setSpanSizeLookup(adapter.spanSizeLookup)
                .attachTo(refreshRecyclerView);

        noNetPresenter = new NoNetViewPresenter(findViewById(R.id.no_net_layout));
        noNetPresenter.init();
        noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If startRefresh itself triggers onRefresh, the loading flag already set by
                // refresh makes that second call return at once.
                refresh();
                refreshRecyclerView.startRefresh();
            }
        });

        // Shown before the first request; handler hides it when the first result comes in.
        showLoading();

        refresh();
    }

    public final void refresh() {
        // Ignored while a request is pending, so pageIndex is not reset in the middle of a load.
        if (loading) {
            return;
        }

        pageIndex = 1;
        loadGames();
    }


    public final void loadGames() {
        if (loading) {
            return;
        }
        // Set before the request is queued, so further calls return until handler clears it.
        loading = true;

        // Sends the current page index as a string together with a fixed "12".
        DiscoveryGameListMessage gameListMessage = new DiscoveryGameListMessage("" + pageIndex, "12",
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int errorCode, Object data) {
                        // hand the result over to the main thread
                        Message msg = Message.obtain();
                        // handler compares this value with 1 to tell success from failure.
                        msg.arg1 = errorCode;
                        msg.obj = data;
                        // 200 is the only message code handler acts on.
                        msg.what = 200;
                        handler.sendMessage(msg);
                    }
                });

        HttpManager.getInstance().add(gameListMessage);
    }

    @Override
    public void onDestroy() {
        // Covers the case where the activity closes before the first result has hidden the
        // indicator.
        if (isShowLoading()) {
            hideLoading();
        }
        super.onDestroy();
    }
}
