/*
 * Lists comment notices in a pull-up-to-load list, paging through NoticePresenter with a 1-based
 * page counter. The root view is inflated once and kept in mRootView, so a recreated view keeps
 * the same list and adapter. onViewCreated sends the first request only when the fragment is
 * user-visible and none was sent before. Every presenter callback is packaged as a message with
 * what 34 and handled on the handler's looper, where page 1 replaces the adapter's contents and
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
 * 评论消息的fragment
 */

public class NoticeCommentFra extends BaseFra {
    private PullToRefreshListView commentList;
    private FrameLayout emptyLayout;
    private NoticeAdapter adapter;

    private NoticePresenter presenter;
    /**
     * Next page to request; starts at 1 and is incremented only after a successful, non-empty
     * page, so an empty or failed page is asked for again on the next pull.
     */
    private int page = 1;
    private boolean viewCreated;
    /**
     * Set once the first page is requested, so repeated onViewCreated calls on this instance do
     * not request again.
     */
    private boolean dataRequested;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflation and listener setup happen only once; later calls return the kept view
        // unchanged.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_notice_comment, container, false);
            emptyLayout = (FrameLayout) mRootView.findViewById(R.id.notice_no_layout);
            commentList = (PullToRefreshListView) mRootView.findViewById(R.id.comment_list);
            // Loading is triggered only by pulling from the end; pull-down does nothing.
            commentList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            commentList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadCommentNotices();
                }
            });
            adapter = new NoticeAdapter(getActivity());
            commentList.setAdapter(adapter);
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
        // Requests the first page at most once per instance and only while visible; a fragment
        // created hidden makes no request here.
        if (getUserVisibleHint() && viewCreated && !dataRequested) {
            showLoading();
            loadCommentNotices();
            dataRequested = true;
        }
    }

    /**
     * Created during construction, so messages are handled on the looper of the thread
     * constructing the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            // Late results are dropped once the activity is finishing or destroyed or the fragment
            // is detached, before any view is touched.
            if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 34:
                    // The refresh indicator and loading view are cleared whether the request
                    // succeeded or not.
                    commentList.onRefreshComplete();
                    hideLoading();
                    // arg1 holds the callback's action; success needs action 1 and a NoticeResult
                    // payload.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof NoticePresenter.NoticeResult) {
                        NoticePresenter.NoticeResult result = (NoticePresenter.NoticeResult) msg.obj;
                        // On page 1 old notices are cleared first; an empty first page shows the
                        // empty layout in place of the list.
                        if (page == 1) {
                            adapter.clearNotices();
                            if (result.feedNotices.size() == 0) {
                                commentList.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                commentList.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                            }
                        }
                        adapter.addNotices(result.feedNotices);
                        adapter.notifyDataSetChanged();
                        if (result.feedNotices.size() > 0) {
                            page++;
                        }
                    } else {
                        // Failure on the first page shows the empty layout; failure on a later
                        // page leaves the loaded notices in place.
                        if (page == 1) {
                            commentList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Requests the current page of "comment" notices; the callback only forwards action and result
     * as a message, leaving all view work to the handler.
     */
    final void loadCommentNotices() {
        presenter.loadNotices("comment", page, new AsyncActionCallback() {
            @Override
            public void onResult(int action, Object result) {
                Message n = Message.obtain();
                n.obj = result;
                n.what = 34;
                n.arg1 = action;
                handler.sendMessage(n);
            }
        });
    }
}
