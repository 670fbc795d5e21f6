/*
 * Entry point for server calls about groups. Most static methods wrap their arguments in one
 * request message and queue it on HttpManager, passing the caller's AsyncActionCallback through
 * for the result. The instance methods, reached through getInstance, chain those calls together.
 * queryJoinedGroups reduces the result to status 1 with a non-empty List, or 2 with null.
 * loadGroupWithPrefs fetches group info, then its prefs, then passes the detail to
 * cacheGroupDetail, which merges stored data before writing through DataController.
 */
package com.cmcm.letter.Presenter;

import com.cm.common.http.HttpManager;
import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.FollowingMemberGetMessage;
import com.cmcm.letter.message.GroupAdminManageMessage;
import com.cmcm.letter.message.GroupApplyConfrimMessage;
import com.cmcm.letter.message.GroupApplyMessage;
import com.cmcm.letter.message.GroupComplainMessage;
import com.cmcm.letter.message.GroupCreateMessage;
import com.cmcm.letter.message.GroupDismissMessage;
import com.cmcm.letter.message.GroupInfoMessage;
import com.cmcm.letter.message.GroupInfoUpdateMessage;
import com.cmcm.letter.message.GroupMemberDeleteMessage;
import com.cmcm.letter.message.GroupMemberMessage;
import com.cmcm.letter.message.GroupPrefGetMessage;
import com.cmcm.letter.message.GroupPrefUpdateMessage;
import com.cmcm.letter.message.GroupTagListMessage;
import com.cmcm.letter.message.QuotaUserGroupMessage;
import com.cmcm.letter.message.UserCreateGroupListMessage;
import com.cmcm.letter.message.UserInGroupListMessage;
import com.cmcm.letter.message.UserRecommedGroupListMessage;
import com.cmcm.letter.view.BO.GroupDetailBo;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.List;

public class GroupPresenter {

    public static GroupPresenter getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final GroupPresenter instance = new GroupPresenter();
    }

    private GroupPresenter() {

    }

    public static void createGroup(List<String> uids, AsyncActionCallback callback) {
        // Name and description come from string resources formatted with the current account's
        // nickname.
        String guserGroupName = BloodEyeApplication.getInstance().getString(R.string.temp_groupname, AccountManager.getInstance().getCurrentAccount().nickName);
        String guserGroupDesc = BloodEyeApplication.getInstance().getString(R.string.temp_groupdesc, AccountManager.getInstance().getCurrentAccount().nickName);
        GroupCreateMessage gcm = new GroupCreateMessage(guserGroupName, guserGroupDesc, uids, callback);
        HttpManager.getInstance().add(gcm);
    }

    public static void getGroupMembers(GroupDetailBo group, int page, AsyncActionCallback callback) {
        GroupMemberMessage gcm = new GroupMemberMessage(group, page, callback);
        HttpManager.getInstance().add(gcm);
    }

    public static void getGroupInfo(String groupId, AsyncActionCallback callback) {
        GroupInfoMessage grm = new GroupInfoMessage(groupId, callback);
        HttpManager.getInstance().add(grm);
    }

    /**
     * The current account's uid is sent as the applicant.
     */
    public static void applyToGroup(String groupId, String from, AsyncActionCallback callback) {
        GroupApplyMessage msg = new GroupApplyMessage(groupId, from, AccountManager.getInstance().getUid(), callback);
        HttpManager.getInstance().add(msg);
    }

    public static void inviteMembers(String groudId, List<String> uids, AsyncActionCallback callback) {
        // Uses the same message class as applyToGroup, but the list constructor sends several
        // uids.
        GroupApplyMessage msg = new GroupApplyMessage(groudId, uids, callback);
        HttpManager.getInstance().add(msg);
    }

    public static void getCreatedGroups(String uid, AsyncActionCallback callback) {
        UserCreateGroupListMessage msg = new UserCreateGroupListMessage(uid,callback);
        HttpManager.getInstance().add(msg);
    }

    public static void getJoinedGroups(String uid,AsyncActionCallback c) {
        UserInGroupListMessage msg = new UserInGroupListMessage(uid,c);
        HttpManager.getInstance().add(msg);
    }
    /**
     * op is passed to the message unchanged.
     */
    public static void manageAdmin(String groudId,String uid,int op,AsyncActionCallback c) {
        GroupAdminManageMessage msg = new GroupAdminManageMessage(groudId,uid,op,c);
        HttpManager.getInstance().add(msg);
    }

    public static void deleteMember(String groupId, String userId, AsyncActionCallback c) {
        GroupMemberDeleteMessage msg = new GroupMemberDeleteMessage(groupId,userId,c);
        HttpManager.getInstance().add(msg);
    }

    /**
     * FollowManager calls this with page size 30 and its saved from value as type.
     */
    public static void getFollowingMembers(String uid, String type, int pageSize, AsyncActionCallback callback) {
        FollowingMemberGetMessage msg = new FollowingMemberGetMessage(uid, type, pageSize, callback);
        HttpManager.getInstance().add(msg);
    }

    public static void getQuotaGroups(AsyncActionCallback c) {
        QuotaUserGroupMessage msg = new QuotaUserGroupMessage(c);
        HttpManager.getInstance().add(msg);
    }

    public static void updateGroupInfo(GroupDetailBo groupDetailBo, String newName, AsyncActionCallback c) {
        GroupInfoUpdateMessage msg = new GroupInfoUpdateMessage(groupDetailBo,newName,c);
        HttpManager.getInstance().add(msg);
    }


    public  static void getGroupTags( AsyncActionCallback c) {
        GroupTagListMessage msg = new GroupTagListMessage(c);
        HttpManager.getInstance().add(msg);
    }


    public static void getRecommendedGroups(String uid, AsyncActionCallback c) {
        UserRecommedGroupListMessage msg = new UserRecommedGroupListMessage(uid,c);
        HttpManager.getInstance().add(msg);
    }


    public static void dismissGroup(String groupId,AsyncActionCallback c) {
        GroupDismissMessage msg = new GroupDismissMessage(groupId,c);
        HttpManager.getInstance().add(msg);
    }


    /**
     * opinion is passed through as the approve or reject choice carried by the message.
     */
    public static void confirmApply(String groupId,String approver,String from,boolean opinion,AsyncActionCallback c) {
        GroupApplyConfrimMessage msg = new GroupApplyConfrimMessage(groupId,approver,from,opinion,c);
        HttpManager.getInstance().add(msg);
    }

    public static void getGroupPrefs(GroupDetailBo group,AsyncActionCallback c ) {
        GroupPrefGetMessage msg = new GroupPrefGetMessage(group,c);
        HttpManager.getInstance().add(msg);
    }


    /**
     * isReceipt and isTop are passed through unchanged as ints.
     */
    public static void updateGroupPrefs(String groupId,int isReceipt,int isTop,AsyncActionCallback c) {
        GroupPrefUpdateMessage msg = new GroupPrefUpdateMessage(groupId,isReceipt,isTop,c);
        HttpManager.getInstance().add(msg);
    }


    public static void complainGroup(String groupId,String reason,AsyncActionCallback c) {
        GroupComplainMessage msg = new GroupComplainMessage(groupId,reason,c);
        HttpManager.getInstance().add(msg);
    }


    //helper 接口

    public final void queryJoinedGroups(String uid, final AsyncActionCallback callback) {
        getJoinedGroups(uid, new AsyncActionCallback() {
            @Override
            public void onResult(int acitonId, Object result) {
                // Any non-success status or non-List result is reported as 2 with null.
                if (acitonId != 1 || ! (result instanceof List) ) {
                    callback.onResult(2, null);
                    return;
                }
                // The list is returned raw; its element types are not checked.
                List list = (List)result;
                if (list == null || list.size() <= 0) {
                    callback.onResult(2, null);
                    return;
                }
                callback.onResult(1, list);
            }
        });

    }

    /**
     * The caller gets no result. A failure at either step stops the chain without notice.
     */
    public final void loadGroupWithPrefs(String groupId) {

        getGroupInfo(groupId, new AsyncActionCallback() {
            @Override
            public void onResult(int acitonId, Object result) {
                if (acitonId == 1 && null != result && result instanceof GroupDetailBo) {
                    // The prefs request takes the GroupDetailBo returned by the info request. The
                    // prefs result, not the info result, is what gets cached.
                    getGroupPrefs((GroupDetailBo)result, new AsyncActionCallback() {
                        @Override
                        public void onResult(int acitonId, Object result) {
                            if (acitonId == 1 && null != result && result instanceof GroupDetailBo) {
                                GroupDetailBo groupDetail = (GroupDetailBo)result;
                                cacheGroupDetail(groupDetail);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Looks up the stored user row for the group's id, passing 4 to queryUserInfo. It then writes
     * groupDetail back through updateGroupDetail.
     */
    public final void cacheGroupDetail(final GroupDetailBo groupDetail) {

        final DataController.DataControllCb cb = new DataController.DataControllCb() {
            @Override
            public  void onUserInfo(int set, UserInfo of, String et) {
                if (of != null) {//treat it as group
                    // A temporary GroupDetailBo is built from the stored row only to parse its
                    // extra info. Its atMeList is copied over so the stored at-me list survives
                    // the update.
                    GroupDetailBo xgroupDetail = new GroupDetailBo();
                    xgroupDetail.mGroupUserInfo = of;
                    xgroupDetail.parseExtraInfo();
                    //复用atMeList字段
                    groupDetail.atMeList = xgroupDetail.atMeList;
                }
                // Runs whether or not a stored row was found.
                DataController.getInstance().updateGroupDetail(groupDetail);
            }
        };
        DataController.getInstance().queryUserInfo(groupDetail.mGroupUserInfo.userId, 4, cb);
    }
}
