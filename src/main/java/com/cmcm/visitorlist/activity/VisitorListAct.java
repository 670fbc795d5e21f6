/*
 * Shows a paged list of the people who visited the profile whose uid arrives in the launch intent,
 * with a total visit count and an empty-state panel. onCreate must read the intent before building
 * the adapter, because the adapter captures userId. loadVisitors sends one page request and
 * appends each successful page to the adapter's visitors list on the main thread. The fields page,
 * hasNext and loadingMore are shared by the load-more listener and the request callback, and they
 * pace the paging. The adapter registers itself with EventBus when it is built, and onDestroy
 * unregisters it.
 */
package com.cmcm.visitorlist.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.util.UserUtils;
import com.cmcm.visitorlist.msg.VisitorListBean;
import com.cmcm.visitorlist.msg.VisitorListData;
import com.cmcm.visitorlist.msg.VisitorListMsg;
import com.cmcm.visitorlist.msg.VisitorReportMsg;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.util.List;

public class VisitorListAct extends BaseActivity implements View.OnClickListener {

    private String userId;
    private FrameLayout noDataLayout;
    private VisitorListAdapter adapter;
    private RefreshRecyclerView recyclerView;
    private TextView totalView;
    private boolean isSelf;
    /**
     * When true, the current account's own entry is stripped from every page before it is shown.
     */
    private boolean deleteMe;
    private TextView noDataText;

    /**
     * The extras "uid" and "delete_me" are the keys parseIntent reads back. A null context starts
     * nothing.
     */
    public static void start(Context context, String uid, boolean deleteMe) {
        if (context == null) return;
        Intent intent = new Intent(context, VisitorListAct.class);
        intent.putExtra("uid", uid);
        intent.putExtra("delete_me", deleteMe);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_visitor_list);
        parseIntent();
        // Built after parseIntent so the adapter receives the userId taken from the intent.
        adapter = new VisitorListAdapter(VisitorListAct.this, userId);
        recyclerView = (RefreshRecyclerView) findViewById(R.id.visitor_list_recycler);
        recyclerView.setVisibility(View.VISIBLE);
        RefreshRecyclerAdapterManager manager =
                RecyclerViewManager.create(adapter, new LinearLayoutManager(this)).setLoadingLayout(new RotateLoadingLayout(VisitorListAct.this, RecyclerMode.BOTTOM));
        manager.mode = RecyclerMode.BOTTOM;
        manager.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public final boolean isLoadingMore() {
                return loadingMore;
            }

            @Override
            public final void onLoadMore() {
                loadVisitors();
                loadingMore = true;
            }

        };
        manager.attachTo(recyclerView);
        // Change animations are turned off so the full notifyDataSetChanged refreshes do not
        // crossfade rows.
        RecyclerView inner = recyclerView.recyclerView;
        RecyclerView.ItemAnimator i = inner.getItemAnimator();
        if (i instanceof SimpleItemAnimator) ((SimpleItemAnimator) i).setSupportsChangeAnimations(false);

        totalView = (TextView) findViewById(R.id.visitor_list_total);
        noDataLayout = (FrameLayout) findViewById(R.id.fl_no_data);
        noDataText=(TextView)findViewById(R.id.tv_no_data);
        findViewById(R.id.visitor_list_back).setOnClickListener(this);
        // Paging restarts at 1, the only page on which an empty result shows the no-data panel.
        page = 1;
        loadVisitors();
    }

    /**
     * Sends a visit report for uid without a callback, so its result is not read here.
     */
    public static void reportVisit(String uid) {
        VisitorReportMsg msg = new VisitorReportMsg(uid);
        HttpManager.getInstance().add(msg);
    }

    @Override
    public boolean parseIntent() {
        if (!super.parseIntent()) return false;
        userId = getIntent().getStringExtra("uid");
        // The uid extra is required here, because equals is called on it.
        isSelf = userId.equals(AccountManager.getInstance().getUid());
        deleteMe = getIntent().getBooleanExtra("delete_me", false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter that registered itself in its constructor, so the bus stops holding
        // it after the screen closes.
        EventBus.getDefault().unregister(adapter);
    }

    /**
     * hasNext starts at -1, so the first call always sends a request. Once the server returns
     * hasnext 0, later calls only end the loading indicator. For example, page 1 returns hasnext 1
     * and page becomes 2; page 2 returns hasnext 0, so the next load-more sends nothing.
     */
    void loadVisitors() {
        if (hasNext == 0) {
            recyclerView.onRefreshComplete();
            return;
        }
        VisitorListMsg msg = new VisitorListMsg(userId, String.valueOf(page), new AsyncActionCallback() {
            @Override
            public void onResult(final int code, final Object result) {
                // A code of 1 is the only result read as list data; any other code just ends the
                // loading state.
                if (code == 1) {
                    // The result is handled on the main thread because it updates views and the
                    // adapter's list.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            final VisitorListData data = (VisitorListData) result;
                            hasNext = data.hasnext;
                            if (page == 1 && (data.list == null || data.list.isEmpty())) {
                                //没有数据的时候显示空数据页面
                                noDataLayout.setVisibility(View.VISIBLE);
                                noDataText.setText(getResources().getString(R.string.visitor_no_data));
                            }
                            totalView.setText(getResources().getString(R.string.total_visitors, UserUtils.formatDouble
                                    (data.access_count_total)));
                            // The account's own row is removed before the page is appended, so it
                            // never enters the adapter's list.
                            if (deleteMe && data.list != null) VisitorListAdapter.removeSelf(data.list);
                            List<VisitorListBean> list = data.list;
                            if (list != null && !list.isEmpty()) {
                                adapter.visitors.addAll(list);
                            }
                            adapter.notifyDataSetChanged();
                            // page advances only on success, so after a failure the next load asks
                            // for the same page again.
                            page++;
                            loadingMore = false;
                            recyclerView.onRefreshComplete();
                        }
                    });
                } else {
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadingMore = false;
                            recyclerView.onRefreshComplete();
                        }
                    });
                }
            }
        });
        HttpManager.getInstance().add(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.visitor_list_back:
                onBackPressed();
                break;
        }
    }

    boolean loadingMore;
    private int page = 1;
    /**
     * -1 means not yet known. It is replaced by the server's hasnext after each successful page.
     */
    private int hasNext = -1;

    /**
     * Posts a new VisitorDelete event on the default EventBus.
     */
    public static void notifyDelete() {
        EventBus.getDefault().post(new VisitorDelete());
    }

    /**
     * An event that carries only a delete flag. The flag is always true because nothing can change
     * it.
     */
    public static class VisitorDelete implements Serializable {
        private boolean delete = true;

        public boolean isDelete() {
            return delete;
        }
    }
}
