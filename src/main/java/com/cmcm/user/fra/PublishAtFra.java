/*
 * Shows the followed accounts of the user passed in the arguments, with a search box that swaps
 * the list for server search results. Network callbacks only post Messages, 201 for the follow
 * list and 202 for search. The handler then updates the shared FollowAdapter on its own thread.
 * The keyword is stored URL-encoded, and an empty keyword means follow-list mode. Text edits
 * schedule a debounced SearchRunner. Pull-down reloads page 1 of the current mode, and pull-up
 * fetches the next page. anchorFriends caches the follow list so that clearing the search restores
 * it without a request.
 */
package com.cmcm.user.fra;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cmcm.BloodEyeApplication;
import com.cmcm.cmlive.activity.PublishShortVideoActivity;
import com.cmcm.cmlive.activity.VideoEditActivity;
import com.cmcm.cmlive.activity.fragment.EditBaseFra;
import com.cmcm.discovery.model.SearchRunner;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.adapter.FollowAdapter;
import com.cmcm.user.login.view.activity.LoginMainActivity;
import com.cmcm.view.presenter.NoNetViewPresenter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the three search-bar buttons and as the refresh listener for both
 * pull directions.
 */
public class PublishAtFra extends EditBaseFra implements View.OnClickListener, PullToRefreshBase.OnRefreshListener2 {

    /**
     * Values for showEmptyTip: 0 hides the tip, 1 shows the search no-result text, and any other
     * value shows the empty-following text.
     */
    private static final int EMPTY_TIP_TYPE_HIDE = 0;
    private static final int EMPTY_TIP_TYPE_SEARCH = 1;
    private static final int EMPTY_TIP_TYPE_NO_ITEM = 2;

    private PullToRefreshListView refreshListView;
    private ListView listView;
    private View rootView;

    private View searchBackView;
    View searchCancelView;
    View searchDeleteView;
    View searchLoadingView;
    private TextView noResultText;
    EditText searchEdit;

    private NoNetViewPresenter noNetPresenter;

    FollowAdapter followAdapter;
    /**
     * Copy of every follow-list row loaded so far, rebuilt by the 201 branch and put back into the
     * adapter when the search keyword becomes empty.
     */
    private List<AccountActionUtil.AnchorFriend> anchorFriends = new ArrayList<>();

    /**
     * 1-based page of the current search; each text change resets it to 1, and a failed request
     * steps it back.
     */
    int searchPage = 1;
    private boolean hasMore = true;
    /**
     * Set while a follow-list request is in flight so loadFollowers drops overlapping calls; the
     * callback clears it before posting its result.
     */
    private boolean loading = false;
    /**
     * Trimmed search text after URL encoding, or "" when encoding fails or the box is blank; empty
     * selects follow-list mode in the pull handlers.
     */
    String keyword = "";
    private int followPage = 1;
    private String uid;
    private AccountInfo accountInfo;
    /**
     * The pending debounced search; its query is compared with keyword so that an edit which
     * leaves the keyword unchanged schedules nothing.
     */
    SearchRunner searchRunner;

    /**
     * Created without a Looper argument, so it runs on the thread that builds the fragment;
     * network callbacks post here instead of touching views themselves.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            final int resultCode;
            switch (msg.what) {
                case 202:
                    refreshListView.onRefreshComplete();
                    searchLoadingView.setVisibility(View.GONE);

                    resultCode = msg.arg1;
                    // arg1 of 1 marks success; any other code, or a payload that is not a
                    // SearchResult, goes to the failure branch.
                    if (resultCode == 1 && msg.obj != null && msg.obj instanceof AccountActionUtil.SearchResult) {
                        noNetPresenter.hideNoNet();
                        AccountActionUtil.SearchResult result = (AccountActionUtil.SearchResult) msg.obj;
                        List<AccountActionUtil.SearchUserInfo> userInfos = result.users;

                        // Drops replies for an outdated keyword: the reply carries raw text, so it
                        // is encoded before comparing. If the user typed "ab" then "abc", a late
                        // reply for "ab" is ignored.
                        if (!TextUtils.equals(keyword, urlEncode(result.keyword))) {
                            return;
                        }

                        // Only an empty first page shows the no-result tip; an empty later page
                        // leaves the rows already shown.
                        if (searchPage == 1 && userInfos.size() == 0) {
                            showEmptyTip(EMPTY_TIP_TYPE_SEARCH);
                        } else {
                            showEmptyTip(EMPTY_TIP_TYPE_HIDE);
                            hasMore = !(result.nextPage != 1);
                        }

                        // Page 1 replaces the list, while later pages append to it.
                        if (searchPage == 1) {
                            followAdapter.clear();
                        }
                        followAdapter.keyword = keyword;
                        followAdapter.addFriends(toAnchorFriends(userInfos));
                        followAdapter.notifyDataSetChanged();
                    } else {
                        // Rolls the page back so the next pull-up asks for the same page again: if
                        // page 3 fails, searchPage returns to 2 and the next pull-up requests 3.
                        if (searchPage > 1) {
                            searchPage--;
                        }
                        Toast.makeText(BloodEyeApplication.getInstance(), R.string.market_no_net_content, Toast.LENGTH_LONG).show();
                    }
                    break;
                case 201:
                    hideLoading();
                    // Ends the pull animation for both success and failure.
                    refreshListView.onRefreshComplete();

                    resultCode = msg.arg1;
                    if (resultCode == 1) {
                        noNetPresenter.hideNoNet();

                        List<AccountActionUtil.AnchorFriend> list = (List<AccountActionUtil.AnchorFriend>) msg.obj;
                        if (list != null) {
                            if (followPage == 1) {
                                followAdapter.clear();
                            }

                            list.size();
                            followAdapter.getCount();

                            followAdapter.keyword = "";
                            followAdapter.addFriends(list);
                            followAdapter.notifyDataSetChanged();

                            // Copies the adapter's full list, not just this page, so the cache
                            // holds every page loaded so far.
                            anchorFriends.clear();
                            anchorFriends.addAll(followAdapter.friends);

                            // Only an empty first page shows the no-following tip.
                            if (followPage == 1 && list.size() == 0) {
                                showEmptyTip(EMPTY_TIP_TYPE_NO_ITEM);
                            }
                        }
                    } else {
                        // Same rollback as for search, so a failed page is requested again on the
                        // next pull-up.
                        if (followPage > 1) {
                            followPage--;
                        }
                        // Shows the no-network view only when there are no rows; otherwise the
                        // loaded rows stay visible.
                        if (followAdapter.getCount() == 0) {
                            noNetPresenter.showNoNet();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dirty = true;
        // Keeps the keyboard hidden on entry and pans the window instead of resizing it when the
        // keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Bundle arguments = getArguments();
        // Assumes arguments were set; uid stays null when no accountInfo was passed.
        accountInfo = arguments.getParcelable("accountInfo");
        if(accountInfo != null){
            uid = accountInfo.uid;
        }
    }

    @Override
    public final void onPrepare() {
        super.onPrepare();
        if(act != null && act instanceof VideoEditActivity){
            runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    ((VideoEditActivity)act).showPublishWithAccount(null);
                }
            }, 100);
        }else if(act != null && act instanceof PublishShortVideoActivity){
            runOnUiThreadDelay(new Runnable() {
                @Override
                public void run() {
                    ((PublishShortVideoActivity)act).bindAccount(null);
                }
            }, 100);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registers on every view creation, paired with the unregister in onDestroyView so the two
        // calls stay balanced across view rebuilds.
        EventBus.getDefault().register(this);
        // rootView is reused when the view is rebuilt, so inflation, listener wiring and the first
        // load happen once per fragment instance.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fra_publish_at_list, container, false);

            searchBackView = rootView.findViewById(R.id.search_back);
            searchBackView.setOnClickListener(this);

            searchCancelView = rootView.findViewById(R.id.search_cancel);
            searchCancelView.setOnClickListener(this);

            searchDeleteView = rootView.findViewById(R.id.search_delete);
            searchDeleteView.setOnClickListener(this);

            searchLoadingView = rootView.findViewById(R.id.search_loading);
            noResultText = (TextView) rootView.findViewById(R.id.search_no_result);

            searchEdit = (EditText) rootView.findViewById(R.id.search_edit);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // For example, typing " a b " stores "a+b", because URLEncoder turns
                        // spaces into "+" after the trim.
                        keyword = URLEncoder.encode(s.toString().trim(), "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        keyword = "";
                    }
                    // Any edit restarts paging, even if the debounce below schedules nothing.
                    searchPage = 1;

                    // Debounce: schedule a new search only when the keyword changed
                    if (searchRunner == null || !TextUtils.equals(searchRunner.query, keyword)) {
                        // Cancels the earlier runner so that, of several edits within 200 ms, only
                        // the last one searches.
                        if (searchRunner != null) {
                            handler.removeCallbacks(searchRunner);
                        }

                        searchLoadingView.setVisibility(View.VISIBLE);
                        showEmptyTip(EMPTY_TIP_TYPE_HIDE);
                        followAdapter.clear();
                        followAdapter.notifyDataSetChanged();
                        // The runner records the keyword as its query, but run() reads the field
                        // at run time and searches the latest keyword.
                        searchRunner = new SearchRunner(keyword) {
                            @Override
                            public void run() {
                                searchUsers(PublishAtFra.this.keyword);
                            }
                        };
                        handler.postDelayed(searchRunner, 200);
                    }

                    // Uses the untrimmed length, so a box holding only spaces shows the delete
                    // button while the keyword is "".
                    if (s.length() > 0) {
                        searchDeleteView.setVisibility(View.VISIBLE);
                    } else {
                        showEmptyTip(EMPTY_TIP_TYPE_HIDE);
                        searchDeleteView.setVisibility(View.GONE);
                    }
                }
            });
            searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Logged-out users are sent to login whenever the box gains focus, and focus
                    // is dropped; losing focus does nothing in that state.
                    if (!AccountManager.getInstance().isLoggedIn()) {
                        if (hasFocus) {
                            searchEdit.clearFocus();
                            LoginMainActivity.startWithParam(getActivity(), 0, 1);
                        }
                        return;
                    }
                    searchCancelView.setVisibility(hasFocus ? View.VISIBLE : View.GONE);
                    // Losing focus hides the keyboard, the tip and the spinner, but keeps the
                    // keyword and the listed rows.
                    if (!hasFocus) {
                        hideKeyboard();
                        showEmptyTip(EMPTY_TIP_TYPE_HIDE);
                        searchLoadingView.setVisibility(View.GONE);
                    }
                }
            });
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Every editor action only closes the keyboard and consumes the event; the
                    // text watcher drives the search.
                    hideKeyboard();
                    return true;
                }
            });

            refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.followers_list);
            // BOTH enables pull-down (reload) and pull-up (next page).
            refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            refreshListView.setOnRefreshListener(this);
            listView = refreshListView.getRefreshableView();
            followAdapter = new FollowAdapter(act);
            followAdapter.setPageAndFollowType(FollowFra.PageType.ME_TAG, FollowFra.FollowType.FOLLOWING);
            listView.setAdapter(followAdapter);

            noNetPresenter = new NoNetViewPresenter(rootView.findViewById(R.id.no_net_layout_view));
            noNetPresenter.init();
            noNetPresenter.setOnRetryClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry always reloads the follow list at the current followPage, whatever the
                    // keyword.
                    searchPage = 1;
                    loadFollowers();
                }
            });

            showLoading();
            loadFollowers();
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Any type other than the two named constants falls through to the empty-following text.
     */
    private final void showEmptyTip(int type) {
        if (type == EMPTY_TIP_TYPE_HIDE) {
            noResultText.setVisibility(View.GONE);
        } else {
            if (type == EMPTY_TIP_TYPE_SEARCH) {
                noResultText.setVisibility(View.VISIBLE);
                noResultText.setText(R.string.search_no_result);
            } else {
                noResultText.setVisibility(View.VISIBLE);
                noResultText.setText(R.string.following_no_tip_my);
            }
        }
    }

    /**
     * Called by EventBus on the main thread; the followed flag is passed to the adapter, and
     * events that arrive before the view exists are ignored.
     */
    public void onEventMainThread(FollowAdapter.FollowAdapterMsg msg) {
        if (followAdapter != null) {
            followAdapter.setSelectedFollowed(msg.followed);
        }
    }

    /**
     * Catches any exception, for example when the fragment has no activity, so failing to hide the
     * keyboard only logs.
     */
    final void hideKeyboard() {
        try {
            InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final void searchUsers(String key) {
        // Only the debounced runner passes an empty key, because the pull handlers check the
        // keyword first. The follow list is then restored from the cache without a request.
        if (TextUtils.isEmpty(key)) {
            searchLoadingView.setVisibility(View.GONE);
            searchRunner.query = "";
            followAdapter.clear();
            followAdapter.keyword = "";
            followAdapter.addFriends(anchorFriends);
            followAdapter.notifyDataSetChanged();
            if (anchorFriends.size() == 0) {
                showEmptyTip(EMPTY_TIP_TYPE_NO_ITEM);
            }
            return;
        }
        // Requests the current searchPage; the callback may run off the main thread, so it only
        // posts message 202.
        AccountActionUtil.search(key, searchPage, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                Message msg = handler.obtainMessage();
                msg.what = 202;
                msg.arg1 = result;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });
    }

    final void loadFollowers() {
        // A call made while a request is in flight is dropped, not queued.
        if (loading) return;
        loading = true;

        // Fetches 20 rows per page for uid; the reply is handled by the 201 branch.
        AccountActionUtil.getFriendShipList(2, uid, followPage, 20, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                loading = false;

                Message msg = handler.obtainMessage(201);
                msg.arg1 = result;
                msg.obj = obj;
                handler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // A non-empty keyword reloads search page 1; otherwise the follow list reloads from page
        // 1.
        if(!TextUtils.isEmpty(keyword)){
            searchPage = 1;
            searchUsers(keyword);
        } else {
            followPage = 1;
            loadFollowers();
        }
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        if(!TextUtils.isEmpty(keyword)){
            // Search mode advances the page without an in-flight check.
            searchPage = searchPage + 1;
            searchUsers(keyword);
        } else if (!loading) {
            followPage = followPage + 1;
            loadFollowers();
        }
    }

    @Override
    public void onDestroyView() {
        // Balances the register call in onCreateView so a rebuilt view does not register twice.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.search_back:
                // The back button runs the same delayed host call as onPrepare.
                onPrepare();
                break;
            case R.id.search_cancel:
                // Clearing the text makes the watcher compute an empty keyword, and its runner
                // restores the cached follow list.
                searchEdit.setText("");
                searchEdit.clearFocus();
                hideKeyboard();
                break;
            case R.id.search_delete:
                searchEdit.setText("");
                break;
            default:
        }
    }

    /**
     * Builds one AnchorFriend per search user with a new AccountInfo holding uid, avatar URL,
     * nickname, gender and verified flag; gender is stored as String.valueOf text. An empty input
     * gives an empty list.
     */
    public static List<AccountActionUtil.AnchorFriend> toAnchorFriends(List<AccountActionUtil.SearchUserInfo> searchUserInfos) {
        List<AccountActionUtil.AnchorFriend> anchorFriends = new ArrayList<>();
        for (int i = 0; i < searchUserInfos.size(); i++) {
            AccountActionUtil.AnchorFriend anchorFriend = new AccountActionUtil.AnchorFriend();
            anchorFriend.ainfo = new AccountInfo();
            anchorFriend.ainfo.uid = searchUserInfos.get(i).uid;
            anchorFriend.ainfo.headImgUrl = searchUserInfos.get(i).faceUrl;
            anchorFriend.ainfo.nickName = searchUserInfos.get(i).nickName;
            anchorFriend.ainfo.gender = String.valueOf(searchUserInfos.get(i).gender);
            anchorFriend.ainfo.is_verified = searchUserInfos.get(i).verified;
            anchorFriends.add(anchorFriend);
        }
        return anchorFriends;
    }

    /**
     * Encodes the same way as the text watcher so reply keywords compare equal to the stored
     * keyword; returns "" if UTF-8 is unsupported.
     */
    private static String urlEncode(String key) {
        try {
            return URLEncoder.encode(key, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
