/*
 * Shows the user's blacklist as a pull-to-refresh list that loads page by page and lets each entry
 * be unblocked. BlacklistManager callbacks only post messages to messageHandler, which updates the
 * adapter on the main thread. A result for page 1 replaces the list and any later page is
 * appended; the page field moves forward only when a page actually arrives. Unblocking removes the
 * row at the position captured when it was tapped, and the requesting flag keeps at most one page
 * request in flight.
 */
package com.cmcm.letter.view.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.message.RequestBlacklistMessage;
import com.cmcm.letter.util.BlacklistManager;
import com.cmcm.letter.view.BO.BlackUserInfo;
import com.cmcm.letter.view.adapter.BlacklistAdapter;
import com.cmcm.shorts.R;
import com.cmcm.shorts.utils.DimenUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.List;

// 黑名单列表页
public class BlacklistActivity extends BaseActivity implements
        BlacklistAdapter.OnBlacklistChangeListener,
        BlacklistAdapter.OnDialogChangeListener {

    /**
     * Supports both pull-down (reload from page 1) and pull-up (next page); every page result
     * clears its refresh indicator, whether or not the request succeeded.
     */
    PullToRefreshListView pullRefreshList;
    private ListView listView;
    private BlacklistAdapter adapter;
    /**
     * Made visible by onDeleteStarted and hidden by onDeleteFinished, which the adapter calls as
     * its dialog listener.
     */
    private View overlayView;
    private View footerView;

    /**
     * Does nothing for a null context, so callers need no check.
     */
    public static void launch(Context context) {
        if (context == null) { return; }
        context.startActivity(getBaseIntent(context, BlacklistActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        findViewById(R.id.iv_left_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleTextView = (TextView)findViewById(R.id.tv_title);
        titleTextView.setText(R.string.blacklist);
        titleTextView.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.tv_right_image2)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.tv_right_image)).setVisibility(View.GONE);


        overlayView = findViewById(R.id.overlay);
        pullRefreshList = (PullToRefreshListView) findViewById(R.id.listView);
        pullRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting to page 1 first makes the result clear the adapter instead of
                // appending.
                page = 1;
                loadPage(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Asks for the page after the last loaded one; page advances only when it arrives.
                loadPage(page + 1);
            }
        });
        listView = pullRefreshList.getRefreshableView();

        // Footer
        footerView = new View(this);
        // Builds a 1dp light grey line as the list footer, shown only while the list has rows (see
        // updateFooterVisibility).
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                                                    AbsListView.LayoutParams.MATCH_PARENT,
                                                    DimenUtils.dpToPx(1.0F));
        footerView.setLayoutParams(params);
        footerView.setBackgroundColor(Color.parseColor("#FFE0E0E0"));
        listView.addFooterView(footerView);

        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        adapter = new BlacklistAdapter(this);
        // Routes the adapter's unblock taps and dialog state back to this activity.
        adapter.blacklistListener = this;
        adapter.dialogListener = this;
        listView.setAdapter(adapter);

        // Runs once so the footer matches the new adapter's starting row count.
        updateFooterVisibility();
    }

    /**
     * Set before a page request and cleared in its callback; while true, loadPage returns at once,
     * so a pull during an in-flight request is dropped and its indicator clears when the earlier
     * result arrives.
     */
    private boolean requesting = false;
    /**
     * Last page successfully received; 0 until the first result, then taken from msg.arg2 of each
     * page message.
     */
    int page = 0;// 当前的页数
    /**
     * Created on the main thread, so handleMessage runs there; arg1 holds the callback's result
     * code (1 is success) and arg2 holds the page number or the row position.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // blacklist page loaded
                case 291:
                    pullRefreshList.onRefreshComplete();
                    if (msg.arg1 == 1) {
                        Object obj = msg.obj;
                        if (null != obj && obj instanceof RequestBlacklistMessage.Result) {
                            RequestBlacklistMessage.Result result = (RequestBlacklistMessage.Result) obj;
                            List<BlackUserInfo> users = result.blackUsers;
                            // 请求数据完成,更新UI
                            if (users != null) {
                                // Example: page 2 is loaded and a pull-up asks for 3; when page 3
                                // arrives, page becomes 3 and its rows are appended. A failed or
                                // null result leaves page at 2, so the next pull asks for 3 again.
                                page = msg.arg2;
                                if (page == 1) {
                                    adapter.clear();
                                }

                                if (adapter.users != null) {
                                    adapter.users.addAll(users);
                                    adapter.notifyDataSetChanged();
                                }

                                updateFooterVisibility();
                            }

                        }
                    }
                    break;
                // user removed from blacklist
                case 292: {
                    hideLoading();
                    if (msg.arg1 == 1) {
                        int position = msg.arg2;
                        if (adapter != null && adapter.users != null) {
                            // The position dates from the tap; an out-of-range value is ignored
                            // rather than letting remove throw.
                            if(position < 0) { return; }
                            if(position > adapter.users.size() - 1) { return; }
                            adapter.users.remove(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };
    private void loadPage(final int page) {
        // Offline, no request is made; if a pull gesture is showing, its indicator is cleared
        // after 1 second.
        if (!checkNetwork()) {
            if (pullRefreshList.isRefreshing()) {
                pullRefreshList.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pullRefreshList.onRefreshComplete();
                    }
                }, 1000);
            }
            return;
        }

        if (requesting) {
            return;
        }
        requesting = true;

        BlacklistManager.getInstance();
        BlacklistManager.requestBlacklist(page, new AsyncActionCallback() {
            @Override
            public void onResult(final int code, final Object obj) {
                // Cleared on the callback's thread, before the result reaches the handler.
                requesting = false;
                Message msg = messageHandler.obtainMessage(291);
                msg.arg1 = code;
                // The requested page travels with the result, not the page field; this is how the
                // handler decides between clearing and appending.
                msg.arg2 = page;
                msg.obj = obj;
                messageHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to the screen reloads from page 1 and replaces whatever was listed.
        page = 1;
        loadPage(page);
    }


    // 如果列表为空, 隐藏 footer view
    private void updateFooterVisibility() {
        // Hides the 1dp footer line when the adapter has no rows; called on create and after each
        // loaded page.
        if(adapter != null) {
            int count = adapter.getCount();
            if(footerView != null) {
                footerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adapter != null) {
            // Uses the same clear call that resets the list before page 1.
            adapter.clear();
        }
    }

    @Override
    public final void onUserDelete(final BlacklistAdapter.ClickItem item) {
        if (item != null) {
            if (item.user == null) { return; }
            // Offline taps are ignored without feedback.
            if (!checkNetwork()) { return; }

            // The loading indicator stays up until message 292 hides it, whether or not the
            // unblock succeeded.
            showLoading();
            BlacklistManager.getInstance();
            BlacklistManager.unblockUser(item.user.userId, new AsyncActionCallback() {

                @Override
                public void onResult(int code, Object obj) {
                    Message msg = messageHandler.obtainMessage(292);
                    msg.arg1 = code;
                    // The tapped row's position is the index removed once the unblock succeeds.
                    msg.arg2 = item.position;
                    messageHandler.sendMessage(msg);
                }
            });
        }
    }

    @Override
    public final void onDeleteStarted() {
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onDeleteFinished() {
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
    }

}
