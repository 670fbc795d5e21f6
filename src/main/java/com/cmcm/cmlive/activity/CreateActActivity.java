/*
 * Screen for searching challenges, shown as a paged list. onCreate reports an open event and
 * registers with EventBus. It wires the list's load-more footer, the back and clear icons and the
 * search box listeners, then shows the loading view and searches page 1 with an empty keyword.
 * searchActs sends an ActivitySearchMsg through HttpManager. Its reply, the load-more listener and
 * the text watcher all share the keyword, page, hasNext, keywordChanged and loadingMore fields.
 * The screen closes itself when an AddActActivity.CreateDestroy event with status 1 arrives.
 */
package com.cmcm.cmlive.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.adapter.ActListAdapter;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;

import de.greenrobot.event.EventBus;

public class CreateActActivity extends BaseActivity {
    ActListAdapter adapter;
    String keyword = "";
    String lastKeyword = "";
    /**
     * hasnext from the last successful reply; 0 stops further load-more requests. It starts at 1
     * so that the first page can be followed.
     */
    int hasNext = 1;
    /**
     * 1-based page sent with each search. Each text edit resets it to 1, and each load-more raises
     * it by one.
     */
    int page = 1;
    private ImageView backIcon;
    ImageView deleteIcon;
    /**
     * When true, the next reply is treated as a new search rather than a further page.
     */
    boolean keywordChanged;
    private RelativeLayout loadingView;
    /**
     * True while a load-more request is in flight, which blocks a second one. It is cleared when
     * the reply arrives.
     */
    boolean loadingMore;
    private TextView noResultView;
    private RefreshRecyclerView recyclerView;
    EditText searchEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_act);
        new BaseTracerImpl("shorts_challenge_action").put("action", "1").put("activityid", "0").report();
        // Paired with the unregister in onDestroy, and needed for onEventMainThread to receive
        // events.
        EventBus.getDefault().register(this);
        this.loadingView = (RelativeLayout) findViewById(R.id.search_loading);
        this.noResultView = (TextView) findViewById(R.id.search_no_result_tv);
        this.recyclerView = (RefreshRecyclerView) findViewById(R.id.list_recycler);
        this.recyclerView.setNestedScrollingEnabled(true);
        this.recyclerView.setNestedScroll(true);
        this.adapter = new ActListAdapter(this);
        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(this.adapter, new LinearLayoutManager(this));
        manager.mode = RecyclerMode.BOTTOM;
        RefreshRecyclerAdapterManager loadingManager = manager.setLoadingLayout(new RotateLoadingLayout(this, RecyclerMode.BOTTOM));
        loadingManager.onLoadMoreListener = new CreateActActivity$1(this);
        loadingManager.attachTo(this.recyclerView);
        this.backIcon = (ImageView) findViewById(R.id.back_icon);
        this.backIcon.setOnClickListener(new CreateActActivity$2(this));
        this.searchEdit = (EditText) findViewById(R.id.search_edit);
        this.deleteIcon = (ImageView) findViewById(R.id.delete);
        this.deleteIcon.setOnClickListener(new CreateActActivity$3(this));
        this.searchEdit.setOnFocusChangeListener(new CreateActActivity$4(this));
        this.searchEdit.addTextChangedListener(new CreateActActivity$5(this));
        // Initial state: the loading view is shown, the adapter is set to create-only, and a
        // search for the empty keyword on page 1 is sent.
        setLoadingVisible(true);
        this.adapter.setCreateOnly();
        searchActs();
    }

    public static void start(Context con) {
        con.startActivity(new Intent(con, CreateActActivity.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    final void searchActs() {
        new StringBuilder().append(this.keyword).append("-----");
        // The request takes the current keyword and page, so callers set both before calling.
        ActivitySearchMsg msg = new ActivitySearchMsg(this.keyword, this.page, new CreateActActivity$6(this));
        HttpManager.getInstance().add(msg);
    }

    final void finishLoadMore() {
        if (this.recyclerView != null) {
            this.recyclerView.onRefreshComplete();
        }
    }

    public final void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        // Clearing the flag also calls finishLoadMore to end the list's refresh state.
        if (!loadingMore) {
            finishLoadMore();
        }
    }

    /**
     * Loading hides the list and the no-result text. Not loading shows the list but leaves the
     * no-result text as it was.
     */
    public final void setLoadingVisible(boolean visible) {
        if (visible) {
            this.loadingView.setVisibility(View.VISIBLE);
            this.recyclerView.setVisibility(View.GONE);
            setNoResultVisible(false);
            return;
        }
        this.loadingView.setVisibility(View.GONE);
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    public final void setNoResultVisible(boolean visible) {
        if (visible) {
            this.noResultView.setVisibility(View.VISIBLE);
        } else {
            this.noResultView.setVisibility(View.GONE);
        }
    }

    /**
     * EventBus delivers this on the main thread. Only status 1 closes the screen; a null event or
     * any other status is ignored.
     */
    public void onEventMainThread(AddActActivity.CreateDestroy o) {
        if (o != null && o.status == 1) {
            finish();
        }
    }
}
