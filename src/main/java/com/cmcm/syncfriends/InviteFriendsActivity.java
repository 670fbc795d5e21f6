/*
 * Shows a paged list of recommended friends to invite or follow, backed by one friends list that
 * InviteFriendsAdapter renders. Each onResume clears that list, seeds it with a hint record at
 * index 0 and loads page 1; scrolling down near the end loads further pages while hasMore is set.
 * Responses from RecommendPresenter are applied on the main thread and tagged with requestCount,
 * so only the newest request changes state. Follow changes made on a profile screen arrive through
 * EventBus and are copied into the matching records via friendsByUid.
 */
package com.cmcm.syncfriends;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.personal.fragment.UserInfoFragment;
import com.cmcm.user.recommend.presenter.BO.RecFriendBO;
import com.cmcm.user.recommend.presenter.BO.RecFriendData;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.cmcm.util.PermissionUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteFriendsActivity extends BaseActivity {
    /**
     * Static so that start() can set it before the activity exists; onCreate hands it to the
     * adapter, so a new value only takes effect on the next onCreate.
     */
    private static int sourceType = 1;
    int page = 1;
    boolean hasMore = false;
    List<RecFriendBO> friends = new ArrayList<>();
    /**
     * Index of listed friends by uid, used to drop duplicates across pages and to find the record
     * an incoming follow event refers to.
     */
    Map<String, RecFriendBO> friendsByUid = new HashMap<>();
    InviteFriendsAdapter adapter;
    private RecyclerView friendsList;
    private LinearLayout backButton;
    private TextView titleView;
    private TextView inviteHintView;
    private TextView loadingHintView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends);
        // Paired with the unregister call in onDestroy; without this, onEventMainThread receives
        // no events.
        EventBus.getDefault().register(this);
        friendsList = (RecyclerView) findViewById(R.id.recyclerview);
        backButton = (LinearLayout) findViewById(R.id.root_layout_back);
        titleView = (TextView) findViewById(R.id.person_list_name);
        inviteHintView = (TextView)findViewById(R.id.txt_invite_hint);
        loadingHintView = (TextView)findViewById(R.id.txt_load_hint);
        backButton.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        inviteHintView.setVisibility(View.INVISIBLE);
        loadingHintView.setVisibility(View.INVISIBLE);
        titleView.setText(R.string.synchronization_invite_friends);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        LinearLayoutManager layoutManager = new LinearLayoutManager(InviteFriendsActivity.this);
        friendsList.setLayoutManager(layoutManager);
        adapter = new InviteFriendsAdapter(InviteFriendsActivity.this, friends, sourceType);
        friendsList.setAdapter(adapter);
        friendsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
                int totalItemCount = layoutManager.getItemCount();
                // Five extra rows act as a prefetch margin: with 20 items and row 15 last visible,
                // 20 < 20 is false, but row 16 gives 20 < 21 and starts a load.
                int lastVisible = layoutManager.findLastVisibleItemPosition() + 5;
                // 判断是否滚动到底部
                if (dy > 0) {   //要根据recyclerview滚动的方向去判断
                    // The loading flag blocks a second request while one is pending; it is cleared
                    // when the response posts back.
                    if (totalItemCount < lastVisible && !loading && hasMore) {
                        loading = true;
                        loadRecommendations();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(InviteFriendsActivity.this);
    }

    public static void start(Context context, int source) {
        if (context != null) {
            sourceType = source;
            Intent intent = new Intent(context, InviteFriendsActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Delivered on the main thread by EventBus; only uids already in the list are updated, after
     * which the whole list is redrawn.
     */
    public void onEventMainThread(UserInfoFragment.AnchorActdoFavorEvent event) {
        if (event != null && friendsByUid.containsKey(event.getUid())) {
            friendsByUid.get(event.getUid()).isFollowed = event.getFavored();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes follow states after returning from other screens.
        // The hint record added at index 0 receives contactNum from each response, so it must stay
        // the first item.
        page = 1;
        if (friends.size() != 0) friends.clear();
        if (friendsByUid.size() != 0) friendsByUid.clear();
        adapter.notifyDataSetChanged();
        RecFriendBO hint = new RecFriendBO();
        hint.viewType = 0;
        friends.add(hint);
        showLoading();
        loadRecommendations();
    }

    boolean loading = false;
    int requestCount = 0;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 1000, ContactsFriendsActivity opens whenever the contacts permission
        // check returns any state other than 1.
        if(requestCode == 1000 && PermissionUtil.checkPermissionState(this,PermissionUtil.contactsPermissions) != 1) ContactsFriendsActivity.start(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    final void loadRecommendations() {
        // Each call takes a new number, so a load started by onResume makes any earlier scroll
        // load's response stale.
        final int request = ++requestCount;
        RecommendPresenter.getInstance().loadRecFriends("recommend", page, new AsyncActionCallback() {
            @Override
            public void onResult(int errorCode, Object object) {
                // Posted for every result, success or not, so the loading hint and flag are always
                // reset for the current request.
                MainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request != requestCount) return;
                        hideLoading();
                        loading = false;
                    }
                });
                // loading, hasMore and page are written on the main thread, and results of an
                // earlier request are ignored once a newer one has started.
                // Only errorCode 1 with RecFriendData changes the list. Any other result just
                // hides the loading hint.
                if (errorCode == 1 && object != null && object instanceof RecFriendData) {
                    final RecFriendData data = (RecFriendData) object;
                    final List<RecFriendBO> pageList = data.friends;
                    // If hasMore or cursor is missing, page is taken from the server's page
                    // string and hasMore keeps its old value. A non-numeric page throws
                    // NumberFormatException.
                    MainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (request != requestCount) return;
                            if (TextUtils.isEmpty(data.hasMore) || TextUtils.isEmpty(data.cursor)) page = Integer.parseInt(data.page);
                            else {
                                hasMore = data.hasMore.equals("1");
                                page++;
                            }
                            // Every successful page rewrites the hint record's contact count from
                            // the server's contactsCount.
                            friends.get(0).contactNum = Integer.parseInt(data.contactsCount);
                            // An empty page closes the list with a footer record (viewType 2),
                            // whatever hasMore says.
                            if (pageList == null || pageList.size() == 0) {
                                RecFriendBO end = new RecFriendBO();
                                end.viewType = 2;
                                friends.add(end);
                                adapter.notifyDataSetChanged();
                                return;
                            }
                            if (pageList != null && pageList.size() != 0) {
                                for (int i = 0; i < pageList.size(); i++) {
                                    // Already-followed records and uids already listed are
                                    // skipped; a uid sent on both page 1 and page 2 appears once.
                                    if (!pageList.get(i).isFollowed && !friendsByUid.containsKey(pageList.get(i).uid)) {
                                        friends.add(pageList.get(i));
                                        friendsByUid.put(pageList.get(i).uid, pageList.get(i));
                                    }
                                }
                            }
                            // The footer is appended only when the server reports no more pages,
                            // and hasMore being false also stops the scroll listener from loading.
                            if (!hasMore) {
                                RecFriendBO end = new RecFriendBO();
                                end.viewType = 2;
                                friends.add(end);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }
}
