/*
 * Shows a paged list of spending entries with each amount shown as negative. SpendingPresenter
 * loads the pages and reports back through the IListDisplay callbacks, which append rows to
 * SpendingAdapter and switch the empty view, the no-network view and the loading state. The view
 * tree is inflated once and kept in rootView. Each onCreateView clears the old rows, makes a new
 * presenter and requests the first page. Scrolling near the end requests the next page, and the
 * retry button requests the first page again.
 */
package com.cmcm.user.personal.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.bean.SpendingBean;
import com.cmcm.bean.WrapListBean;
import com.cmcm.cmlive.activity.adapter.AbsRecyclerViewAdapter;
import com.cmcm.dynamic.presenter.util.TimeUtil;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapStaggeredGridLayoutManager;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.view.presenter.NoNetViewPresenter;
import com.cmcm.view.presenter.SpendingPresenter;

import java.util.ArrayList;
import java.util.List;

public class SpendingFragment extends BaseFra implements IListDisplay {

    /**
     * Survives view recreation, so inflation, adapter setup and the scroll listener happen only
     * the first time onCreateView runs.
     */
    private View rootView;
    private RefreshRecyclerView refreshRecyclerView;
    private StaggeredGridLayoutManager layoutManager;
    private SpendingAdapter adapter;
    RecyclerView recyclerView;
    private View noDataView;
    private View noNetView;
    SpendingPresenter presenter;
    private NoNetViewPresenter noNetPresenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Everything assigned inside this block is reused on later calls, which keeps a second
        // scroll listener from being added.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_spending, container, false);
            noDataView = rootView.findViewById(R.id.fl_no_data);
            noDataView.setVisibility(View.GONE);
            refreshRecyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.refresh_recycler_view);
            refreshRecyclerView.setMode(RecyclerMode.BOTTOM);
            // One span in a vertical staggered grid gives a plain single-column list;
            // GAP_HANDLING_NONE leaves any gaps as they are instead of reshuffling items.
            layoutManager = new WrapStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
            layoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            adapter = new SpendingAdapter();
            RefreshRecyclerAdapterManager recyclerAdapterManager = RecyclerViewManager.create(adapter, layoutManager);
            recyclerAdapterManager.mode = RecyclerMode.NONE;
            recyclerAdapterManager.attachTo(refreshRecyclerView);
            recyclerView = refreshRecyclerView.recyclerView;
            RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
            // Disabling change animations makes changed rows rebind in place instead of
            // cross-fading.
            if (animator instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
            }
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Every scroll event near the end sends requestData(false), so several calls
                    // can follow each other; nothing here suppresses repeats.
                    // SpendingFragment.this.recyclerView names the same view the listener was
                    // added to.
                    if (LoaderMoreHelper.isNearBottom(SpendingFragment.this.recyclerView) && presenter != null) {
                        presenter.requestData(false);
                    }
                }
            });
            noNetView = rootView.findViewById(R.id.fl_no_net_view);
            noNetView.setVisibility(View.GONE);
        }

        // The clear happens before the new presenter exists, so no rows from a previous view
        // remain when the first page is requested.
        if (adapter.items != null) {
            adapter.items.clear();
            adapter.notifyDataSetChanged();
        }
        // The field is overwritten on each view creation. The scroll and retry listeners read it
        // when they fire, so they use this newest presenter.
        presenter = new SpendingPresenter(this);
        // The no-network view is reused, but it gets a new NoNetViewPresenter and a new retry
        // listener each time.
        noNetPresenter = new NoNetViewPresenter(noNetView);
        noNetPresenter.init();
        noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presenter != null) {
                    presenter.requestData(true);
                }
            }
        });
        // true is used here and on retry; the scroll listener passes false for following pages.
        presenter.requestData(true);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onCreateView has already sent the first request by now, so the refresh indicator starts
        // afterwards.
        refreshRecyclerView.startRefresh();
    }

    /**
     * Intentionally empty; the loading state begins in onViewCreated and ends in
     * hideLoadingLayout.
     */
    @Override
    public void showLoadingLayout(boolean notShowEmpty) {

    }

    @Override
    public void showErrorLayout(int errorId, boolean needToast) {
        // With needToast false nothing appears. Ids 2 and 3 load the network-error text and the
        // retry label; for any other id the view is shown with its existing text.
        if (needToast) {
            if (noNetPresenter == null) {
                return;
            }
            switch (errorId) {
                case 2:
                case 3:
                    noNetPresenter.setText(getResources().getString(R.string.notwork_error), getResources().getString(R.string.vcall_host_hint_dialog_button_try));
                    break;
            }
            noNetPresenter.show();
        }
    }

    @Override
    public void showContentLayout(WrapListBean bean, boolean loadFromCache) {
        // Undoes hideContentLayout by restoring visibility before rows are added.
        if (refreshRecyclerView != null && refreshRecyclerView.getVisibility() != View.VISIBLE) {
            refreshRecyclerView.setVisibility(View.VISIBLE);
        }
        if (adapter != null && bean != null) {
            // The elements of this raw list are later read as SpendingBean, so the presenter has
            // to supply SpendingBean objects.
            List list = bean.getList();
            if (list != null) {
                if (adapter.items == null) {
                    adapter.items = new ArrayList<>();
                }
                // Pages are only appended; items is cleared only when onCreateView requests the
                // first page again, so every other delivery adds to what is already shown.
                adapter.items.addAll(list);
            }
            // Runs even when the page list is null, so the rows already held are rebound.
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public void hideNoDataLayout() {
        if (noDataView != null) {
            noDataView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showNoDataLayout() {
        if (noDataView != null) {
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideErrorLayout() {
        if (noNetPresenter != null) {
            noNetPresenter.hide();
        }
    }

    @Override
    public void hideLoadingLayout() {
        if (refreshRecyclerView != null) {
            refreshRecyclerView.completeLoading();
        }
    }

    @Override
    public void hideContentLayout() {
        if (refreshRecyclerView != null) {
            // INVISIBLE keeps the list's layout space, unlike GONE; showContentLayout makes it
            // VISIBLE again.
            refreshRecyclerView.setVisibility(View.INVISIBLE);
        }
    }

    public static class SpendingAdapter extends AbsRecyclerViewAdapter {

        /**
         * Null before the first delivery. getItemCount returns 0 for null, and showContentLayout
         * creates the list when the first page arrives.
         */
        List<SpendingBean> items;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.spending_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ViewHolder holder = (ViewHolder) viewHolder;
            holder.titleView.setText(items.get(position).getTitle());
            // A minus sign is put before the amount as text, so a value of 50 displays as "-50".
            holder.numView.setText("-" + items.get(position).getCheezNum());
            holder.timeView.setText(TimeUtil.getRelativeTime(items.get(position).getTime()));
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.size();
        }
    }

    /**
     * Finds the title, time and amount text views once per row view, so binding only sets their
     * text.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView timeView;
        public TextView numView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            numView = (TextView) itemView.findViewById(R.id.tv_num);
        }
    }
}
