/*
 * Lists notices of type "atuser" in a pull-up-to-load list, paging through NoticePresenter with a
 * 1-based page counter. The root view is inflated once and kept in mRootView, so a recreated view
 * reuses the same list and adapter. onViewCreated sends the first request only when the fragment
 * is user-visible and none was sent before. Each presenter callback becomes a message with what 51
 * that the handler processes on its own looper, where page 1 replaces the adapter's contents and
 * toggles the empty layout and later pages append.
 */
package com.cmcm.dynamic.view.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.cmcm.dynamic.presenter.NoticePresenter;
import com.cmcm.dynamic.view.adapter.NoticeAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * @消息的fragment
 */

public class NoticeAtFra extends BaseFra {
    private PullToRefreshListView listView;
    private FrameLayout emptyLayout;
    private NoticeAdapter adapter;

    private NoticePresenter presenter;
    /**
     * Next page to request; starts at 1 and advances only after a successful, non-empty page, so
     * an empty or failed page is requested again on the next pull.
     */
    private int page = 1;
    private boolean viewCreated;
    /**
     * Set once the first page is requested, so a second onViewCreated on this instance does not
     * request again.
     */
    private boolean dataRequested;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built only on the first call; afterwards the kept view, list and adapter are returned
        // unchanged.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_notice_atme, container, false);
            emptyLayout = (FrameLayout) mRootView.findViewById(R.id.notice_no_layout);
            listView = (PullToRefreshListView) mRootView.findViewById(R.id.at_list);
            // Only pulling from the end triggers loading; the pull-down callback is empty.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadAtNotices();
                }
            });
            adapter = new NoticeAdapter(getActivity());
            listView.setAdapter(adapter);
            mRootView.findViewById(R.id.message_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    act.onBackPressed();
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        viewCreated = true;
        presenter = NoticePresenter.getInstance();
        // The first page is requested at most once per instance and only when visible; a fragment
        // created hidden makes no request here.
        if (getUserVisibleHint() && viewCreated && !dataRequested) {
            showLoading();
            loadAtNotices();
            dataRequested = true;
        }
    }

    /**
     * Created during construction, so it uses the looper of the thread constructing the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            // Results arriving after the activity is finishing or destroyed, or the fragment is
            // detached, are dropped before any view is touched.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 51:
                    // The refresh indicator and loading view are cleared on success and failure
                    // alike.
                    listView.onRefreshComplete();
                    hideLoading();
                    // arg1 carries the callback's action; only 1 with a NoticeResult counts as
                    // success.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof NoticePresenter.NoticeResult) {
                        NoticePresenter.NoticeResult result = (NoticePresenter.NoticeResult) msg.obj;
                        // Page 1 replaces the contents; an empty first page shows the empty layout
                        // instead of the list.
                        if (page == 1) {
                            adapter.clearNotices();
                            if (result.feedNotices.size() == 0) {
                                listView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                            }
                        }
                        adapter.addNotices(result.feedNotices);
                        adapter.notifyDataSetChanged();
                        if (result.feedNotices.size() > 0) {
                            page++;
                        }
                    } else {
                        // A failed first page shows the empty layout; a failed later page keeps
                        // what is already listed.
                        if (page == 1) {
                            listView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Requests the current page; the callback only packages action and result into a message, so
     * all view work happens in the handler.
     */
    final void loadAtNotices() {
        presenter.loadNotices("atuser", page, new AsyncActionCallback() {
            @Override
            public void onResult(int action, Object result) {
                Message n = Message.obtain();
                n.obj = result;
                n.what = 51;
                n.arg1 = action;
                handler.sendMessage(n);
            }
        });
    }
}
