/*
 * Lets the user pick a group member to mention and returns the choice to the caller as the
 * activity result. Loading takes two steps: group info is fetched first (message 2), then members
 * come through loadMembers. That method serves them from GroupMemberManager's cache when it holds
 * any; otherwise it requests pages and loads again after each non-final page (message 1). Typing
 * in the search box schedules a filter over the loaded members 100 ms later. finish always sets
 * RESULT_OK with selectedUser under "userinfo", which is null if no member was picked.
 */
package com.cmcm.letter.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.GroupMemberManager;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.adapter.GroupMemberListAdapter;
import com.cmcm.match.view.MatchHistoryFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;
import java.util.List;

public class GroupAtMemberActivity extends BaseActivity {

    private String groupId;
    private ImageView backButton;
    private EditText searchInput;
    ListView memberList;
    GroupDetailBo groupDetail;
    /**
     * The full member list, set only after the final page arrives; while it is null, searches
     * return early.
     */
    List<UserInfo> members;
    /**
     * The member page to request next; it advances after each non-final page, and every text
     * change resets it to 1.
     */
    int page = 1;
    UserInfo selectedUser;
    /**
     * The latest scheduled search; it is kept after it runs so that a finished member load can run
     * it again for the current keyword.
     */
    MatchHistoryFragment.SearchRun pendingSearch;
    GroupMemberListAdapter memberAdapter;
    View emptyView;

    /**
     * Reused by each search: it is cleared, refilled, then handed to the adapter.
     */
    List<UserInfo> filteredMembers = new ArrayList<>();
    String keyword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_at);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("gid");

        // A placeholder holding only the group id until message 2 replaces it with the loaded
        // group info.
        groupDetail = new GroupDetailBo();
        UserInfo userInfo = new UserInfo();
        userInfo.userId = groupId;
        groupDetail.mGroupUserInfo = userInfo;
        emptyView = findViewById(R.id.at_no_result);

        backButton = (ImageView) findViewById(R.id.at_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchInput = (EditText) findViewById(R.id.at_search_content);
        memberList = (ListView) findViewById(R.id.grouo_at_list);
        memberAdapter = new GroupMemberListAdapter(GroupAtMemberActivity.this);
        // A member chosen in the list is stored in selectedUser, and finish returns it to the
        // caller.
        memberAdapter.displayMode = 2;
        memberAdapter.atItemListener = new GroupMemberListAdapter.AtitemChoseListener() {
            @Override
            public void onItemChose(UserInfo info) {
                selectedUser = info;
                finish();
            }
        };
        memberList.setAdapter(memberAdapter);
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
                // If the still-scheduled search has the same keyword there is nothing to do;
                // otherwise the old one is cancelled so only the latest text is filtered.
                if (pendingSearch != null) {
                    if (TextUtils.equals(pendingSearch.keyword, keyword)) {
                        return;
                    } else {
                        handler.removeCallbacks(pendingSearch);
                    }
                }

                // search
                page = 1;

                pendingSearch = new MatchHistoryFragment.SearchRun(keyword) {
                    @Override
                    public void run() {
                        // Reads the field rather than the keyword the run was built with, so a
                        // re-run after loading uses the current text.
                        String requestKeyword = GroupAtMemberActivity.this.keyword;
                        // members not loaded yet
                        if (members == null) {
                            return;
                        }
                        filteredMembers.clear();
                        int size = members.size();
                        for (int i = 0; i < size; i++) {
                            // Case-insensitive substring match on nickname that skips the
                            // signed-in user; for example, keyword "bc" keeps a member named
                            // "xBCy".
                            if(members.get(i).userNickName.toLowerCase().contains(requestKeyword.toLowerCase())) {
                                if (!members.get(i).userId.equals(AccountManager.getInstance().getUid())) {
                                    filteredMembers.add(members.get(i));
                                }
                            }
                        }

                        // With no match the list is hidden and the empty view shown, and the
                        // adapter keeps its previous content.
                        if (filteredMembers.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            memberList.setVisibility(View.GONE);
                        } else {
                            emptyView.setVisibility(View.GONE);
                            memberList.setVisibility(View.VISIBLE);
                            memberAdapter.changeGroupDetail(filteredMembers);
                        }
                        if (!(TextUtils.isEmpty(requestKeyword))) {
                            // drop the "@all" entry while searching
                            if (memberAdapter.items.contains(new GroupMemberListAdapter.MemeberListData(6, null))) {
                                memberAdapter.items.remove(0);
                            }
                            memberAdapter.notifyDataSetChanged();
                        } else {
                            // When the keyword is cleared, admins and owners get the @all entry
                            // back.
                            if (groupDetail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_ADMIN || groupDetail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_OWNER) {
                                memberAdapter.addAtAllItem();
                            }
                        }
                    }
                };
                // Queued on handler 100 ms later, so during fast typing only the text present
                // after a 100 ms pause is filtered.
                handler.postDelayed(pendingSearch, 100);
            }
        });

        //network
        showLoading();
        GroupPresenter.getInstance();
        GroupPresenter.getGroupInfo(groupId, new AsyncActionCallback() {
            @Override
            public void onResult(int type, Object result) {
                Message message = Message.obtain();
                // group info loaded
                message.what = 2;
                message.obj = result;
                message.arg1 = type;
                handler.sendMessage(message);
            }
        });
    }

    /**
     * Created on the main thread, so both network results are handled there; arg1 is the
     * callback's result code, where 1 is success.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // member list page loaded
                case 1: {
                    hideLoading();
                    if (msg.arg1 == 1 && msg.obj instanceof GroupDetailBo) {
                        groupDetail = (GroupDetailBo) msg.obj;
                        // A non-final page only advances page and requests the next one; the list
                        // is built from the final page's mMemberList.
                        if (groupDetail.isFinalPage) {
                            // One member or fewer shows the empty view instead of the list.
                            if (groupDetail.mMemberList.size() <= 1) {
                                emptyView.setVisibility(View.VISIBLE);
                                memberList.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                memberList.setVisibility(View.VISIBLE);
                                memberAdapter.setGroupDetail(groupDetail);
                                if (groupDetail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_ADMIN || groupDetail.mRoleInGroup == GroupDetailBo.ROLE_GROUP_OWNER) {
                                    memberAdapter.addAtAllItem();
                                }
                            }
                            members = groupDetail.mMemberList;
                            // A keyword typed before the members arrived matched nothing, so the
                            // last search runs again now.
                            if (pendingSearch != null && !TextUtils.isEmpty(keyword)) {
                                pendingSearch.run();
                            }
                            // Caches the complete list under the group's id, so later loadMembers
                            // calls can skip the network.
                            GroupMemberManager.getInstance().putMembers(groupDetail.mGroupUserInfo.userId, members);
                        } else {
                            page++;
                            loadMembers();
                        }
                    } else {
                        showToast(R.string.network_unstable);
                    }
                    break;
                }
                // group info loaded
                case 2: {
                    if (msg.arg1 == 1 && msg.obj instanceof GroupDetailBo) {
                        groupDetail = (GroupDetailBo) msg.obj;
                        loadMembers();
                    } else {
                        // A failure here ends the loading indicator; a members failure ends it in
                        // message 1.
                        hideLoading();
                        showToast(R.string.network_unstable);
                    }
                    break;
                }
            }
        }
    };

    public final void loadMembers() {
        // On a cache hit, a final-page result with code 1 is posted, and the handler treats it
        // like a fetched list. The presence check uses groupId, while the read uses groupDetail's
        // user id.
        if (GroupMemberManager.getInstance().getMembers(groupId).size() > 0) {
            groupDetail.mMemberList = GroupMemberManager.getInstance().getMembers(groupDetail.mGroupUserInfo.userId);
            groupDetail.isFinalPage = true;
            Message message = Message.obtain();
            message.what = 1;
            message.obj = groupDetail;
            message.arg1 = 1;
            handler.sendMessage(message);
        } else {
            GroupPresenter.getInstance();
            // Requests the current page value; the result comes back as message 1.
            GroupPresenter.getGroupMembers(groupDetail, page, new AsyncActionCallback() {
                @Override
                public void onResult(int type, Object result) {
                    Message message = Message.obtain();
                    message.what = 1;
                    message.obj = result;
                    message.arg1 = type;
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Request code 204 tags the result the caller receives; an Activity is required because this
     * uses startActivityForResult.
     */
    public static void launch(Activity context, String gid) {
        Intent intent = new Intent();
        intent.setClass(context, GroupAtMemberActivity.class);
        intent.putExtra("gid", gid);
        context.startActivityForResult(intent, 204);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("userinfo", selectedUser);
        setResult(Activity.RESULT_OK, intent);
        super.finish();
        // After finishing, the search box gets focus and the soft keyboard is forced open; any
        // exception is printed and otherwise ignored.
        try {
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            searchInput.requestFocus();
            manager.showSoftInput(searchInput, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
