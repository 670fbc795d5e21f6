/*
 * Shows the received-likes notice list as a pull-up-to-load-more list that fetches pages from the
 * NoticePresenter singleton. onCreateView builds the views and adapter once. onViewCreated starts
 * the first load when the fragment is visible to the user. loadNotices passes the current page to
 * the presenter, and the callback posts the outcome as message 51 to the handler. The handler
 * fills the adapter, switches between the list and the empty layout on page 1, and moves the page
 * counter forward.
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
 * 收到的赞fragment
 */

public class NoticeLikeFra extends BaseFra {

    private PullToRefreshListView listView;
    private NoticePresenter presenter;
    /**
     * One-based number of the next page to request; it only advances after a successful non-empty
     * result, so an empty page is requested again on the next pull.
     */
    private int page = 1;
    private NoticeAdapter adapter;
    private boolean dataReady;
    /**
     * Set after the first load so a second onViewCreated on the cached root view does not start
     * another initial request.
     */
    private boolean dataRequested;
    private FrameLayout emptyLayout;
    /**
     * A Handler built with no Looper binds to the looper of the thread constructing the fragment,
     * so results posted here are handled there rather than on the presenter callback's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Results can arrive after the user has left the screen; views are only touched while
            // the activity is alive and the fragment is added.
            if (msg == null || getActivity() == null || getActivity().isFinishing() ||
                    getActivity().isDestroyed() || !isAdded()) {
                return;
            }
            switch (msg.what) {
                case 51: {
                    listView.onRefreshComplete();
                    hideLoading();
                    // arg1 carries the presenter's result code; only code 1 with a NoticeResult
                    // payload counts as success, and anything else goes to the failure branch.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof NoticePresenter.NoticeResult) {
                        NoticePresenter.NoticeResult noticeResult = (NoticePresenter.NoticeResult)msg.obj;
                        // The first page replaces the adapter's contents and decides the empty
                        // state; for example page 1 with 0 notices hides the list and shows
                        // emptyLayout.
                        if (page == 1) {
                            adapter.clearNotices();
                            boolean isEmptyDate = noticeResult.feedNotices.size() == 0;
                            if (isEmptyDate) {
                                listView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                            }
                        }

                        adapter.addNotices(noticeResult.feedNotices);
                        adapter.notifyDataSetChanged();
                        // For example a successful page 2 with 5 notices makes the next pull
                        // request page 3, while 0 notices keeps page at 2.
                        if (noticeResult.feedNotices.size() > 0) {
                            page++;
                        }
                    } else {
                        // A failure on the first page shows the empty layout; a failure on a later
                        // page leaves the items already shown in place.
                        if (page == 1) {
                            listView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            }
        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // mRootView persists across view recreation, so inflation, listeners and the adapter are
        // set up only the first time and the same view is returned after that.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_notice_like, container, false);
            emptyLayout =  (FrameLayout)mRootView.findViewById(R.id.notice_no_layout);
            listView = (PullToRefreshListView)mRootView.findViewById(R.id.like_list);
            // Only pulling from the end triggers a load, which is why the pull-down handler below
            // is empty.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public final void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                }

                @Override
                public final void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadNotices();
                }
            });
            adapter = new NoticeAdapter(getActivity());
            listView.setAdapter(adapter);
            mRootView.findViewById(R.id.message_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    act.onBackPressed();
                }
            });
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        dataReady = true;
        // loadNotices reads presenter, so it is assigned here before the first load below.
        presenter = NoticePresenter.getInstance();

        // The first request only starts while the fragment is visible to the user.
        if (getUserVisibleHint()) {
            if (!dataReady) {
                return;
            }
            if (dataRequested) {
                return;
            }

            showLoading();
            loadNotices();
            dataRequested = true;
        }
    }

    final void loadNotices() {
        // The callback forwards code and payload through a pooled Message to the handler, so the
        // adapter and views are only changed inside handleMessage.
        presenter.loadNotices("like", page, new AsyncActionCallback() {
            @Override
            public final void onResult(int code, Object object) {
                Message msg = Message.obtain();
                msg.obj = object;
                msg.what = 51;
                msg.arg1 = code;
                handler.sendMessage(msg);
            }
        });

    }
}
