/*
 * Shows the logged-in user's mutual friends in a pull-to-refresh list and filters them by nickname
 * as the user types. Paging uses a loading flag and a page counter: refresh resets page to 1, a
 * pull-up loads the current page, and each result reaches the handler together with the page it
 * was requested for. The handler appends results to the adapter and copies the adapter's whole
 * list into allFriends, which is the source for searches. Typing schedules a SearchRun on the same
 * handler after TIME_SEARCH; a newer keyword cancels the pending run, and the run rebuilds
 * filteredFriends and replaces the adapter content.
 */
package com.cmcm.user.personal.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.login.view.ui.ActCustomTitleLayout;
import com.cmcm.user.personal.PersonalDataMgr;
import com.cmcm.user.personal.adapter.MyFriendAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class MyFriendActivity extends BaseActivity {

    private ActCustomTitleLayout titleLayout;

    private EditText searchInput;
    PullToRefreshListView friendList;
    TextView emptyText;

    MyFriendAdapter adapter;
    private ProgressBar progressBar;

    /**
     * Starts at 0, but the refresh in onCreate sets it to 1 before the first request, so requests
     * are 1-based.
     */
    int page = 0;
    private boolean loading;

    /**
     * Latest text from the search box. A SearchRun reads this field when it runs, not the keyword
     * it was created with.
     */
    String keyword;

    /**
     * The most recently scheduled search. Its keyword is compared with new text to skip a repeated
     * search, and it is removed from the handler before a new one is posted.
     */
    SearchRun searchRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        titleLayout = (ActCustomTitleLayout) findViewById(R.id.layout_title);
        titleLayout.enableTitleBack().enableTitleText()
                .setTitleText(getString(R.string.mutual_friend));
        titleLayout.setOnComponentClicked(new ActCustomTitleLayout.OnComponentClicked() {
            @Override
            public void onComponentClick(byte componentId) {
                switch (componentId) {
                    case 2:
                        MyFriendActivity.this.finishActWithAnim();
                        break;
                    default:
                        break;
                }
            }
        });

        emptyText = (TextView) findViewById(R.id.friend_no_result);
        searchInput = (EditText) findViewById(R.id.friend_search_content);
        friendList = (PullToRefreshListView) findViewById(R.id.friend_list);
        friendList.setMode(PullToRefreshBase.Mode.BOTH);
        friendList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadFriends();
            }

        });
        adapter = new MyFriendAdapter(this);
        friendList.setAdapter(adapter);

        progressBar = (ProgressBar) findViewById(R.id.friend_progress_wait);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                keyword = s.toString();
                if (searchRunnable != null) {
                    // Text equal to the last scheduled search does nothing; for example, a change
                    // event that still leaves "ab" in the box posts no second search.
                    if (TextUtils.equals(searchRunnable.keyword, keyword)) {
                        return;
                    }
                    handler.removeCallbacks(searchRunnable);
                }
                // Resets paging so the next pull-up requests page 1 again; the search itself uses
                // only friends that are already loaded.
                page = 1;
                searchRunnable = new SearchRun(keyword) {
                    @Override
                    public void run() {
                        String current = MyFriendActivity.this.keyword;
                        // Does a case-insensitive substring match against every loaded friend,
                        // skipping the logged-in user's own uid. An empty keyword matches every
                        // nickname, so clearing the box restores the full loaded list minus the
                        // user's own entry.
                        filteredFriends.clear();
                        for (int n = 0; n < allFriends.size(); n++) {
                            if (allFriends.get(n).ainfo.nickName.toLowerCase()
                                    .contains(current.toLowerCase())) {
                                if (!allFriends.get(n).ainfo.uid
                                        .equals(AccountManager.getInstance().getUid())) {
                                    filteredFriends.add(allFriends.get(n));
                                }
                            }
                        }
                        // With no match, the list is hidden and the empty text is shown; otherwise
                        // the adapter's content is replaced by the matches.
                        if (filteredFriends.size() == 0) {
                            emptyText.setText(R.string.not_mutual_friend);
                            emptyText.setVisibility(View.VISIBLE);
                            friendList.setVisibility(View.GONE);
                        } else {
                            emptyText.setVisibility(View.GONE);
                            friendList.setVisibility(View.VISIBLE);
                            adapter.clear();
                            adapter.addFriends(filteredFriends);
                        }
                        adapter.notifyDataSetChanged();
                    }
                };
                // Each keystroke that changes the text within TIME_SEARCH ms of the previous one
                // cancels the earlier run, so only the latest text is filtered.
                handler.postDelayed(searchRunnable, TIME_SEARCH);
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        refresh();
    }

    final void refresh() {
        if (loading) {
            return;
        }
        page = 1;
        loadFriends();
    }

    /**
     * filteredFriends is rebuilt by every search; allFriends mirrors the adapter's friends after
     * each successful load.
     */
    List<AccountActionUtil.AnchorFriend> filteredFriends = new ArrayList<>();
    List<AccountActionUtil.AnchorFriend> allFriends = new ArrayList<>();

    final void loadFriends() {
        if (loading) {
            return;
        }
        loading = true;
        // Captured before the async call so the handler receives the page this request was for,
        // even if the search box resets page while the request is in flight.
        final int requestPage = page;
        // Requests pages of 20 friends for the logged-in uid. The callback only clears loading and
        // forwards the errCode, the requested page and the result to the handler.
        PersonalDataMgr.getInstance().getMutualFriends(new AsyncActionCallback() {
            @Override
            public void onResult(int errCode, Object obj) {
                loading = false;
                Message msg = handler.obtainMessage();
                msg.what = MSG_FRIENDS;
                msg.arg1 = errCode;
                msg.arg2 = requestPage;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        }, AccountManager.getInstance().getUid(), page, 20);
    }

    public static final int MSG_FRIENDS = 85;

    /**
     * Runnable that remembers the keyword it was created for, so afterTextChanged can recognise a
     * repeat of the same text.
     */
    public abstract static class SearchRun implements Runnable {
        protected String keyword;

        public SearchRun(String keyword) {
            this.keyword = keyword;
        }
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null || isFinishing() || isDestroyed()) {
                return;
            }
            switch (msg.what) {
                case MSG_FRIENDS:
                    progressBar.setVisibility(View.GONE);
                    friendList.onRefreshComplete();
                    // errCode 1 is success. Any other code shows the network error text and keeps
                    // the current list.
                    if (msg.arg1 == 1) {
                        emptyText.setVisibility(View.GONE);
                        @SuppressWarnings("unchecked")
                        List<AccountActionUtil.AnchorFriend> list = (List<AccountActionUtil.AnchorFriend>) msg.obj;
                        if (list == null) {
                            return;
                        }
                        // Advances page only on a non-empty result; for example, page 2 returning
                        // 20 items moves page to 3. An empty result leaves page where it is, for a
                        // retry.
                        if (!list.isEmpty()) {
                            page++;
                        }
                        // A page 1 result replaces the list instead of appending to it.
                        if (msg.arg2 == 1) {
                            adapter.clear();
                        }

                        boolean isEmptyList = (adapter.getCount() + list.size()) == 0;
                        if (isEmptyList) {
                            emptyText.setText(R.string.not_mutual_friend);
                            emptyText.setVisibility(View.VISIBLE);
                        } else {
                            emptyText.setVisibility(View.GONE);
                        }
                        // allFriends is rebuilt from the adapter after each append, so the search
                        // box filters everything loaded so far.
                        adapter.addFriends(list);
                        allFriends.clear();
                        allFriends.addAll(adapter.friends);
                        adapter.notifyDataSetChanged();

                    } else {
                        emptyText.setVisibility(View.VISIBLE);
                        emptyText.setText(R.string.notwork_error);

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Delay in milliseconds before typed text is filtered.
     */
    private static final int TIME_SEARCH = 100;
}
