/*
 * Lists footprints page by page in a pull-to-refresh list. Pulling down calls refresh, which
 * resets page to 1; pulling up calls loadFootprints for the current page. Both return early while
 * the loading flag is set, so only one request runs at a time. The data manager's callback clears
 * the flag and forwards the result as a Message to the handler, which updates the progress bar,
 * empty view and adapter on the handler's looper thread. page advances only after a successful,
 * non-empty result, so the next pull-up asks for the following page.
 */
package com.cmcm.user.personal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.personal.PersonalDataMgr;
import com.cmcm.user.personal.adapter.MyFootprintsAdapter;
import com.cmcm.user.personal.bo.FootprintsBo;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

/**
 * 我的足迹
 */
public class MyFootprintsActivity extends BaseActivity {
    private ActCustomTitleLayout titleLayout;
    private PullToRefreshListView footprintsList;
    private ProgressBar progressBar;
    private View emptyView;

    private MyFootprintsAdapter adapter;
    /**
     * 1-based number of the page the next request asks for; refresh sets it back to 1.
     */
    private int page = 1;
    /**
     * True while a request is in flight; refresh and loadFootprints return immediately while it
     * holds, so a pull made during loading starts no request.
     */
    private boolean loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_footprints);

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText()
                .setTitleText(getString(R.string.personal_item_my_footprints));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentId) {
                switch (componentId) {
                    case 2:
                        MyFootprintsActivity.this.finishActWithAnim();
                        break;
                    default:
                        break;

                }
            }
        });

        footprintsList = (PullToRefreshListView) findViewById(R.id.footprints_list);
        footprintsList.setMode(PullToRefreshBase.Mode.BOTH);
        footprintsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFootprints();
            }

        });

        progressBar = (ProgressBar) findViewById(R.id.footprints_progress_wait);
        emptyView = findViewById(R.id.layout_no_footprints);

        adapter = new MyFootprintsAdapter(this);
        footprintsList.setAdapter(adapter);

        // The spinner stays visible until the first result reaches the handler, which hides it
        // whatever the errCode.
        progressBar.setVisibility(View.VISIBLE);
        refresh();
    }

    final void refresh() {
        if (loading) {
            return;
        }
        page = 1;
        loadFootprints();
    }

    final void loadFootprints() {
        if (loading) {
            return;
        }
        loading = true;
        PersonalDataMgr.getInstance().getFootprint(new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object obj) {
                // Cleared in the callback before posting, so a new request can start before the
                // handler has processed this result.
                loading = false;
                Message msg = handler.obtainMessage();
                msg.what = MSG_FOOTPRINTS;
                msg.arg1 = errCode;
                // Because loading blocks any change to page while the request runs, this is the
                // page that was requested. The handler treats 1 as a first-page result and clears
                // the adapter.
                msg.arg2 = page;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        }, page);
    }

    private static final int MSG_FOOTPRINTS = 546;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg == null || isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case MSG_FOOTPRINTS:
                    progressBar.setVisibility(View.GONE);
                    footprintsList.onRefreshComplete();
                    // Only errCode 1 counts as success; any other code just ends the refresh
                    // animation and leaves the list unchanged.
                    if (msg.arg1 == 1) {
                        @SuppressWarnings("unchecked")
                        List<FootprintsBo> list = (List<FootprintsBo>) msg.obj;
                        if (list == null) {
                            return;
                        }
                        if (!list.isEmpty()) {
                            // For example, if page 1 returns 10 items, page becomes 2. An empty
                            // result leaves page unchanged, so the next pull-up asks for the same
                            // page again.
                            page++;
                        }
                        if (msg.arg2 == 1) {
                            adapter.clear();
                        }

                        // Computed before appending, against the adapter as it stands after a
                        // first-page clear. A first page returning zero items gives 0 + 0 = 0 and
                        // shows the empty view.
                        boolean isEmptyList = (adapter.getCount() + list.size()) == 0;
                        if (isEmptyList) {
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            emptyView.setVisibility(View.INVISIBLE);
                        }
                        // Append only footprints not already shown
                        for (FootprintsBo bo : list) {
                            // The contains check uses FootprintsBo's equals, so items that
                            // reappear on a later page are not added twice.
                            if (!adapter.footprints.contains(bo)) {
                                adapter.footprints.add(bo);
                            }
                        }
                        adapter.notifyDataSetChanged();

                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Empties the adapter on destroy; any callback that arrives afterwards is dropped by the
        // handler's isDestroyed check.
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

}
