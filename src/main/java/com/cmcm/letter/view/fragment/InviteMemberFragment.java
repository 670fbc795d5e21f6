/*
 * Shows a user list, either followings or fans, from which a group invite is built; checking a
 * user calls GroupInviteActivity.toggleUser. loadData picks its source from followType:
 * FollowManager.query for FOLLOWING, AccountActionUtil.getFriendShipList otherwise. Both callbacks
 * post message 1 to handler. On the handler's thread it converts results to UserInfo, replaces the
 * list on page 1, appends on later pages, or shows an empty text. The loading flag keeps requests
 * from overlapping, page advances on each pull-up and is rolled back when a later page fails, and
 * tapping the invite text switches the host activity into search mode.
 */
package com.cmcm.letter.view.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import com.cmcm.letter.Presenter.FollowManager;
import com.cmcm.letter.data.DataDef;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.activity.GroupInviteActivity;
import com.cmcm.letter.view.adapter.InviteUserListAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.fra.BaseFra;
import com.cmcm.user.fra.FollowFra.FollowType;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class InviteMemberFragment extends BaseFra {
    private ArrayList<UserInfo> memberList;
    private FollowType followType = FollowType.FOLLOWING;
    private PullToRefreshListView listView;
    private InviteUserListAdapter adapter;
    private TextView emptyView;
    private boolean loading = false;
    int page = 1;
    private View rootView;
    private View titleView;
    GroupInviteActivity inviteActivity;
    private TextView inviteContent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Replaces the FOLLOWING default with the argument; a missing argument gives null, which
        // also skips binding inviteActivity below.
        followType = (FollowType) bundle.getSerializable("followType");
        memberList = bundle.getParcelableArrayList("memberList");
        if (followType != null) {
            // act is cast, so the host must be a GroupInviteActivity; both the checkbox and search
            // handlers below rely on this reference.
            inviteActivity = (GroupInviteActivity) act;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached, so on a later onCreateView the same views come back and no
        // fresh load starts.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fra_invite_member_list, container, false);
            listView = (PullToRefreshListView) rootView.findViewById(R.id.invite_member_list);
            titleView = rootView.findViewById(R.id.invite_title);
            inviteContent = (TextView) rootView.findViewById(R.id.invite_content);


            adapter = new InviteUserListAdapter(act);
            adapter.memberChangeListener = new InviteUserListAdapter.OnMemberDataChangeListener() {
                @Override
                public final void onMemberChecked(UserInfo userInfo) {
                    inviteActivity.toggleUser(userInfo);
                }
            };
            listView.setAdapter(adapter);
            // FOLLOWING shows the title row and sets tagType 1; any other type hides it and sets
            // tagType 2.
            if (followType == FollowType.FOLLOWING) {
                titleView.setVisibility(View.VISIBLE);
                adapter.tagType = 1;
            } else {
                titleView.setVisibility(View.GONE);
                adapter.tagType = 2;
            }

            // Only pull-from-end is enabled, so the pull-down callback never fires and is left
            // empty.
            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
                @Override
                public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

                }

                @Override
                public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Checked here as well as in loadData so that page is not incremented while a
                    // request is running; without it, each ignored pull-up would still skip a
                    // page.
                    if (loading) {
                        return;
                    }
                    page++;
                    loadData();
                }
            });

            inviteContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // switch the activity into search mode and bring up the keyboard
                    GroupInviteActivity activity = inviteActivity;
                    activity.searchLayout.setVisibility(View.VISIBLE);
                    activity.searchAdapter.clearUsers();
                    activity.sendButton.setVisibility(View.GONE);
                    activity.contentLayout.setVisibility(View.GONE);
                    activity.cancelButton.setVisibility(View.VISIBLE);
                    activity.searchInput.requestFocus();
                    ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            });

            emptyView = (TextView) rootView.findViewById(R.id.invite_member_empty);
            // The first request runs with page 1, the field's starting value.
            showLoading();
            loadData();
        }
        return rootView;
    }

    final void loadData() {
        // A request in flight makes this a no-op; the flag is cleared only in the handler once a
        // result has been applied.
        if (loading) {
            return;
        }
        loading = true;
        if (followType == FollowType.FOLLOWING) {
            final FollowManager fm = FollowManager.getInstance();
            fm.query(page, new FollowManager.QueryFollowCallBack() {
                @Override
                public final void onQueryResult(int errCode, List<UserInfo> users) {
                    // Only errCode 3 is forwarded, rewritten as arg1 = 1, the success code the
                    // handler checks. arg2 = 1 marks the list as already holding UserInfo.
                    if (errCode == 3) {
                        Message msg = handler.obtainMessage(1);
                        msg.arg1 = 1;
                        msg.arg2 = 1;
                        msg.obj = users;
                        handler.sendMessage(msg);
                    }
                }
            });

        } else {
            // Fetches 20 entries per page for the current uid. ret passes through unchanged, and
            // arg2 = 2 tells the handler that obj holds AnchorFriend items needing conversion.
            AccountActionUtil.getFriendShipList(1,
                    AccountManager.getInstance().getUid(), page, 20, new AsyncActionCallback() {
                        @Override
                        public void onResult(int ret , Object obj){
                            Message msg = handler.obtainMessage(1);
                            msg.arg1 = ret;
                            msg.arg2 = 2;
                            msg.obj = obj;
                            handler.sendMessage(msg);
                        }
                    });
        }
    }


    /**
     * Both data callbacks post here, so list and view changes happen on the thread whose looper
     * this Handler was created with.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hideLoading();
                    listView.onRefreshComplete();
                    // loading is reset only after the result is applied, so a pull-up cannot start
                    // the next page against a half-updated list.
                    loading = false;
                    if (msg.arg1 == 1 && msg.obj != null) {
                        List<UserInfo> users;
                        if (msg.arg2 == 2) {
                            List<AccountActionUtil.AnchorFriend> anchorFriendList = (List<AccountActionUtil.AnchorFriend>) msg.obj;
                            users = new ArrayList<>();
                            for(int i = 0; i < anchorFriendList.size(); i++){
                                users.add(convertToUserInfo(anchorFriendList.get(i)));
                            }
                        } else {
                            users = (List<UserInfo>) msg.obj;
                        }

                        if (users != null && users.size() > 0) {
                            // Page 1 replaces the adapter's users, and later pages append. For
                            // example, 20 users on page 2 are added after the 20 from page 1.
                            if (page == 1) {
                                adapter.clearUsers();
                            }
                            adapter.addUsers(users);
                        }
                        // An empty result shows the empty text only on the first page; an empty
                        // later page leaves the list as it is.
                        if (page == 1 && users.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            if (followType == FollowType.FOLLOWING) {
                                emptyView.setText(R.string.following_empty);
                            } else {
                                emptyView.setText(R.string.fans_empty);
                            }
                        }
                    } else {
                        if (page == 1) {
                            emptyView.setVisibility(View.VISIBLE);
                            listView.setVisibility(View.GONE);
                            if (followType == FollowType.FOLLOWING) {
                                emptyView.setText(R.string.following_empty);
                            } else {
                                emptyView.setText(R.string.fans_empty);
                            }
                        } else {
                            // A failed later page rolls page back, so the next pull-up asks for
                            // the same page again: page 3 fails, page goes back to 2, and the next
                            // pull-up raises it to 3.
                            page--;
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Maps a friendship entry onto UserInfo. A gender of "0" or "1" becomes DataDef.ZERO or ONE,
     * and any other value leaves userSex at its default. userType is always 1.
     */
    public static UserInfo convertToUserInfo(AccountActionUtil.AnchorFriend anchorFriend) {
        UserInfo userInfo = new UserInfo();
        userInfo.userId = anchorFriend.ainfo.uid;
        if ("0".equals(anchorFriend.ainfo.gender)) {
            userInfo.userSex = DataDef.ZERO;
        } else if ("1".equals(anchorFriend.ainfo.gender)) {
            userInfo.userSex = DataDef.ONE;
        }
        userInfo.verifyType = anchorFriend.ainfo.is_verified;
        userInfo.level = (int) anchorFriend.ainfo.mUserLevel;
        userInfo.userNickName = anchorFriend.ainfo.nickName;
        userInfo.icon = anchorFriend.ainfo.headImgUrl;
        userInfo.userType = 1;
        userInfo.followStatus = anchorFriend.ainfo.followType;
        return userInfo;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the callback field on the FollowManager instance returned by getInstance, since
        // that instance is shared beyond this fragment.
        FollowManager.getInstance().callback = null;
    }

    /**
     * Redraws the current rows without reloading; it does nothing before onCreateView has built
     * the adapter.
     */
    public final void refreshList() {
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }
}
