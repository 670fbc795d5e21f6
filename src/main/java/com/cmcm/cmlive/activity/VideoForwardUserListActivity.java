/*
 * Shows the users a video can be forwarded to: recent chat sessions first, then a paged list of
 * followed users, with a search box that switches the list to keyword results. Data arrives by a
 * chain of requests: loadFollowList fetches sessions, its handler case builds session rows into
 * attentionList and then calls loadAttentionMessage, and that handler case adds header rows and
 * the first page before pushing the whole list into the adapter. Search requests go through
 * searchUsers and return as their own message. All request callbacks post to the one handler, so
 * list and view changes happen there. The page, nextCursor, loadingMore, keyword and the two
 * failure flags are shared by the handler, the load-more listener and the text watcher.
 */
package com.cmcm.cmlive.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cm.common.http.HttpManager;
import com.cmcm.cmlive.activity.adapter.VideoForwardAttentionAdapter;
import com.cmcm.cmlive.activity.bean.VideoForwardAttentionList;
import com.cmcm.cmlive.activity.dialog.VideoForwardDialog;
import com.cmcm.cmlive.activity.model.VideoForwardAttentionMsg;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.IMSession;
import com.cmcm.recyclelibrary.RefreshRecyclerView;
import com.cmcm.recyclelibrary.listener.OnLoadMoreListener;
import com.cmcm.recyclelibrary.manager.RecyclerMode;
import com.cmcm.recyclelibrary.manager.RecyclerViewManager;
import com.cmcm.recyclelibrary.manager.RefreshRecyclerAdapterManager;
import com.cmcm.recyclelibrary.widget.RotateLoadingLayout;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.tag.SearchMessage;
import com.cmcm.util.NetworkUtil;
import com.welsalia.xbean.XListData;

import java.util.ArrayList;

/**
 * The activity passes itself to the adapter as the VideoFinish callback, so the adapter can close
 * the screen or toggle the loading view.
 */
public class VideoForwardUserListActivity extends BaseActivity implements View.OnClickListener, VideoForwardDialog.VideoFinish {

    /**
     * Message codes that tell the handler which request a result came from: sessions, one page of
     * followed users, or one page of search results.
     */
    private static final int FOLLOW_MESSAGE_MSG = 1000;
    private static final int ATTENTION_LIST_MSG = 2000;
    private static final int SEACH_MESSAGE_MSG = 3000;

    private String captureUrl;
    private String videoId;
    private String feedId;

    private FrameLayout backButton;
    private RefreshRecyclerView recyclerView;
    VideoForwardAttentionAdapter adapter;
    private EditText mSearchView;            //搜索
    TextView searchHint;
    private RelativeLayout recyclerViewLayout;   //recycle loading
    private RelativeLayout mNoResultCenter; //search_no_result_tv
    private LinearLayout emptyLayout; /* 最顶层的网络错误界面 */
    private TextView refreshButton; /* 刷新 */
    boolean loadingMore; //标识，正在加载
    int nextCursor = 0;       //下一个的标记,默认为0,0的话,则到了数据的底
    int page = 1; //默认页码
    String keyword = ""; //搜索关键字
    /**
     * Holds the merged rows for page 1 only (session header, sessions, divider, follow header,
     * followed users); later pages bypass it and go straight to the adapter.
     */
    VideoForwardAttentionList attentionList = new VideoForwardAttentionList(); //列表数据类

    /**
     * attentionFailed is set when the session query fails and searchFailed when the followed-users
     * request fails; the error layout is shown only when both are true.
     */
    private boolean attentionFailed = false;
    private boolean searchFailed = false;

    /**
     * The extra keys here must match the ones read back in onCreate.
     */
    public static void start(Context context, String captureUrl, String videoId, String feedId) {
        Intent intent = new Intent(context, VideoForwardUserListActivity.class);
        intent.putExtra("intent_cattureurl", captureUrl);
        intent.putExtra("intent_video_id", videoId);
        intent.putExtra("intent_feed_id", feedId);
        context.startActivity(intent);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SEACH_MESSAGE_MSG: // 搜索，注意如果有数据展示的时候需要比较返回的搜索关键字
                    setLoadingMore(false);
                    setSearchLoading(false);
                    // arg1 carries the request's errorCode, and 1 is treated as success.
                    if (msg.arg1 == 1) {
                        if (msg.obj != null && msg.obj instanceof AccountActionUtil.SearchResult) {
                            AccountActionUtil.SearchResult result = (AccountActionUtil.SearchResult) msg.obj;
                            // A result is used only if its keyword still equals the current text.
                            // For example, typing "ab" after "a" drops a late reply for "a",
                            // because keyword is now "ab".
                            if (!TextUtils.isEmpty(keyword) && keyword.equals(result.keyword)) {
                                VideoForwardAttentionList myFriendList = new VideoForwardAttentionList();
                                // The server's next-page value becomes nextCursor; when it is 0
                                // the load-more listener stops asking for pages.
                                myFriendList.cursor = nextCursor = result.nextPage;
                                for (int i = 0; i < result.users.size(); i++) {
                                    VideoForwardAttentionList.AttentionBean attentionBean = new VideoForwardAttentionList.AttentionBean();
                                    attentionBean.userId = result.users.get(i).uid;
                                    attentionBean.nickname = result.users.get(i).nickName;
                                    attentionBean.avatarUrl = result.users.get(i).faceUrl;
                                    // Search rows use status 2 with fromType 1; session rows use
                                    // status 2 with fromType 2.
                                    attentionBean.status = 2;
                                    attentionBean.fromType = 1;
                                    attentionBean.level = result.users.get(i).level;
                                    myFriendList.attentions.add(attentionBean);
                                }
                                // A first page replaces the list; later pages are appended.
                                if (page == 1) {
                                    adapter.clearItems();
                                }
                                adapter.highlightKeyword = result.keyword;
                                // Only an empty first page shows the no-result view; an empty
                                // later page just appends nothing.
                                if (page == 1 && myFriendList.attentions.size() <= 0) {
                                    emptyLayout.setVisibility(View.GONE);
                                    setNoResultVisible(true);
                                } else {
                                    adapter.appendItems(myFriendList.attentions);
                                    setNoResultVisible(false);
                                }
                            }
                        }
                    } else if (page > 1) {
                        page--;
                    }
                    break;
                case FOLLOW_MESSAGE_MSG:
                    // After the session rows are built, dividerPosition is the index of the last
                    // row so far: 3 sessions give a header plus 3 rows, so 3; no sessions give -1.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof XListData) {
                        ArrayList imSessionList = ((XListData) msg.obj).getList();

                        if (imSessionList.size() > 0) {

                            VideoForwardAttentionList.AttentionBean attentionBean = new VideoForwardAttentionList.AttentionBean();
                            // An status 1 row is placed before the session rows, and only when
                            // there is at least one session.
                            attentionBean.status = 1;
                            attentionList.attentions.add(attentionBean);

                            // Entries that are not IMSession are skipped, so the row count can be
                            // lower than the list size.
                            for (int i =0; i< imSessionList.size(); i++) {
                                if (imSessionList.get(i) instanceof IMSession) {
                                    IMSession imSession = (IMSession) imSessionList.get(i);
                                    VideoForwardAttentionList.AttentionBean bean = new VideoForwardAttentionList.AttentionBean();
                                    bean.status = 2;
                                    bean.userId = imSession.sessionUserInfo.userId;
                                    bean.nickname = imSession.sessionUserInfo.userNickName;
                                    bean.avatarUrl = imSession.sessionUserInfo.icon;
                                    bean.fromType = 2;
                                    attentionList.attentions.add(bean);
                                }
                            }

                        }
                        // 会话部分最后一项的位置
                        adapter.dividerPosition = attentionList.attentions.size() - 1;
                    } else {
                        attentionFailed = true;
                    }
                    // The followed-users request is made whether the session query worked or not,
                    // so the chain always reaches ATTENTION_LIST_MSG.
                    loadAttentionMessage();

                    break;
                case ATTENTION_LIST_MSG:
                    // If the user started typing before this reply arrived, it is dropped so it
                    // cannot overwrite search results.
                    if (!TextUtils.isEmpty(keyword)) {
                        break;
                    }
                    setLoadingMore(false);
                    setSearchLoading(false);
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof VideoForwardAttentionList) {
                        VideoForwardAttentionList newEntity = (VideoForwardAttentionList) msg.obj;

                        // Updated before any row checks, so load-more uses the cursor from the
                        // latest page even when that page is empty.
                        nextCursor = newEntity.cursor;
                        // The status 4 row separates the two parts. It is added only when both
                        // the session part and this first page have rows.
                        if (page == 1 && attentionList.attentions.size() >0 && newEntity.attentions.size() > 0) {
                            VideoForwardAttentionList.AttentionBean attentionBean = new VideoForwardAttentionList.AttentionBean();
                            attentionBean.status = 4;
                            attentionList.attentions.add(attentionBean);
                        }
                        // The status 3 row and the first page of followed users go into
                        // attentionList only on page 1.
                        if (page == 1 && newEntity.attentions.size() > 0) {
                            VideoForwardAttentionList.AttentionBean attentionBean = new VideoForwardAttentionList.AttentionBean();
                            attentionBean.status = 3;
                            attentionList.attentions.add(attentionBean);
                            attentionList.attentions.addAll(newEntity.attentions);
                        }
                        if (page > 1 && newEntity.attentions.size() > 0) {
                                adapter.appendItems(newEntity.attentions);
                        }
                    } else {
                        searchFailed = true;
                        // A failed later page rolls page back and stops here, leaving the current
                        // list as it is.
                        if (page > 1) {
                            page--;
                            break;
                        }
                    }
                    // On page 1 the adapter is rebuilt from attentionList. For example, if
                    // sessions load but are empty and the followed-users request fails, only
                    // searchFailed is true, so the no-result view is shown and not the error
                    // layout.
                    if (page == 1) {
                        adapter.clearItems();
                        if (attentionList.attentions.size()>0) {
                            adapter.appendItems(attentionList.attentions);
                            emptyLayout.setVisibility(View.GONE);
                            setNoResultVisible(false);
                        } else {
                            if (attentionFailed && searchFailed){
                                emptyLayout.setVisibility(View.VISIBLE);
                                setNoResultVisible(false);
                            }else {
                                emptyLayout.setVisibility(View.GONE);
                                setNoResultVisible(true);
                            }
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_forward_user_list);
        if (getIntent() != null) {
            captureUrl = getIntent().getStringExtra("intent_cattureurl");
            videoId = getIntent().getStringExtra("intent_video_id");
            feedId = getIntent().getStringExtra("intent_feed_id");
        }

        backButton = (FrameLayout) findViewById(R.id.header_tab_back);
        backButton.setOnClickListener(this);

        recyclerView = (RefreshRecyclerView) findViewById(R.id.list_recycler);
        recyclerView.setNestedScrollingEnabled(true);
        recyclerView.setNestedScroll(true);
        // The adapter gets the capture URL and the video and feed ids from the intent, so the
        // extras must be read before this line.
        adapter = new VideoForwardAttentionAdapter(this, captureUrl, videoId, feedId, this);
        mSearchView = (EditText) findViewById(R.id.search_edit);
        searchHint = (TextView) findViewById(R.id.seach_hint);
        recyclerViewLayout = (RelativeLayout) findViewById(R.id.search_loading);
        mNoResultCenter = (RelativeLayout) findViewById(R.id.search_no_result_tv);
        emptyLayout = (LinearLayout) findViewById(R.id.live_enterance_empty_layout);
        refreshButton =  (TextView) findViewById(R.id.live_enterance_empty_refresh);
        refreshButton.setOnClickListener(this);

        RefreshRecyclerAdapterManager manager = RecyclerViewManager.create(adapter, new LinearLayoutManager(this));
        // BOTTOM mode triggers onLoadMore when the list is scrolled to its end.
        manager.mode = RecyclerMode.BOTTOM;
        RefreshRecyclerAdapterManager loadingManager = manager.setLoadingLayout(new RotateLoadingLayout(VideoForwardUserListActivity.this, RecyclerMode.BOTTOM));
        loadingManager.onLoadMoreListener = new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore() {
                        //搜索与非搜索下，分别做处理
                        if (!NetworkUtil.isNetworkAvailable(VideoForwardUserListActivity.this)) {
                            // With no network, the footer indicator is stopped and page is left
                            // unchanged.
                            finishRefresh();
                            return;
                        }
                        // Does nothing while a load is running or when nextCursor is 0. page is
                        // raised before the request, and the handler lowers it again if that page
                        // fails.
                        if (!loadingMore && nextCursor != 0) {
                            //继续加载更多
                            setLoadingMore(true);
                            page++;
                            // An empty keyword pages through followed users; otherwise it pages
                            // through search results for the current keyword.
                            if (TextUtils.isEmpty(keyword)) {
                                loadAttentionMessage();
                                return;
                            } else {
                                searchUsers();
                                return;
                            }
                        }
                        finishRefresh();
                    }

                    @Override
                    public boolean isLoadingMore() {
                        return loadingMore;
                    }
                };
        loadingManager.attachTo(recyclerView);

        // The hint is shown only while the search field does not have focus.
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    searchHint.setVisibility(View.VISIBLE);
                } else {
                    searchHint.setVisibility(View.GONE);
                }
            }
        });

        mSearchView.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    keyword = s.toString().trim();
                } catch (Exception e) {
                    e.printStackTrace();
                    keyword = "";
                }
                // Every edit shows the loading view and restarts from page 1, so a new keyword
                // never continues an old cursor.
                setSearchLoading(true);
                page = 1;
                // Clearing the text empties attentionList and the adapter before the chain is
                // restarted, so the rebuilt session rows are not appended to old ones.
                if (TextUtils.isEmpty(keyword)) {
                    //关键字为空时，重新加载会话列表和关注列表
                    attentionList.attentions.clear();
                    adapter.clearItems();
                    loadFollowList();
                } else {
                    // 搜索
                    searchUsers();
                }
            }
        });
        // The first load starts the session and followed-users chain.
        refreshData();
    }

    /**
     * The loading view and the list swap visibility; showing the loading view also hides the
     * no-result view.
     */
    public final void setSearchLoading(boolean show) {

        if (show) {
            recyclerViewLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            setNoResultVisible(false);
        } else {
            recyclerViewLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_tab_back:
                finish();
                break;
            case R.id.live_enterance_empty_refresh:
                refreshData();
                break;
        }
    }


    /**
     * Stops the list's refresh or load-more indicator; the null check covers calls made before the
     * view is found.
     */
    final void finishRefresh() {
        if (null != recyclerView) {
            recyclerView.onRefreshComplete();
        }
    }

    /**
     * @param r 是否正在加载更多
     */
    public final void setLoadingMore(final boolean r) {
        loadingMore = r;
        // Clearing the flag also stops the footer indicator, so handler cases only need to call
        // this.
        if (!loadingMore) {
            finishRefresh();
        }
    }

    public final void setNoResultVisible(final boolean b) {
        if (b) {
            mNoResultCenter.setVisibility(View.VISIBLE);
        } else {
            mNoResultCenter.setVisibility(View.GONE);
        }
    }

    /**
     * Used for the first load and by the refresh button on the error layout.
     */
    private void refreshData() {
        setSearchLoading(true);
        loadFollowList();
    }



    /**
     * Resets both failure flags so a new chain decides on the error layout only from its own
     * results. The reply is posted as FOLLOW_MESSAGE_MSG with errorCode in arg1.
     */
    public final void loadFollowList() {
        attentionFailed = false;
        searchFailed = false;
        com.cmcm.letter.data.DataController.getInstance().queryMessageList(1, 5, new AsyncActionCallback() {
            @Override
            public final void onResult(int errorCode, Object result) {
                if (handler == null) {
                    return;
                }
                Message message = Message.obtain();
                message.what = FOLLOW_MESSAGE_MSG;
                message.arg1 = errorCode;
                message.obj = result;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Asks for the current value of page; the reply is posted as ATTENTION_LIST_MSG.
     */
    public final void loadAttentionMessage() {
        VideoForwardAttentionMsg msg = new VideoForwardAttentionMsg(page, new AsyncActionCallback() {
            @Override
            public final void onResult(int errorCode, Object result) {
                if (handler == null) {
                    return;
                }
                Message message = Message.obtain();
                message.what = ATTENTION_LIST_MSG;
                message.arg1 = errorCode;
                message.obj = result;
                handler.sendMessage(message);
            }
        });
        HttpManager.getInstance().add(msg);
    }

    /**
     * Sends keyword and page as they are at call time, which is why the handler compares the
     * returned keyword with the current one.
     */
    public final void searchUsers() {
        SearchMessage msg = new SearchMessage(1, keyword, page, 20, new AsyncActionCallback() {
            @Override
            public final void onResult(int errorCode, Object result) {
                if (handler == null) {
                    return;
                }
                Message message = Message.obtain();
                message.what = SEACH_MESSAGE_MSG;
                message.arg1 = errorCode;
                message.obj = result;
                // Search replies reach the handler 200 ms after the callback, unlike the other two
                // requests.
                handler.sendMessageDelayed(message, 200);
            }
        });
        HttpManager.getInstance().add(msg);
    }

    @Override
    public void onFinish() {
        finish();
    }

    @Override
    public void onSendingChanged(boolean isSending) {
        if (isFinishing()) {
            return;
        }
        if (isSending) {
            showLoading();
        } else {
            hideLoading();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        if (adapter != null) {
            if (adapter.handler != null) {
                adapter.handler.removeCallbacksAndMessages(null);
                adapter.handler = null;
            }
        }
    }
}
