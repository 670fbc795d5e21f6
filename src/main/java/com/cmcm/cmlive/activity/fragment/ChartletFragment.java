/*
 * Shows a pull-to-refresh grid of chartlet images and lets the user pick one for the video being
 * edited. The fragment owns the view and adapter but not the data. In onResume it takes the
 * ChartletPresenter held by the host VideoEditActivity, registers itself as that presenter's
 * callback and hands over its adapter. The presenter then fills the list and reports back through
 * onRequestFinished, onNoMoreData and onHasMoreData. Picking an item starts an image download
 * whose result goes to a ChartletImageListener built around the same presenter.
 */
package com.cmcm.cmlive.activity.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.VideoChartletMessage;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.shorts.R;
import com.cmcm.shortvideo.presenter.ChartletImageListener;
import com.cmcm.shortvideo.presenter.ChartletPresenter;
import com.cmcm.shortvideo.view.adapter.ChartletListAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ChartletFragment extends EditBaseFra implements View.OnClickListener,
        ChartletPresenter.ChartletFragmentCallback {

    public static ChartletFragment newInstance() {
        ChartletFragment fragment =  new ChartletFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private PullToRefreshGridView chartletGrid;
    private View backButton;
    ChartletListAdapter chartletAdapter;
    /**
     * Not created here: it is the host activity's chartletPresenter, assigned on each onResume, so
     * it is null until the first resume and the listeners check it before use.
     */
    ChartletPresenter presenter;
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chartlet, container, false);

        backButton = rootView.findViewById(R.id.btn_back);

        chartletGrid = (PullToRefreshGridView) rootView.findViewById(R.id.chartlet_list);
        // BOTH allows pull-down to reload from the start and pull-up to fetch more; onNoMoreData
        // and onHasMoreData switch this later.
        chartletGrid.setMode(PullToRefreshBase.Mode.BOTH);
        chartletAdapter = new ChartletListAdapter(getContext());
        chartletGrid.setAdapter(chartletAdapter);

        backButton.setOnClickListener(this);

        chartletGrid.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public final void onPullDownToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                if (presenter != null) {
                    // true is also what onResume passes when nothing is cached, so it marks a load
                    // from the start, while pull-up passes false to continue the list.
                    presenter.requestChartlets(true);
                }
            }

            @Override
            public final void onPullUpToRefresh(PullToRefreshBase<GridView> pullToRefreshBase) {
                if (presenter != null) {
                    presenter.requestChartlets(false);
                }
            }
        });

        chartletGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (presenter != null) {
                    ChartletPresenter presenter1 = presenter;
                    // The image URL and index are read from the adapter at the clicked position;
                    // an empty URL or a presenter with no fragment callback ends the click without
                    // feedback.
                    String imageUrl = ((VideoChartletMessage.ChartletInfo) chartletAdapter.getItem(position)).imageUrl;
                    int chartletId = ((VideoChartletMessage.ChartletInfo) chartletAdapter.getItem(position)).index;
                    if (TextUtils.isEmpty(imageUrl)
                            || presenter1.fragmentCallback == null) {
                        return;
                    }
                    // The presenter's fragment callback is this fragment after onResume, so this
                    // runs refreshEditActivity; the image is loaded only when the presenter also
                    // has an activity callback.
                    presenter1.fragmentCallback.showLoading3();
                    if (presenter1.activityCallback != null) {
                        ImageLoader.getInstance().loadImage(imageUrl, (DisplayImageOptions) null,
                                new ChartletImageListener(presenter1, imageUrl, chartletId));
                    }
                }
            }
        });
        return rootView;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            refreshEditActivity();
        }
    }

    @Override
    public final void showLoading3() {
        refreshEditActivity();
    }

    @Override
    public final boolean isActive() {
        return !isVisible();
    }

    @Override
    public final ChartletListAdapter getAdapter() {
        return chartletAdapter;
    }

    @Override
    public final void onRequestFinished() {
        // The null check covers a callback arriving before onCreateView has built the grid;
        // hideLoading runs either way.
        if (chartletGrid != null) {
            chartletGrid.onRefreshComplete();
        }
        hideLoading();
    }

    @Override
    public final void onNoMoreData() {
        if (chartletGrid != null) {
            // PULL_FROM_START turns off pull-up, so after the last page only a reload from the top
            // is possible until onHasMoreData restores BOTH.
            chartletGrid.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    public final void onHasMoreData() {
        if (chartletGrid != null) {
            chartletGrid.setMode(PullToRefreshBase.Mode.BOTH);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requires the host to be a VideoEditActivity with a non-null chartletPresenter, since the
        // lines below use the presenter directly.
        VideoEditActivity activity = act instanceof VideoEditActivity ? (VideoEditActivity) act :
                null;
        presenter = activity != null ? activity
                .chartletPresenter : null;
        // Registering on every resume points the shared presenter's callback and adapter at this
        // instance, so a recreated fragment takes over its results.
        presenter.fragmentCallback = this;
        presenter.adapter = presenter.fragmentCallback.getAdapter();

        // The presenter's cached list outlives this fragment's view, so on return a list of, say,
        // 20 chartlets is rebound to the new adapter instead of being requested again.
        if (presenter.chartletList == null || presenter.chartletList.size() == 0) {
            showLoading();
            presenter.requestChartlets(true);
        } else {
            chartletAdapter.setChartlets(presenter.chartletList);
            chartletAdapter.notifyDataSetChanged();
        }

        ((VideoEditActivity) getActivity()).hideFuncContainer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideLoading();
        // Only a request still in flight is cancelled, by the id of the presenter's current
        // request.
        if (presenter != null && presenter.loading) {
            HttpManager.getInstance().cancel(presenter.request.getId());
        }
    }
}
