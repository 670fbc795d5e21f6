/*
 * Lets the user pick people for a group chat. If the passed group has no id, sending creates a new
 * group; otherwise it invites the picks into the existing group. Following and followers lists sit
 * in a ViewPager with a sliding cursor under the two tabs. A search box queues a background name
 * query, and the contacts and Facebook entries open GroupFindFriendActivity for a result. Every
 * picker feeds the shared selectedUsers list, either through toggleUser or through
 * onActivityResult. refreshSelection then updates the send-button count, each list fragment and
 * the horizontal avatar strip backed by InviteImgListAdapter.
 */
package com.cmcm.letter.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.FollowManager;
import com.cmcm.letter.Presenter.FollowQueryCallback;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.StringListResultReceiver;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.adapter.InviteFraListAdapter;
import com.cmcm.letter.view.adapter.InviteUserListAdapter;
import com.cmcm.letter.view.chat.LetterChatAct;
import com.cmcm.letter.view.fragment.InviteMemberFragment;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.social.model.db.DBSnsAcPo;
import com.cmcm.user.account.social.presenter.facebook.FacebookBindPresenter;
import com.cmcm.user.account.social.presenter.util.SocialConst;
import com.cmcm.user.fra.FollowFra;
import com.cmcm.user.recommend.manager.GuideDataManager;
import com.cmcm.user.recommend.presenter.RecommendPresenter;
import com.cmcm.user.recommend.view.dialog.ContactDialog;
import com.cmcm.user.view.RoundImageView;
import com.torrovex.db.DBInstanceController;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊邀请成员界面
 */
public class GroupInviteActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shared selection that every picker edits. contains and remove here go through
     * UserInfo.equals, while the avatar adapter matches entries by userId.
     */
    public ArrayList<UserInfo> selectedUsers; // 当前选中用户列表
    public InviteUserListAdapter searchAdapter; // 搜索的adapter

    public TextView sendButton;    // 发送结果的button
    private ImageView backButton;   // 返回

    private View leftLayout;   // 关注者、正在关注切换的 tab 布局
    View rightLayout;
    TextView followersTab, followingTab;    // 关注者、正在关注的文字

    private ViewPager viewPager;    // 关注者和正在关注列表的viewpager
    private InviteFraListAdapter fragmentAdapter;   // 列表采用viewpager进行切换
    private List<Fragment> fragments = new ArrayList<>();  // 关注者和正在关注的fragment

    /**
     * Decides the send mode: empty or null means a new group is created, non-empty means members
     * are invited into this group.
     */
    private String groupId; // 群聊分组的id

    public View contentLayout;  // content的布局
    public View searchLayout;   // 搜索用户布局
    public TextView cancelButton;
    public EditText searchInput;    // 搜索输入框

    private ListView searchList;   // 搜索结果列表

    private View contactsLayout;    // 查找手机联系人的入口
    private View facebookLayout;    // 查找facebook朋友的入口
    private FacebookBindPresenter facebookPresenter;

    View cursorView;    // 当前选中对象的游标
    /**
     * Pixel x positions and widths measured once after the first layout. cursorOffset is how far
     * the cursor moves between the two tabs.
     */
    int followingLeft, followersLeft, cursorOffset, followingWidth, followersWidth; // 用来管理游标
    private View inviteListLayout;

    /**
     * Compared with groupDetail.memberCount when sending, to get how many slots are still free.
     */
    private int groupMaxNumber; // 群成员的最大值
    /**
     * Request code used for every GroupFindFriendActivity launch and checked in onActivityResult.
     */
    public static int inviteRequestCode = 2;

    GroupDetailBo groupDetail;  // 群组信息

    RecyclerView imgRecyclerView;   // 选中对象的头像列表
    private InviteImgListAdapter imgAdapter;    // 头像列表adapter
    private View imgListRoot;   // 头像列表根布局

    /**
     * Reads the group from the intent, builds the two list fragments, wires the tabs, search and
     * avatar strip, and starts with an empty selection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_invite);
        new BaseTracerImpl("shorts_fam014").set("kid", 1).set("tag", 1).report();

        // launch() puts this extra. Without it, the next line dereferences null and onCreate
        // throws.
        groupDetail = getIntent().getParcelableExtra("group");
        groupId = groupDetail.mGroupUserInfo.userId;
        groupMaxNumber = groupDetail.maxNumber;

        // On a new instance the field list is still empty, so both fragments are built here:
        // following at index 0 and followers at index 1, matching the tab and page numbers used
        // below.
        if (fragments.size() != 2) {    // 重置fragment列表
            fragments.clear();

            // 添加关注列表
            InviteMemberFragment followFragment = new InviteMemberFragment();
            Bundle fBundle = new Bundle();
            // 设置列表类型参数为关注
            fBundle.putSerializable("followType", FollowFra.FollowType.FOLLOWING);
            // Existing members are passed only in invite mode. In create mode the fragments get no
            // memberList argument.
            if (!TextUtils.isEmpty(groupId)) {  // 如果有群id，说明是邀请已有群的成员，传入现有成员列表
                fBundle.putParcelableArrayList("memberList", (ArrayList<UserInfo>) groupDetail.mMemberList);
            }
            followFragment.setArguments(fBundle);

            // 添加粉丝列表
            InviteMemberFragment followersFra = new InviteMemberFragment();
            Bundle fraBundle = new Bundle();
            // 设置列表类型参数为粉丝
            fraBundle.putSerializable("followType", FollowFra.FollowType.FOLLOWERS);
            if (!TextUtils.isEmpty(groupId)) {
                fraBundle.putParcelableArrayList("memberList", (ArrayList<UserInfo>) groupDetail.mMemberList);
            }
            followersFra.setArguments(fraBundle);

            fragments.add(followFragment);
            fragments.add(followersFra);
        }

        viewPager = ((ViewPager) findViewById(R.id.group_invite_viewpager));


        followingTab = ((TextView) findViewById(R.id.group_invite_following));
        followersTab = ((TextView) findViewById(R.id.group_invite_follower));
        sendButton = ((TextView) findViewById(R.id.group_invite_btn));

        cursorView = findViewById(R.id.invite_cursor);
        inviteListLayout = findViewById(R.id.invite_list_layout);
        rightLayout = findViewById(R.id.group_right_layout);
        leftLayout = findViewById(R.id.group_left_layout);
        backButton = (ImageView) findViewById(R.id.invite_back);
        contactsLayout = findViewById(R.id.layout_contacts);
        facebookLayout = findViewById(R.id.layout_facebook);
        contentLayout = findViewById(R.id.invite_content_layout);

        searchLayout = findViewById(R.id.invite_search_layout);
        searchInput = ((EditText) findViewById(R.id.invite_content));
        searchList = ((ListView) findViewById(R.id.invite_search_list));
        cancelButton = (TextView) findViewById(R.id.invite_cancel);

        searchAdapter = new InviteUserListAdapter(this);
        // Ticking a search result goes through toggleUser, the same path the other pickers use, so
        // all views stay in step.
        searchAdapter.memberChangeListener = new InviteUserListAdapter.OnMemberDataChangeListener() {
            @Override
            public void onMemberChecked(UserInfo userInfo) {
                toggleUser(userInfo);
            }
        };
        searchList.setAdapter(searchAdapter);

        leftLayout.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        facebookLayout.setOnClickListener(this);
        contactsLayout.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        searchLayout.setOnClickListener(this);

        // The count starts at "0" to match the empty selection created below.
        sendButton.setText(getString(R.string.send_invite, "0"));
        // Tab counts come from the current account. Page 0 (following) starts highlighted, so its
        // tab gets the active colour.
        followingTab.setText(getString(R.string.following) + " " + AccountManager.getInstance().getCurrentAccount().following);
        followersTab.setText(getString(R.string.followers) + " " + AccountManager.getInstance().getCurrentAccount().follower);
        followingTab.setTextColor(getResources().getColor(R.color.announce_msg_color));
        followersTab.setTextColor(getResources().getColor(R.color.blacklist_text_color_normal));

        fragmentAdapter = new InviteFraListAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(fragmentAdapter);

        selectedUsers = new ArrayList<>();  // 初始化用户列表

        // 初始化游标位置
        inviteListLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Once: the cursor's setLayoutParams below lays out again, which would call this again.
                inviteListLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                followingLeft = followingTab.getLeft();
                // followersTab is positioned inside rightLayout, so rightLayout's left is added to
                // get the same frame as followingTab. Example: rightLayout at 360 and followersTab
                // at 40 gives 400; with followingTab at 60, cursorOffset is 340.
                followersLeft = rightLayout.getLeft() + followersTab.getLeft();

                cursorOffset = followersLeft - followingLeft;
                followingWidth = followingTab.getWidth();
                followersWidth = followersTab.getWidth();

                // 设置游标宽度和初始位置
                ViewGroup.LayoutParams layoutParams = cursorView.getLayoutParams();
                layoutParams.width = followingWidth;
                cursorView.setLayoutParams(layoutParams);
                // translationX stays at the following tab from here on. Page switches move the
                // cursor only with animations measured from this base.
                cursorView.setTranslationX(followingLeft);
            }
        });
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Moves the cursor, resizes it to the new tab's width, recolours both tabs and
                // reports a tracer event with tag 1 or 2 for the page.
                TranslateAnimation animation;

                // 游标作补间动画移动
                if (position == 1) {
                    // The animation offsets are relative to the fixed translationX: page 1 goes
                    // from 0 to cursorOffset (for example 0 to 340), and page 0 goes from
                    // cursorOffset back to 0. setFillAfter keeps the cursor at the end point,
                    // because the real translation never changes.
                    animation = new TranslateAnimation(0, cursorOffset, 0, 0);
                } else {
                    animation = new TranslateAnimation(cursorOffset, 0, 0, 0);
                }
                animation.setFillAfter(true);
                animation.setDuration(400);
                cursorView.startAnimation(animation);

                // The width changes at once while the position animates over 400 ms.
                ViewGroup.LayoutParams layoutParams = cursorView.getLayoutParams();
                if (position == 0) {   // 切换到正在关注界面
                    layoutParams.width = followingWidth;
                    followingTab.setTextColor(getResources().getColor(R.color.announce_msg_color));
                    followersTab.setTextColor(getResources().getColor(R.color.blacklist_text_color_normal));
                    new BaseTracerImpl("shorts_fam014").set("kid", 1).set("tag", 1).report();
                } else { // 切换到粉丝界面
                    followingTab.setTextColor(getResources().getColor(R.color.blacklist_text_color_normal));
                    followersTab.setTextColor(getResources().getColor(R.color.announce_msg_color));
                    layoutParams.width = followersWidth;
                    new BaseTracerImpl("shorts_fam014").set("kid", 1).set("tag", 2).report();
                }
                cursorView.setLayoutParams(layoutParams);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box clears the results and sends no query.
                if (TextUtils.isEmpty(s.toString())) {
                    searchAdapter.clearUsers();    // 搜索框为空，不显示
                    return;
                }
                FollowManager manager = FollowManager.getInstance();
                String name = s.toString();
                // Result 3 carries the user list, which replaces the current results on the main
                // thread. Any other result only shows the loading state.
                FollowManager.QueryFollowCallBack queryCallBack = new FollowManager.QueryFollowCallBack() {
                    @Override
                    public void onQueryResult(int result, final List<UserInfo> users) {
                        if (result == 3) {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    searchAdapter.clearUsers();
                                    searchAdapter.addUsers(users);
                                }
                            });
                        } else {
                            showLoading();
                        }
                    }
                };
                // 执行搜索
                DataController controller = DataController.getInstance();
                FollowQueryCallback resultCallBack = new FollowQueryCallback(manager, queryCallBack);
                Intent intent = new Intent();
                intent.setClass(controller.context, DataJobIntentService.class);
                intent.putExtra("request_param", name);
                intent.putExtra("request_type", 57);
                intent.putExtra("result_call_back", new StringListResultReceiver(controller, resultCallBack, name));
                DataJobIntentService.enqueue(controller.context, intent);
            }
        });

        imgRecyclerView = ((RecyclerView) findViewById(R.id.invite_img_list));
        // Horizontal strip of the selected users' avatars.
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        imgRecyclerView.setLayoutManager(manager);
        imgAdapter = new InviteImgListAdapter(this);
        imgAdapter.callback = new InviteImgListAdapter.InviteImgListAdapterCallBack() {   // 设置用户头像点击回调
            @Override
            public void onUserRemoved(UserInfo user) {
                selectedUsers.remove(user);
                refreshSelection();
            }

            @Override
            public void onScrollToPosition(int position) {
                if (imgRecyclerView != null) {
                    imgRecyclerView.scrollToPosition(position);
                }
            }
        };
        imgRecyclerView.setAdapter(imgAdapter);
        imgListRoot = findViewById(R.id.invite_img_list_root);
    }

    @Override
    public void onClick(View v) {
        // Handles tab switches, send, back, search dismissal and the contacts and Facebook
        // finders.
        switch (v.getId()) {
            case R.id.group_left_layout:    // 切换到关注列表
                viewPager.setCurrentItem(0);
                break;
            case R.id.group_right_layout:   // 切换到粉丝列表
                viewPager.setCurrentItem(1);
                break;
            case R.id.group_invite_btn:     // 点击发送邀请
                // The capacity check comes before the empty check. Example: max 100 and
                // memberCount 98 leave 2 free slots, so 3 selected gives 3 > 2 and only the limit
                // toast is shown.
                if (selectedUsers.size() > groupMaxNumber - groupDetail.memberCount) {  // 超出群人数上限
                    showToast(getString(R.string.group_invite_toomany, groupMaxNumber + ""));
                    return;
                }
                if (selectedUsers.size() == 0) {
                    showToast(R.string.invite_empty);
                    return;
                }
                // Only user ids are sent to GroupPresenter.
                List<String> ids = new ArrayList<>();
                for (int i = 0; i < selectedUsers.size(); i++) {
                    ids.add(selectedUsers.get(i).userId);
                }
                if (TextUtils.isEmpty(groupId)) {   // 创建
                    showLoading();
                    // In create mode a loading state is shown. Every reply is posted to the main
                    // thread and hides it again.
                    GroupPresenter.getInstance().createGroup(ids, new AsyncActionCallback() {
                        @Override
                        public void onResult(final int code, final Object result) {
                            // Success needs code 1 and a GroupDetailBo result. The new group's
                            // user info gets its role and member count copied in before the chat
                            // opens, and this screen then finishes.
                            MainThreadHandler.post(code == 1 && result != null && result instanceof GroupDetailBo ? new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    showToast(R.string.create_success);
                                    GroupDetailBo groupDetail = (GroupDetailBo) result;
                                    UserInfo info = groupDetail.mGroupUserInfo;
                                    info.role = groupDetail.mRoleInGroup;
                                    info.memberCount = groupDetail.memberCount;
                                    LetterChatAct.startChatWithFirst(GroupInviteActivity.this, 0, info, 0, true);
                                    finish();
                                }
                            } : new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    showToast(R.string.create_failed);
                                }
                            });
                        }
                    });
                } else {    // 邀请
                    // Invite mode shows no loading state. Code 1 shows success and finishes, code
                    // 8 shows the member-limit toast, and any other code shows the network
                    // message.
                    GroupPresenter.getInstance().inviteMembers(groupId, ids, new AsyncActionCallback() {
                        @Override
                        public void onResult(int code, Object result) {
                            MainThreadHandler.post(code == 1 ? new Runnable() {
                                @Override
                                public void run() {
                                    showToast(R.string.group_invite_success);
                                    finish();
                                }
                            } : code == 8 ? new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.group_invite_toomany, groupMaxNumber + ""));
                                }
                            } : new Runnable() {
                                @Override
                                public void run() {
                                    showToast(R.string.network_unstable);
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.invite_back:
                finish();
                break;
            case R.id.invite_cancel:    // 在搜索界面取消搜索
                resetSearch();
            // A tap on the search overlay dismisses it only while the result list is empty.
            case R.id.invite_search_layout:
                if (searchAdapter.getCount() == 0) {
                    resetSearch();
                    break;
                }
                break;
            case R.id.layout_contacts:  // 查找手机联系人
                // If the stored flag is false, a ContactDialog is shown first, and the finder
                // opens only when its component is clicked. Mode 1 is passed for contacts, 2 for
                // Facebook. Both pass the current selection and the existing members.
                if (!GuideDataManager.getInstance().configManager.getBooleanPref("recommend_authorize_allow", false)) {
                    // 没有权限的话申请权限
                    ContactDialog cd = new ContactDialog(GroupInviteActivity.this);
                    cd.listener = new ContactDialog.OnComponentClickListener() {

                        @Override
                        public void onComponentClick() {
                            GroupFindFriendActivity.start(GroupInviteActivity.this, 1, selectedUsers, (ArrayList<UserInfo>) groupDetail.mMemberList, inviteRequestCode);
                        }
                    };
                    cd.show();
                } else {
                    GroupFindFriendActivity.start(GroupInviteActivity.this, 1, selectedUsers, (ArrayList<UserInfo>) groupDetail.mMemberList, inviteRequestCode);

                }
                break;
            case R.id.layout_facebook:  // 查找facebook朋友
                bindFacebookFriends();
                break;
        }
    }

    /**
     * Looks through the stored social accounts for the Facebook one. A status of "1" with no sync
     * needed opens the friend finder in mode 2. Any other status starts binding. If no Facebook
     * account is stored, the loop finds nothing and the tap does nothing.
     */
    private void bindFacebookFriends() {
        List<DBSnsAcPo> dbSnsAcPos = DBInstanceController.getSnsAcManager().loadAccounts();
        for (DBSnsAcPo dbSnsAcPo : dbSnsAcPos) {
            if (dbSnsAcPo.getSnsName().equals(SocialConst.SnsName.Facebook.name)) {
                if (dbSnsAcPo.getBindStatus().equals("1")) {
                    if (RecommendPresenter.isFbSyncNeeded()) {
                        dbSnsAcPo.getSnsUid();
                        dbSnsAcPo.getSnsAccessToken();

                        new AsyncActionCallback() {
                            @Override
                            public void onResult(int result, Object obj) {
                                if (result == 1) {
                                    GroupFindFriendActivity.start(GroupInviteActivity.this, 2, selectedUsers, (ArrayList<UserInfo>) groupDetail.mMemberList, inviteRequestCode);
                                } else if (result == 2) {
                                    bindFacebook();
                                }
                            }
                        };
                        FacebookBindPresenter.resetState();

                    } else {
                        GroupFindFriendActivity.start(GroupInviteActivity.this, 2, selectedUsers, (ArrayList<UserInfo>) groupDetail.mMemberList, inviteRequestCode);
                    }
                } else {
                    bindFacebook();// 未绑定 -> 绑定facebook
                }
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the finder is handled. The returned "list" replaces the whole
        // selection instead of being merged into it.
        if (requestCode == inviteRequestCode && resultCode == RESULT_OK) {
            final ArrayList<UserInfo> oldSelectedUsers = data.getParcelableArrayListExtra("list");
            selectedUsers.clear();

            // The avatar entries are cleared first so the loop below rebuilds them in the returned
            // order. Otherwise updateUser would skip users it still holds and keep users that were
            // dropped.
            if (imgAdapter != null) {
                imgAdapter.users.clear();
                imgAdapter.notifyDataSetChanged();
            }
            selectedUsers.addAll(oldSelectedUsers);
            int selectedLen = selectedUsers.size();
            for (int i = 0; i < selectedLen; i++) {
                updateImgList(selectedUsers.get(i), true);
            }

            refreshSelection();
        }
    }

    public final void toggleUser(UserInfo user) {
        // Flips one user's membership. updateImgList gets true when the user was just added and
        // false when removed, then everything is refreshed.
        boolean contains = selectedUsers.contains(user);
        if (contains) {
            selectedUsers.remove(user);
        } else {
            selectedUsers.add(user);
        }

        updateImgList(user, !contains);
        refreshSelection();
    }

    /**
     * 刷新按钮布局等视图状态
     */
    final void refreshSelection() {
        // Every selection change ends here. The button shows the new count, each
        // InviteMemberFragment refreshes its list, and the avatar strip is shown or scheduled to
        // hide.
        sendButton.setText(getString(R.string.send_invite, String.valueOf(selectedUsers.size())));
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);

            if (fragment instanceof InviteMemberFragment) {
                ((InviteMemberFragment) fragment).refreshList();
            }
        }
        updateImgListVisibility(selectedUsers.size());
    }

    /**
     * 用户头像列表adapter，内嵌类实现
     */
    public static class InviteImgListAdapter extends RecyclerView.Adapter {

        /**
         * 头像列表的adapter回调接口
         */
        public interface InviteImgListAdapterCallBack {

            void onUserRemoved(UserInfo userInfo);  // 用户点击列表中的item

            void onScrollToPosition(int position);  // adapter要求列表滚动到指定index
        }

        /**
         * Used only to get the LayoutInflater for the item views.
         */
        private Context context;
        public InviteImgListAdapterCallBack callback;   // 头像列表adapter回调设定
        /**
         * Display order of the avatars, kept in step with selectedUsers by the activity. Entries
         * are matched by userId.
         */
        List<UserInfo> users = new ArrayList<>();   // adapter持有的用户列表

        public InviteImgListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new InviteImgListViewHolder(LayoutInflater.from(context).inflate(R.layout.group_invite_img_list_item, null));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            InviteImgListViewHolder viewHolder = (InviteImgListViewHolder) holder;
            final UserInfo u = users.get(position);
            // The bound user is stored in the tag, and the click handler reads it back from the
            // view.
            viewHolder.avatar.setTag(u);
            // The default icon is set first so a recycled view does not show the previous user's
            // avatar while the new one loads.
            viewHolder.avatar.setImageResource(R.drawable.default_icon);
            viewHolder.avatar.loadImage(u.icon, R.drawable.default_icon);
            viewHolder.avatar.setVirefiedType(u.verifyType);
            viewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        Object object = v.getTag();
                        if (object != null && object instanceof UserInfo) {
                            UserInfo user = (UserInfo) object;
                            if (user != null) {
                                int index = -1;
                                // Looks up the tapped user by userId, from the end of the list.
                                // index stays -1 if the user is no longer present.
                                for (int i = users.size() - 1; i >= 0; i--) { // 反向遍历，防止下标错位
                                    UserInfo userInfo = users.get(i);
                                    if (TextUtils.equals(userInfo.userId, user.userId)) {
                                        index = i;
                                        break;
                                    }
                                }
                                if (index != -1) { // 如果已经选中，点击取消选中
                                    users.remove(index);
                                    notifyItemRemoved(index);
                                }
                                // 调用Activity通知GroupInviteActivity刷新选中列表
                                if (callback != null) {
                                    callback.onUserRemoved(user);
                                }
                            }
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return users.size();
        }

        /**
         * 更新表选中列表，刷新表项列表
         */
        public final void updateUser(UserInfo user, boolean selected) {
            // Adds or removes one avatar by userId. Example with [A, B, C]: updateUser(B, false)
            // removes index 1 and notifies removal at 1. updateUser(D, true) finds nothing,
            // appends at index 3 (the old size), notifies insertion at 3 and asks to scroll there.
            // updateUser(B, true) while B is present changes nothing. Deselecting a user who is
            // absent also does nothing.
            if (user == null) {
                return;
            }

            int len = users.size();
            boolean needAdd = true;
            for (int i = len - 1; i >= 0; i--) { // 反向遍历，防止下标错位
                UserInfo userInfo = users.get(i);
                if (TextUtils.equals(userInfo.userId, user.userId)) {
                    if (selected) { // 如果不是选中即取消选中，做删除操作
                       needAdd = false;
                    } else {
                        users.remove(i);
                        notifyItemRemoved(i);
                    }
                    break;
                }
            }

            if (selected && needAdd) {
                users.add(user);
                // len is the size before the add, so it is the new item's index.
                notifyItemInserted(len);
                if (callback != null) { // 通知判断是否需要滚动列表
                    callback.onScrollToPosition(len);
                }
            }
        }
    }

    public static class InviteImgListViewHolder extends RecyclerView.ViewHolder {
        public RoundImageView avatar;

        public InviteImgListViewHolder(View itemView) {
            super(itemView);
            avatar = ((RoundImageView) itemView.findViewById(R.id.group_invite_img_item));
        }
    }

    /**
     * 更新头像列表
     *
     * @param selected true后添加，false做删除处理
     */
    private void updateImgList(UserInfo user, boolean selected) {
        // Null users are ignored. imgAdapter is null only until onCreate creates it.
        if (user == null) {
            return;
        }
        if (imgAdapter != null) {
            imgAdapter.updateUser(user, selected);
        }
    }

    /**
     * 根据选择个数判断是否显示头像列表，采用延时隐藏方式
     *
     * @param count 选中用户数
     */
    private void updateImgListVisibility(int count) {
        // The strip shows at once. Hiding waits 200 ms and then checks the selection again, so a
        // reselect within that window keeps it visible.
        if (count > 0) {
            imgListRoot.setVisibility(View.VISIBLE);
        } else {
            MainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (selectedUsers.isEmpty()) {
                        imgListRoot.setVisibility(View.GONE);
                    }
                }
            }, 200); // 延迟隐藏
        }
    }

    private void bindFacebook() {
        // The callback's UI work is posted to the main thread. Result 1 hides loading and opens
        // the finder in mode 2, and the finder launch is not posted. Result 3 shows loading.
        // Result 2 and any other value hide loading and show the connection-failure toast.
        facebookPresenter = new FacebookBindPresenter(this, FacebookBindPresenter.MODE_UNBIND, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object obj) {
                Runnable runnable;
                switch (result) {
                    case 1:
                         {
                            MainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                }
                            });
                            GroupFindFriendActivity.start(GroupInviteActivity.this, 2, selectedUsers, (ArrayList<UserInfo>) groupDetail.mMemberList, inviteRequestCode);
                            return;
                        }
                    case 2:
                        {
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    hideLoading();
                                    showToast(R.string.connect_failure);
                                }
                            };
                            break;
                        }
                    case 3:
                        {
                            runnable = new Runnable() {
                                @Override
                                public void run() {
                                    showLoading();
                                }
                            };
                            break;
                        }
                    default:  {
                        runnable = new Runnable() {
                            @Override
                            public void run() {
                                hideLoading();
                                showToast(R.string.connect_failure);
                            }
                        };
                        break;
                    }
                }
                MainThreadHandler.post(runnable);
            }
        });
    }

    /**
     * Starts this screen with the group detail that onCreate requires. A detail whose group user
     * id is empty puts the screen in create mode.
     */
    public static void launch(Context context, GroupDetailBo groupDetail) {
        Intent intent = new Intent();
        intent.setClass(context, GroupInviteActivity.class);
        intent.putExtra("group", groupDetail);
        context.startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open search overlay and leaves the page only when search is hidden.
        if (searchLayout.getVisibility() == View.VISIBLE) {
            resetSearch();
        } else {
            finishActWithAnim();
        }
    }

    // 重置搜索状态
    private void resetSearch() {
        // Hides the keyboard, then clears the text. Clearing fires afterTextChanged with empty
        // text, which also clears the results, before the normal content and send button come
        // back.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

        searchInput.setText("");
        searchAdapter.clearUsers();
        searchLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.GONE);
    }
}
