/*
 * Shows a list of family groups: either the signed-in user's own groups, with a create header and
 * recommended groups, or only the owned groups of another user named in the launch intent. Up to
 * four async loads each post a numbered message to uiHandler. The handler stores each result and
 * sets its loaded flag, then builds rows only once the flags it needs are all set: first the owned
 * rows sorted by last message time, then the full display list and a new adapter. After that, a
 * background member query is queued for each owned group, and the answers are merged into the rows
 * once every query has responded. Every onResume except the first after onCreate resets all flags
 * and lists and loads again.
 */
package com.cmcm.letter.view.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cm.common.run.MainThreadHandler;
import com.cm.kinfoc.BaseTracerImpl;
import com.cmcm.cmlive.activity.BaseActivity;
import com.cmcm.letter.Presenter.FollowManager;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.StringUsersResultReceiver;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.letter.view.BO.MyFamInfo;
import com.cmcm.letter.view.BO.UserGroupQuota;
import com.cmcm.letter.view.activity.GroupApplyActivity;
import com.cmcm.letter.view.activity.GroupInfoActivity;
import com.cmcm.letter.view.activity.GroupInviteActivity;
import com.cmcm.letter.view.adapter.MyFamAdapter;
import com.cmcm.letter.view.adapter.MyFamItemDecoration;
import com.cmcm.notification.ActivityAct;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MyFamAct extends BaseActivity implements View.OnClickListener {

    private RecyclerView famList;
    private View progressView;

    // under is data
    private UserGroupQuota quota;
    private List<UserInfo> userInfoList;
    private List<GroupDetailBo> ownedGroups;
    private List<GroupDetailBo> joinedGroups;

    /**
     * Each flag turns true when its load message has been handled, or at once for loads skipped
     * when viewing another user; uiHandler checks them before building any rows.
     */
    private boolean quotaLoaded = false;
    private boolean joinedLoaded = false;
    private boolean ownedLoaded = false;
    private boolean contactsLoaded = false;
    /**
     * Set once the owned rows in famInfos exist, so later messages do not add them a second time.
     */
    private boolean famInfosBuilt = false;

    /**
     * Owned-group rows sorted newest first; the same objects are added to displayItems, so setting
     * members on them later changes the rows the adapter shows.
     */
    List<MyFamInfo> famInfos = new ArrayList<>();
    /**
     * Answers to the per-group member queries of the current round; cleared before each new round
     * starts.
     */
    List<FamResult> pendingResults = new ArrayList<>();
    /**
     * Incremented each time a round of member queries is sent; an answer whose captured value
     * differs is dropped, so an earlier round cannot mix into the current one.
     */
    private int famQueryGen = 0;
    /**
     * Rows given to the adapter: an optional create header (status 2), then owned rows (status 3)
     * or an empty row (status 1), then a recommended title (status 4) and recommended rows (status
     * 5).
     */
    private List<MyFamInfo> displayItems = new ArrayList<>();

    MyFamAdapter adapter;
    /**
     * Set in onCreate so that the onResume which follows does not start a second load; cleared at
     * the end of every onResume.
     */
    private boolean skipResume = false;

    // When user_id is provided, show that user's groups instead of own
    private String targetUserId = null;
    private String targetUserName = null;

    /**
     * Opens the list for the signed-in user; a null context does nothing.
     */
    public static void open(Context context) {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, MyFamAct.class);
        context.startActivity(i);
    }

    /**
     * The extras are read back in onCreate; loadAll treats an id equal to the own uid the same as
     * no id.
     */
    public static void openForUser(Context context, String userId, String userName) {
        if (context == null) {
            return;
        }
        Intent i = new Intent(context, MyFamAct.class);
        i.putExtra("msg_user_id", userId);
        i.putExtra("msg_user_name", userName);
        context.startActivity(i);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        skipResume = true;
        setContentView(R.layout.act_my_fam);

        targetUserId = getIntent().getStringExtra("msg_user_id");
        targetUserName = getIntent().getStringExtra("msg_user_name");

        findViewById(com.cm.crash.R.id.title);
        View back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        View iconLog = findViewById(R.id.icon_log);
        iconLog.setVisibility(View.GONE);
        TextView title = (TextView) findViewById(R.id.title_tv);
        // The target user's name becomes the title, cut to 10 characters plus an ellipsis, so a
        // 12-character name keeps its first 10; with no name the own-list title string is used.
        String displayName = targetUserName;
        if (displayName != null && !TextUtils.isEmpty(displayName)) {
            if (displayName.length() > 10) {
                displayName = displayName.substring(0, 10) + "...";
            }
            title.setText(displayName);
        } else {
            title.setText(getString(R.string.action_my_fam));
        }
        title.setVisibility(View.VISIBLE);
        TextView right = (TextView) findViewById(R.id.right);
        right.setVisibility(View.GONE);

        famList = (RecyclerView) findViewById(R.id.my_fam_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        famList.setLayoutManager(layoutManager);
        famList.addItemDecoration(new MyFamItemDecoration());
        progressView = findViewById(R.id.progress_wait);
        // The spinner stays visible until uiHandler sets the adapter.
        progressView.setVisibility(View.VISIBLE);
        loadAll();
    }

    private void loadAll() {
        // For another user, the quota, recommended and contact loads are skipped and their flags
        // set true up front, so uiHandler waits only for the owned groups; quota and the
        // recommended list stay null, and no row gets a time from contacts.
        boolean viewingOtherUser = targetUserId != null && !TextUtils.isEmpty(targetUserId)
                && !targetUserId.equals(AccountManager.getInstance().getUid());
        if (viewingOtherUser) {
            quotaLoaded = true;
            joinedLoaded = true;
            contactsLoaded = true;
            loadOwnedGroups();
        } else {
            loadQuota();
            loadOwnedGroups();
            loadJoinedGroups();
            loadContacts();
            FollowManager.getInstance().startRequest();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Later resumes reset every flag and piece of data and load again; lists from the previous
        // load are emptied in place, not replaced.
        if (!skipResume) {
            quotaLoaded = false;
            joinedLoaded = false;
            ownedLoaded = false;
            contactsLoaded = false;
            famInfosBuilt = false;
            quota = null;
            if (userInfoList != null) {
                userInfoList.clear();
            }
            if (ownedGroups != null) {
                ownedGroups.clear();
            }
            if (joinedGroups != null) {
                joinedGroups.clear();
            }
            if (famInfos != null) {
                famInfos.clear();
            }
            if (pendingResults != null) {
                pendingResults.clear();
            }
            loadAll();
        }
        skipResume = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks FollowManager to refresh; startRequest is only called when loading the own list.
        FollowManager.getInstance().requestRefresh();
    }

    // some helper
    private void loadQuota() {
        GroupPresenter.getInstance().getQuotaGroups(new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object object) {
                // The result is posted to uiHandler as message 101 with the result code in arg1;
                // the handler keeps it only for code 1 with a UserGroupQuota.
                Message msg = uiHandler.obtainMessage();
                msg.what = 101;
                msg.arg1 = result;
                msg.obj = object;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Fills the owned rows: the list comes from getJoinedGroups for the target user, or for the
     * own uid, and arrives as message 102.
     */
    private void loadOwnedGroups() {
        String uid;
        if (targetUserId != null && !TextUtils.isEmpty(targetUserId)) {
            uid = targetUserId;
        } else {
            uid = AccountManager.getInstance().getUid();
        }
        GroupPresenter.getInstance().getJoinedGroups(uid, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object object) {
                Message msg = uiHandler.obtainMessage();
                msg.what = 102;
                msg.arg1 = result;
                msg.obj = object;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Fills the recommended section: the list comes from getRecommendedGroups and arrives as
     * message 103.
     */
    private void loadJoinedGroups() {
        String uid;
        if (targetUserId != null && !TextUtils.isEmpty(targetUserId)) {
            uid = targetUserId;
        } else {
            uid = AccountManager.getInstance().getUid();
        }
        GroupPresenter.getInstance().getRecommendedGroups(uid, new AsyncActionCallback() {
            @Override
            public void onResult(int result, Object object) {
                Message msg = uiHandler.obtainMessage();
                msg.what = 103;
                msg.arg1 = result;
                msg.obj = object;
                uiHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Recent contacts supply the last message times used to sort owned rows; they arrive as
     * message 104, which carries no result code.
     */
    private void loadContacts() {
        DataController.getInstance().queryRecentContacts(new DataController.DataControllCb() {
            @Override
            public void onUserInfos(ArrayList<UserInfo> userInfoList) {
                super.onUserInfos(userInfoList);
                Message msg = uiHandler.obtainMessage();
                msg.what = 104;
                msg.obj = userInfoList;
                uiHandler.sendMessage(msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    MyFamAdapter.MyFraAdapterCallBack adapterCallback = new MyFamAdapter.MyFraAdapterCallBack() {
        @Override
        public void onCreateClicked() {
            // Uses the same conditions as the header row. groupCount 1 opens the invite screen
            // with a new group whose maxNumber is createdCount, and groupCount 2 with a quota name
            // opens that page; any other quota, or none, only traces.
            if (quota != null) {
                if (quota.groupCount == 1) {
                    GroupDetailBo group = new GroupDetailBo();
                    group.maxNumber = quota.createdCount;
                    GroupInviteActivity.launch(MyFamAct.this, group);
                } else if (quota.groupCount == 2 && !TextUtils.isEmpty(quota.quotaName)) {
                    ActivityAct.openPage(MyFamAct.this, quota.quotaName, true);
                }
            }
            // kid 2 marks a click; uiHandler reports kid 1 when the header is shown.
            traceEvent004((byte) 2);
        }

        @Override
        public void onJoinClicked(GroupDetailBo group) {
            GroupApplyActivity.launch(MyFamAct.this, group.mGroupUserInfo.userId);
        }

        @Override
        public void onItemClicked(GroupDetailBo group) {
            // Another user's group with a negative role opens the group info page instead of the chat
            boolean forceInfoOnly = group.role < 0
                    && targetUserId != null && !TextUtils.isEmpty(targetUserId)
                    && !targetUserId.equals(AccountManager.getInstance().getUid());
            if (forceInfoOnly) {
                GroupInfoActivity.start(MyFamAct.this, group.mGroupUserInfo.userId, 1);
            } else {
                // Writes group fields onto the group's own UserInfo object before passing it to
                // chat, so the group entry keeps these changes.
                UserInfo ui = group.mGroupUserInfo;
                ui.userType = 4;
                ui.role = group.mRoleInGroup;
                ui.memberCount = group.memberCount;
                ui.ownerId = group.ownerId;
                LetterChatAct.startChat(MyFamAct.this, 201, ui, 3);
                traceEvent005((byte) 2);
            }
        }

        @Override
        public void onRecommendClicked(GroupDetailBo group) {
            GroupInfoActivity.start(MyFamAct.this, group.mGroupUserInfo.userId, 5);
            traceEvent006((byte) 2);
        }
    };

    /**
     * Holds one member-query answer; the merge in uiHandler matches answers to rows by userId.
     */
    static final class FamResult {
        public int index;
        public String userId;
        public List<UserInfo> userInfos;
        public boolean done;
    }

    private Handler uiHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops every message once isFinish2() is true.
            if (isFinish2()) {
                return;
            }
            switch (msg.what) {
                case 101: {
                    // Messages 101 to 103 are ignored once their flag is set; 104 has no such
                    // guard.
                    if (quotaLoaded) { return; }
                    quotaLoaded = true;
                    // A failed or malformed result still sets the flag and leaves quota null, so
                    // no header is shown.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof UserGroupQuota) {
                        quota = (UserGroupQuota) msg.obj;
                    }
                } break;
                case 102: {
                    if (ownedLoaded) { return; }
                    ownedLoaded = true;
                    // On failure ownedGroups keeps its old value, which after onResume is the
                    // emptied list, so no owned rows are built.
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof List) {
                        ownedGroups = (List<GroupDetailBo>) msg.obj;
                    }
                } break;
                case 103: {
                    if (joinedLoaded) { return; }
                    joinedLoaded = true;
                    if (msg.arg1 == 1 && msg.obj != null && msg.obj instanceof List) {
                        joinedGroups = (List<GroupDetailBo>) msg.obj;
                    }
                } break;
                case 104: {
                    contactsLoaded = true;
                    if (msg.obj != null && msg.obj instanceof List) {
                        userInfoList = (List<UserInfo>) msg.obj;
                    }
                } break;
                default:
                    return;
            }
            // Owned rows need both owned groups and contacts. Each group with user info becomes a
            // status 3 row whose time is the lastMsgTime of the first contact with the same user
            // id.
            if (!famInfosBuilt && contactsLoaded && ownedLoaded) {
                if (ownedGroups != null && !ownedGroups.isEmpty()) {
                    for (GroupDetailBo group : ownedGroups) {
                        if (group == null || group.mGroupUserInfo == null) {
                            continue;
                        }
                        MyFamInfo prefix = new MyFamInfo();
                        prefix.groupDetail = group;
                        prefix.status = 3;
                        if (userInfoList != null && !userInfoList.isEmpty()) {
                            for (UserInfo ui : userInfoList) {
                                if (ui == null) { continue; }
                                if (TextUtils.equals(ui.userId, group.mGroupUserInfo.userId)) {
                                    prefix.time = ui.lastMsgTime;
                                    break;
                                }
                            }
                        }
                        famInfos.add(prefix);
                    }
                    // Sorts newest first: times 500 and 900 come out as 900, 500. Equal times
                    // return 0, and Collections.sort is stable, so ties keep the order in which
                    // the groups arrived.
                    Collections.sort(famInfos, new Comparator() {
                        @Override
                        public int compare(Object lhs, Object rhs) {
                            MyFamInfo lm = (MyFamInfo)lhs;
                            MyFamInfo rm = (MyFamInfo)rhs;
                            if (lm != null && rm != null) {
                                if (lm.time > rm.time) {
                                    return -1;
                                }
                                if (lm.time < rm.time) {
                                    return 1;
                                }
                            }
                            return 0;
                        }
                    });
                }
                // Set even with no owned groups, so the final build is not blocked.
                famInfosBuilt = true;
            }
            // Runs once the last of quota, owned rows and recommended groups is in. A repeated
            // contacts message can run it again, which rebuilds the rows and starts a new round of
            // member queries.
            if (quotaLoaded && famInfosBuilt && joinedLoaded) {
                displayItems.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                boolean hasHeader = false;
                if (quota != null && (quota.groupCount == 1 || (quota.groupCount == 2 && !TextUtils.isEmpty(quota.quotaName)))) {
                    MyFamInfo quotaInfo = new MyFamInfo();
                    quotaInfo.status = 2;
                    displayItems.add(0, quotaInfo);
                    hasHeader = true;
                }
                if (hasHeader) {
                    traceEvent004((byte) 1);
                }
                // The empty row appears only with neither owned rows nor a header; with groupCount
                // 1 and no groups, the header alone is shown.
                if (famInfos != null && !famInfos.isEmpty()) {
                    displayItems.addAll(famInfos);
                    traceEvent005((byte) 1);
                } else if (!hasHeader) {
                    MyFamInfo emptyInfo = new MyFamInfo();
                    emptyInfo.status = 1;
                    displayItems.add(emptyInfo);
                }

                // Add recommended groups title status
                if (joinedGroups != null && !joinedGroups.isEmpty()) {
                    MyFamInfo titleInfo = new MyFamInfo();
                    titleInfo.status = 4;
                    displayItems.add(titleInfo);

                    // Add recommended groups
                    for (GroupDetailBo g : joinedGroups) {
                        if (g != null && g.mGroupUserInfo != null) {
                            MyFamInfo item = new MyFamInfo();
                            item.groupDetail = g;
                            item.status = 5;
                            displayItems.add(item);
                        }
                    }
                    traceEvent006((byte) 1);
                }

                // A new adapter is made on every build, so adapterCallback is attached again each
                // time.
                adapter = new MyFamAdapter(MyFamAct.this, displayItems);
                adapter.callBack = adapterCallback;
                famList.setAdapter(adapter);
                progressView.setVisibility(View.GONE);

                // Starts a new round: earlier answers are cleared and gen captures the new round
                // number.
                pendingResults.clear();
                final int gen = ++famQueryGen;
                if (famInfos != null) {
                    for (int i = 0; i < famInfos.size(); i++) {
                        final int idx = i;
                        // Each owned row gets one queued request of type 52 carrying the group
                        // user id, with a result receiver that calls back to da.
                        String strId = famInfos.get(i).groupDetail.mGroupUserInfo.userId;
                        DataController dc = DataController.getInstance();
                        DataController.DataControllCb da = new DataController.DataControllCb() {
                            @Override
                            public void onStringUsers(final String strUserId, ArrayList<UserInfo> userInfoList) {
                                super.onStringUsers(strUserId, userInfoList);
                                if (isFinish2()) {
                                    return;
                                }
                                // The answer is moved to the main thread, and the round is checked
                                // again there because a rebuild may have started in the meantime.
                                MainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinish2() || gen != famQueryGen) {
                                            return;
                                        }
                                        FamResult result = new FamResult();
                                        result.index = idx;
                                        result.userId = strUserId;
                                        result.userInfos = userInfoList;
                                        result.done = true;
                                        pendingResults.add(result);
                                        boolean changed2 = false;
                                        // Rows change only once the answer count equals the row
                                        // count, so with three groups nothing happens until the
                                        // third answer. Each row takes the first answer with its
                                        // user id, and only a non-empty user list replaces its
                                        // members.
                                        if (famInfos != null && pendingResults.size() == famInfos.size()) {
                                            for (int i = 0; i < famInfos.size(); i++) {
                                                MyFamInfo item = famInfos.get(i);
                                                for (int j = 0; j < pendingResults.size(); j++) {
                                                    FamResult r = pendingResults.get(j);
                                                    if (TextUtils.equals(item.groupDetail.mGroupUserInfo.userId, r.userId)) {
                                                        if (r.userInfos != null && !r.userInfos.isEmpty()) {
                                                            item.members = r.userInfos;
                                                            changed2 = true;
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        // The adapter is refreshed only when at least one row
                                        // received members.
                                        if (changed2) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }
                        };
                        // Queue a background request for this group's users
                        Intent intent = new Intent();
                        intent.setClass(dc.context, DataJobIntentService.class);
                        intent.putExtra("request_param", strId);
                        intent.putExtra("result_call_back", new StringUsersResultReceiver(dc, da, strId));
                        intent.putExtra("request_type", 52);
                        DataJobIntentService.enqueue(dc.context, intent);
                    }
                }
            }
        }
    };

    /**
     * Each trace method reports its event with kid widened to a short; callers pass 1 when the
     * section is shown and 2 when it is clicked.
     */
    public static void traceEvent004(byte kid) {
        new BaseTracerImpl("shorts_fam004")
            .put("kid", (short) kid)
            .report();
    }
    /**
     * Event 005 covers the owned rows: reported as shown in uiHandler and as clicked when a chat
     * opens.
     */
    public static void traceEvent005(byte kid) {
        new BaseTracerImpl("shorts_fam005")
                .put("kid", (short) kid)
                .report();
    }
    /**
     * Event 006 covers the recommended groups: reported as shown once they are added and as
     * clicked when one opens its info page.
     */
    public static void traceEvent006(byte kid) {
        new BaseTracerImpl("shorts_fam006")
                .put("kid", (short) kid)
                .report();
    }

}
