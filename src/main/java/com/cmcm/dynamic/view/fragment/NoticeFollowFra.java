/*
 * Lists the greet messages held by the shared MsgPresenter, page by page. onViewCreated installs a
 * refresh listener on the presenter; if the fragment is visible at that point, it also clears the
 * presenter's data and requests the first page. Pull-up and some EventBus messages request more.
 * Both listener callbacks post message 51 to a Handler, which binds the adapter to the presenter's
 * list, toggles the empty view and records the next page. onDestroyView detaches the listener,
 * stores a timestamp and asks both presenters to refresh their data.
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
import android.widget.TextView;

import com.cm.crash.ServiceConfigManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.dynamic.view.adapter.DyanmicFollowAdapter;
import com.cmcm.letter.Presenter.MsgNoticePresenter;
import com.cmcm.letter.Presenter.MsgPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.view.BO.MsgBO;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.user.fra.BaseFra;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.util.List;

public class NoticeFollowFra extends BaseFra {

    /**
     * 上次请求的页面
     */
    private int page = 0;

    private DyanmicFollowAdapter adapter;
    private PullToRefreshListView likeList;
    private FrameLayout emptyLayout;
    private TextView emptyText;
    private TextView backView;

    /**
     * Set in onViewCreated and never cleared, so the later check on it always passes.
     */
    private boolean viewCreated;

    // 获取信件消息数据
    private MsgPresenter msgPresenter;

    /**
     * Never reset, so the first reset-and-load in onViewCreated runs at most once per fragment
     * instance, even when the view is recreated.
     */
    private boolean dataRequested;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Registered on every onCreateView and unregistered in onDestroyView, so the two calls
        // must stay paired; onEventMainThread is the subscriber method.
        EventBus.getDefault().register(this);
        // The root view is inflated once and reused, so the list, adapter and listeners are set up
        // only on the first call.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.fragment_notice_like, container, false);
            emptyLayout = (FrameLayout) mRootView.findViewById(R.id.notice_no_layout);
            emptyText = (TextView) mRootView.findViewById(R.id.tv_empty_show);
            emptyText.setText(getString(R.string.notice_no_new_fans));
            likeList = (PullToRefreshListView) mRootView.findViewById(R.id.like_list);
            // Only pull-up is enabled: onPullDownToRefresh is empty, and pull-up requests the
            // current page.
            likeList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            likeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    loadMessages();
                }
            });
            adapter = new DyanmicFollowAdapter(getActivity());
            likeList.setAdapter(adapter);

            backView = (TextView) mRootView.findViewById(R.id.message_back);
            backView.setText(R.string.fans);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NoticeFollowFra.this.act.onBackPressed();
                }
            });
        }


        return mRootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        viewCreated = true;
        // The presenter is a singleton, so this listener replaces any other installed one, and
        // onDestroyView must null it again.
        msgPresenter = MsgPresenter.getInstance();
        msgPresenter.greetRefreshListener = greetRefreshListener;
        // The presenter's greet data is cleared and its counter set to 0 only when the fragment is
        // visible at view creation. The first load then starts from an empty list, with page still
        // 0 in a new instance.
        if (getUserVisibleHint() && viewCreated && !dataRequested) {
            msgPresenter.greetAddedCount = 0;
            msgPresenter.greetData.clearMsgs();
            showLoading();
            loadMessages();
            dataRequested = true;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
        // Stores the current time in milliseconds under greet_msg_show_time.
        ServiceConfigManager.getInstance(BloodEyeApplication.getInstance()).setLongPref("greet_msg_show_time", (System.currentTimeMillis()));
        // With the listener detached, the presenter can no longer post to this handler after the
        // view is gone.
        msgPresenter.greetRefreshListener = null;
        MsgPresenter.getInstance().loadMomentMessages();
        MsgNoticePresenter.getInstance().clearFollowers();
        MsgNoticePresenter.getInstance().notifyViews();
    }

    /**
     * EventBus delivers this on the main thread. It reloads the current page only when msgStatus
     * is 2, followStatus is 50003 and the message type is 2, all at once.
     */
    public void onEventMainThread(DataController.PureMsg event) {
        int contentType = event.baseMessage.type;
        if (event.baseMessage.msgStatus == 2
                && event.userInfo.followStatus == 50003
                && contentType == 2) {
            loadMessages();
        }
    }

    /**
     * Both callbacks do the same thing: post message 51, so the handler re-reads greetData on its
     * own thread whichever event fired.
     */
    private MsgPresenter.OnGreetRefreshListener greetRefreshListener = new MsgPresenter.OnGreetRefreshListener() {
        @Override
        public void onGreetRefresh() {
            Message msg = Message.obtain();
            msg.what = 51;
            handler.sendMessage(msg);
        }

        @Override
        public void onGreetLoaded() {
            Message msg = Message.obtain();
            msg.what = 51;
            handler.sendMessage(msg);
        }
    };

    /**
     * handler处理主线程消息
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The handler is created without a Looper, so it uses the looper of the thread that
            // builds the fragment. These guards drop messages once the activity is gone, finishing
            // or destroyed, or the fragment is detached.
            if (msg == null || getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) {
                return;
            }
            if (!isAdded()) {
                return;
            }
            switch (msg.what) {
                case 51: {
                    likeList.onRefreshComplete();
                    hideLoading();
                    // With non-empty data, while page is 0 the old items are cleared and msgList
                    // decides between list and empty view. The adapter then takes the presenter's
                    // list itself as items, so it shows exactly what the presenter holds rather
                    // than appending to its own copy.
                    if (msgPresenter.greetData != null && msgPresenter.greetData.size() > 0) {
                        if (page == 0) {
                            adapter.items.clear();
                            //无数据时，显示空图
                            boolean isEmpty = msgPresenter.greetData.msgList.size() == 0;
                            if (isEmpty) {
                                likeList.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            } else {
                                likeList.setVisibility(View.VISIBLE);
                                emptyLayout.setVisibility(View.GONE);
                            }
                        }
                        List<MsgBO> msgList = msgPresenter.greetData.msgList;
                        if (msgList != null) {
                            adapter.items = msgList;
                        }
                        adapter.notifyDataSetChanged();
                        // Example: after the presenter reports greetAddedCount 30, the next
                        // pull-up calls loadGreetPage(30, 30), or loadGreetPage(30, 2) when
                        // hasConflictA is set.
                        page = msgPresenter.greetAddedCount;
                    } else {
                        // With no data, the empty view is shown only while page is 0; a later
                        // empty reply leaves the current list in place.
                        if (page == 0) {
                            likeList.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
            }
        }
    };

    /**
     * Does nothing until onViewCreated has assigned msgPresenter, so an earlier pull or event is
     * dropped.
     */
    final void loadMessages() {
        if (msgPresenter == null) {
            return;
        }
        if (CommonConflict.hasConflictA) {
            msgPresenter.loadGreetPage(page, 2);
        } else {
            msgPresenter.loadGreetPage(page, 30);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Redraws the rows when the fragment is shown again, but only once the adapter exists.
        if (!hidden && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Lets callers redraw the rows; does nothing before onCreateView has built the adapter.
     */
    public final void refresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
