package com.cmcm.letter.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cmcm.bean.WrapListBean;
import com.cmcm.letter.Presenter.BaseListPresenter;
import com.cmcm.letter.Presenter.IListDisplay;
import com.cmcm.letter.Presenter.ParticipateListPresenter;
import com.cmcm.letter.Presenter.SponsorListPresenter;
import com.cmcm.letter.adapter.MajorityAdapter;
import com.cmcm.letter.adapter.ParticipateAdapter;
import com.cmcm.letter.adapter.SponsorAdapter;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.WrapStaggeredGridLayoutManager;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.shorts.R;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.util.LoaderMoreHelper;
import com.cmcm.view.presenter.NoNetViewPresenter;

/**
 * Shows the participate list (type 1) or the sponsor list (type 2). A presenter loads the pages
 * and drives the layout through IListDisplay.
 */
public class MajorityFragment extends BaseFra implements IListDisplay {


    private MajorityAdapter adapter;
    private StaggeredGridLayoutManager layoutManager;
    private View rootView;
    BaseListPresenter presenter;
    private int type;
    private RefreshRecyclerView recyclerView;
    private View loadingView;
    private NoNetViewPresenter noNetPresenter;
    RecyclerView innerRecyclerView;
    private TextView noDataText;
    private View noDataView;


    /**
     * Use these factories so "type" is set. Without it, type stays 0 and the host activity is
     * finished.
     */
    public static MajorityFragment newParticipateFragment() {
        MajorityFragment fragment = new MajorityFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static MajorityFragment newSponsorFragment() {
        MajorityFragment fragment = new MajorityFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views are built only once, but the first-page request and the no-network presenter below
        // run on every onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_majority, container, false);

            if (getArguments() != null) {
                type = getArguments().getInt("type");
            }


            switch (type) {
                case 1:
                    presenter = new ParticipateListPresenter(MajorityFragment.this);
                    adapter = new ParticipateAdapter(getContext());
                    break;
                case 2:
                    presenter = new SponsorListPresenter(MajorityFragment.this);
                    adapter = new SponsorAdapter(getContext());
                    break;
                // An unknown type finishes the activity. adapter and presenter stay null, so the
                // remaining setup and requests are skipped.
                default:
                    getActivity().finish();
                    break;
            }

            if (adapter != null) {
                noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);

                // The empty-state text depends on the list type: participate text for 1, sponsor
                // text for 2.
                switch (type) {
                    case 1:
                        noDataText.setText(getResources().getString(R.string.view_no_data_participate));
                        break;
                    case 2:
                        noDataText.setText(getResources().getString(R.string.view_no_data_sponsor));
                        break;
                }

                noDataView = rootView.findViewById(R.id.fl_no_data);
                noDataView.setVisibility(View.GONE);

                recyclerView = (RefreshRecyclerView) rootView.findViewById(R.id.recycle_list_majority);

                recyclerView.setMode(RecyclerMode.BOTTOM);

                recyclerView.setVisibility(View.VISIBLE);
                // One span in vertical orientation, so the staggered grid lays items out as a
                // single list.
                layoutManager = new WrapStaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
                layoutManager.b();

                RefreshRecyclerAdapterManager recyclerViewManager = RecyclerViewManager.create(adapter, layoutManager);
                recyclerViewManager.mode = RecyclerMode.NONE;

                recyclerViewManager.attachTo(recyclerView);

                innerRecyclerView = recyclerView.recyclerView;
                RecyclerView.ItemAnimator animator = innerRecyclerView.getItemAnimator();
                if (animator instanceof SimpleItemAnimator) {
                    ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
                }

                // Every scroll event near the bottom requests the next page. requestData(false)
                // can therefore arrive many times during one fling.
                innerRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        if (LoaderMoreHelper.isNearBottom(innerRecyclerView)) {
                            if (presenter != null) {
                                presenter.requestData(false);
                            }
                        }
                    }
                });

                // This view stays hidden here but is also what NoNetViewPresenter shows and hides.
                loadingView = rootView.findViewById(R.id.v_loading_common);
                loadingView.setVisibility(View.GONE);
            }
        }
        // requestData(true) asks for the first page. Retry repeats exactly that request.
        if (presenter != null) {
            presenter.requestData(true);
            noNetPresenter = new NoNetViewPresenter(loadingView);
            noNetPresenter.init();
            noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (presenter != null) {
                        presenter.requestData(true);
                    }
                }
            });
        }
        return rootView;
    }


    @Override
    public void showErrorLayout(int errorType, boolean bMarginTop) {
        // Errors are shown only when bMarginTop is true and are ignored otherwise. Types 2 and 3
        // set the network-error text and retry label, but only while attached to an activity
        // because getResources needs one. Other types show whatever text is current.
        if (bMarginTop) {
            if (noNetPresenter == null) {
                return;
            }
            switch (errorType) {
                case 2:
                case 3:
                    if (!isDetached() && getActivity() != null) {
                        noNetPresenter.setText(getResources().getString(R.string.notwork_error)
                                , getResources().getString(R.string.vcall_host_hint_dialog_button_try));
                    }
                    break;
                default:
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
    public void showLoadingLayout(boolean noData) {

    }

    /**
     * Each bean's items are appended to the adapter, and the list is made visible again if it was
     * hidden.
     */
    @Override
    public void showContentLayout(WrapListBean bean, boolean refresh) {
        if (recyclerView != null && recyclerView.getVisibility() != View.VISIBLE) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (adapter != null && bean != null) {
            adapter.addItems(bean.getList());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ends the bottom load-more indicator.
     */
    @Override
    public void hideLoadingLayout() {
        if (recyclerView != null) {
            recyclerView.onLoadComplete();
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

    /**
     * INVISIBLE keeps the list's space in the layout, unlike GONE.
     */
    @Override
    public void hideContentLayout() {
        if (recyclerView != null) {
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }
}
