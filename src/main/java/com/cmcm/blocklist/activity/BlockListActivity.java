/*
 * Shows the blocked-user list and serves as the IListDisplay view for a BlockListPresenter.
 * onCreate builds the views, then calls requestData(true) for the first page. Scrolling to the
 * bottom calls requestData(false) for the next page. The presenter answers through the show and
 * hide methods, and showContentLayout appends each page to the adapter's list. loadingMore is
 * shared between the load-more listener and showContentLayout, and a retry button on the error
 * view reloads from the start.
 */
package com.cmcm.blocklist.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;

import com.cmcm.bean.WrapListBean;
import com.cmcm.blocklist.msg.BlockListPresenter;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.view.presenter.NoNetViewPresenter;

public class BlockListActivity extends BaseActivity implements View.OnClickListener, IListDisplay {
    private RefreshRecyclerView refreshRecyclerView;
    private RecyclerView recyclerView;
    private BlockListAdapter adapter;
    BaseListPresenter presenter;
    /**
     * Set when a next-page request is made and cleared in showContentLayout. The list manager
     * reads it through isLoadingMore.
     */
    boolean loadingMore;
    private View noDataView;
    private View netErrorView;
    private NoNetViewPresenter noNetPresenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_block_list);

        // The presenter is created here, but its first request is sent only at the end of
        // onCreate, after every view it may call back into has been looked up.
        presenter = new BlockListPresenter(this);
        noDataView = this.findViewById(R.id.fl_no_data);
        noDataView.setVisibility(View.GONE);

        findViewById(R.id.block_list_back).setOnClickListener(this);
        adapter = new BlockListAdapter(this);

        refreshRecyclerView = (RefreshRecyclerView) findViewById(R.id.content_rv);
        refreshRecyclerView.setVisibility(View.VISIBLE);

        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter,
                new LinearLayoutManager(this))
                .setLoadingLayout(new RotateLoadingLayout(this, RecyclerMode.BOTTOM));
        // BOTTOM mode with a bottom loading layout means only pulling past the end of the list
        // triggers onLoadMore.
        manager.mode = RecyclerMode.BOTTOM;
        manager.onLoadMoreListener = new OnLoadMoreListener() {
            @Override
            public final void onLoadMore() {
                if (presenter != null) {
                    // false asks the presenter for the following page, which showContentLayout
                    // then appends rather than replacing the list.
                    presenter.requestData(false);
                    loadingMore = true;
                }
            }

            @Override
            public final boolean isLoadingMore() {
                return loadingMore;
            }
        };
        manager.attachTo(refreshRecyclerView);
        recyclerView = refreshRecyclerView.recyclerView;
        // Turning off change animations stops notifyDataSetChanged from cross-fading rows each
        // time a page arrives.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }
        netErrorView = this.findViewById(R.id.net_error_layout);
        netErrorView.setVisibility(View.GONE);

        // true asks for the first page. showContentLayout clears the adapter's list before adding
        // it.
        if (presenter != null) {
            presenter.requestData(true);
            noNetPresenter = new NoNetViewPresenter(netErrorView);
            noNetPresenter.init();
            // A retry also requests with true, so the list restarts from the first page.
            noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (presenter != null) {
                        presenter.requestData(true);
                    }
                }
            });
        }
    }

    /**
     * Left empty. Loading progress comes only from the recycler's own loading layout.
     */
    @Override
    public void showLoadingLayout(boolean isReset) {

    }

    @Override
    public void showContentLayout(WrapListBean data, boolean isReset) {
        if (refreshRecyclerView == null) {
            return;
        }
        if (refreshRecyclerView.getVisibility() != View.VISIBLE) {
            refreshRecyclerView.setVisibility(View.VISIBLE);
        }
        // With null data the list stays as it is, but the loading flag and the footer are still
        // reset below.
        if (adapter != null && data != null) {
            // Each page is appended to the adapter's list, which a reset empties first. Afterwards
            // the loading flag is cleared and the footer finished.
            if (isReset) {
                adapter.blocks.clear();
            }
            adapter.blocks.addAll(data.getList());
            adapter.notifyDataSetChanged();
        }
        loadingMore = false;
        refreshRecyclerView.onRefreshComplete();

    }

    @Override
    public void hideContentLayout() {
        if (refreshRecyclerView != null) {
            refreshRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only ends the refresh animation and leaves the list visible.
     */
    @Override
    public void hideLoadingLayout() {
        if (refreshRecyclerView != null) {
            refreshRecyclerView.onRefreshComplete();
        }
    }

    @Override
    public void showNoDataLayout() {
        if (noDataView != null) {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideNoDataLayout() {
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showErrorLayout(int errorType, boolean show) {
        // show false does nothing here. hideErrorLayout is the way to hide the error view.
        if (show) {
            if (noNetPresenter == null) {
                return;
            }
            // For error types 2 and 3 the network-error texts are set before showing. Any other
            // type shows the view with whatever texts it already has.
            switch (errorType) {
                case 2:
                case 3:
                    // Resource strings are not loaded once the activity is finishing or destroyed.
                    // The view is still shown after this check.
                    if (!isFinishing() && !isDestroyed()) {
                        noNetPresenter.setTexts(getResources().getString(R.string.notwork_error),
                                getResources().getString(R.string.vcall_host_hint_dialog_button_try));
                    }
                    break;
            }
            noNetPresenter.show();
        }

    }


    @Override
    public void hideErrorLayout() {
        if (noNetPresenter != null) {
            noNetPresenter.hide();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button is registered with this listener.
        switch (v.getId()){
            case R.id.block_list_back:
                onBackPressed();
                break;
        }
    }
}
