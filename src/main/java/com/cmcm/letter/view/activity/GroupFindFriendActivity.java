/*
 * Shows a pickable list of phone contacts (type 1) or, for any other type, Facebook friends, and
 * returns the picked users to the caller as the "list" result extra. start launches it for a
 * result, passing the caller's current selection. onCreate sets up the header and list, then
 * loadData asks RecommendPresenter for data. Each presenter callback wraps its code and payload in
 * a Message for the handler, which converts the payload to UserInfo rows through
 * convertToUserInfos and appends them to the adapter. page and hasMore control further pull-up
 * loads, and checking a row toggles that user in selectedList, which finish sends back.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.adapter.InviteUserListAdapter;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.recommend.presenter.BO.RecContactBO;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendBO;
import com.cmcm.user.recommend.presenter.BO.RecFbFriendData;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class GroupFindFriendActivity extends BaseActivity {

    /**
     * Facebook page to request next, starting at 1. While it is still 1, an empty or failed result
     * shows emptyView.
     */
    private int page =1;
    /**
     * Gates pull-up loading. It is cleared for contacts right after their single load, and for
     * Facebook when "more" is anything but "1" or when a load fails.
     */
    boolean hasMore = true;
    private int type;
    PullToRefreshListView listView;
    /**
     * Users picked so far. It arrives from the caller, the adapter's check listener changes it in
     * place, and finish returns it.
     */
    public ArrayList<UserInfo> selectedList;
    private ArrayList<UserInfo> members;
    private View emptyView;
    private InviteUserListAdapter adapter;
    /**
     * Built on the UI thread with no looper argument, so messages are handled on the main looper
     * and presenter callbacks may touch views here. what 11 carries a Facebook page and 12 the
     * contact list. arg1 is the callback code: 1 with the expected payload is shown as data, 3
     * only shows the spinner, and anything else counts as a failure.
     */
    private Handler handler = new Handler() {
        @Override
        public final void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 11:
                    if (message.arg1 == 1 && message.obj instanceof RecFbFriendData) {
                        hideLoading();
                        RecFbFriendData fbData = (RecFbFriendData) message.obj;
                        List<RecFbFriendBO> friendList = fbData.friends;
                        if (friendList.size() > 0) {
                            adapter.addUsers(convertToUserInfos(friendList));
                        } else {
                            if(page == 1){
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Example: on page 1, more "1" sets hasMore true and page 2, and more "0"
                        // sets hasMore false and page 2. An empty more with page "3" sets page to
                        // 3 and leaves hasMore unchanged.
                        if (TextUtils.isEmpty(fbData.more)) {
                            page = Integer.parseInt(fbData.page);
                        } else {
                            hasMore = fbData.more.equals("1") ? true : false;
                            page ++ ;
                        }
                        return;
                    } else if(message.arg1 == 3){
                        showLoading();
                        return;
                    }
                    // Any other code, or code 1 without a RecFbFriendData payload, ends paging for
                    // good.
                    hideLoading();
                    hasMore = false;
                    if(page == 1){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
                case 12:
                    if (message.arg1 == 1 && message.obj instanceof List) {
                        hideLoading();
                        List contactList = (List) message.obj;
                        if (contactList.size() > 0) {
                            adapter.addUsers(convertToUserInfos(contactList));
                        } else {
                            // Contacts arrive in one load, so an empty list shows emptyView
                            // whatever page holds.
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        return;
                    } else if(message.arg1 == 3){
                        showLoading();
                        return;
                    }
                    // Failed contact load; hasMore is already false from loadData.
                    hideLoading();
                    if(page == 1){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_find_friend);
        // Defaults to 1 (contacts) when the extra is absent. The same value picks the title, and
        // type plus 2 becomes both the report tag and adapter.tagType.
        type = getIntent().getIntExtra("type",1);
        selectedList = getIntent().getParcelableArrayListExtra("list");
        members = getIntent().getParcelableArrayListExtra("member");
        new BaseTracerImpl("shorts_fam014").put("kid",1).put("tag",type+2).report();
        listView = (PullToRefreshListView) findViewById(R.id.group_friend_listview);
        emptyView = findViewById(R.id.layout_empty_contact);
        TextView title = (TextView) findViewById(R.id.tv_header_title);
        title.setVisibility(View.VISIBLE);
        title.setText(type==2?R.string.facebook_friends:R.string.phone_contacts);
        ImageView back = (ImageView) findViewById(R.id.iv_header_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView done = (TextView) findViewById(R.id.tv_header_done);
        done.setVisibility(View.GONE);
        TextView done_group = (TextView) findViewById(R.id.tv_header_done_group);
        done_group.setVisibility(View.GONE);

        adapter = new InviteUserListAdapter(this);
        listView.setAdapter(adapter);
        adapter.tagType = type+2;
        // Only pulling at the list's end starts a load, which is why onPullDownToRefresh is empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (hasMore) {
                    loadData();
                } else {
                    // With nothing left to load, the pull indicator is closed through a posted
                    // call instead of fetching.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    });
                }
            }
        });
        adapter.memberChangeListener = new InviteUserListAdapter.OnMemberDataChangeListener() {
            @Override
            public void onMemberChecked(UserInfo user) {
                // Toggles the user, so checking the same row twice removes it again. The match
                // depends on UserInfo equality.
                if(selectedList.contains(user)){
                    selectedList.remove(user);
                } else {
                    selectedList.add(user);
                }
            }
        };
        loadData();
    }

    /**
     * Chooses the source from type. For Facebook it fetches the page currently held in page.
     */
    final void loadData(){
        if(type==1){
            loadContacts();
            // Cleared right after starting the asynchronous contact load, so later pulls never
            // reload the same list.
            hasMore = false;
        } else {
            loadFacebookFriends();
        }
    }

    private void loadContacts() {
        // 本地联系人
        RecommendPresenter.getInstance().loadRecContacts(
                new AsyncActionCallback() {

                    @Override
                    public void onResult(int code, Object obj) {
                        // Message.obtain reuses pooled messages. The code goes into arg1 for the
                        // handler's checks.
                        Message msg = Message.obtain();
                        msg.obj = obj;
                        msg.what = 12;
                        msg.arg1 = code;
                        handler.sendMessage(msg);
                    }
                });
    }

    private void loadFacebookFriends(){
        // Asks for up to 20 friends on the current page. The handler advances page only when the
        // reply is processed.
        RecommendPresenter.getInstance().loadFbFriends(
                20,
                page,
                false,
                new AsyncActionCallback() {
                    @Override
                    public void onResult(int code, Object obj) {
                        Message msg = Message.obtain();
                        msg.obj = obj;
                        msg.what = 11;
                        msg.arg1 = code;
                        handler.sendMessage(msg);
                    }
                });
    }

    /**
     * Opens this screen for a result. userList comes back under "list" when it closes, and type
     * picks contacts (1) or Facebook.
     */
    public static void start(Activity activity,int type,
                             ArrayList<UserInfo> userList,ArrayList<UserInfo> members,int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, GroupFindFriendActivity.class);
        intent.putParcelableArrayListExtra("list",userList);
        intent.putParcelableArrayListExtra("member",members);
        intent.putExtra("type",type);
        activity.startActivityForResult(intent,requestCode);
    }
    /**
     * Maps RecFbFriendBO or RecContactBO items to UserInfo rows in input order, with userType set
     * to 1 for both.
     */
    private static ArrayList convertToUserInfos(List friendDatas){
        ArrayList userInfos = new ArrayList();
        for (int i=0;i<friendDatas.size();i++){
            Object friendData = friendDatas.get(i);
            UserInfo userInfo = new UserInfo();
            if(friendData instanceof RecFbFriendBO){
                RecFbFriendBO fbData = (RecFbFriendBO) friendData;
                userInfo.userId = fbData.uid;
                userInfo.verifyType = fbData.verifyInfo;
                userInfo.level = Integer.valueOf(fbData.level);
                userInfo.userNickName = fbData.name;
                userInfo.icon = fbData.avatarUrl;
                userInfo.userType = 1;
            } else if(friendData instanceof RecContactBO){
                RecContactBO contactData = (RecContactBO) friendData;
                userInfo.userId = contactData.uid;
                userInfo.verifyType = contactData.verifyInfo;
                userInfo.level = Integer.valueOf(contactData.level);
                userInfo.userNickName = contactData.nickName;
                userInfo.icon = contactData.avatarUrl;
                userInfo.userType = 1;
            }
            // An item of neither type still adds an empty UserInfo, so the output always has the
            // input's size.
            userInfos.add(userInfo);
        }
        return userInfos;
    }

    @Override
    public void finish() {
        // Also runs for the back arrow, so every exit reports RESULT_OK with the current selection
        // under "list".
        Intent intent = new Intent();
        intent.putExtra("list",selectedList );
        setResult(RESULT_OK, intent);
        super.finish();
    }
}
