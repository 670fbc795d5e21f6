/*
 * Holds the shared state and behaviour for group notification messages: group fields, a target
 * user, an operator user, and metadata (sent time, local time, type code, conversation type,
 * letter state). It serializes that state both to a Parcel and to JSON, and subclasses add their
 * own keys and display text by overriding getType, buildJson and the build*DisplayContent methods.
 * On receipt, onReceiveGroupNotification stamps the metadata and runs the registered receivers,
 * any of which can set letterState to 1. saveGroupNotification then caches the group and users it
 * mentions. It also routes the message to the group notice store, the chat store or both,
 * depending on the conversation type and the notification kind, and may raise a system or in-chat
 * notification.
 */
package com.cmcm.letter.message.rong.notification;

import android.os.Parcel;
import android.text.SpannableString;
import android.text.TextUtils;

import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.UserInfo;
import com.cmcm.letter.message.rong.GroupMsg;
import com.cmcm.letter.util.LetterDispatcher;
import com.cmcm.notification.NotificationCommon;
import com.cmcm.user.account.AccountActionUtil;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AsyncActionCallback;
import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNotificationMsgContent extends BaseContent {
    private static final String TAG = BaseNotificationMsgContent.class.getCanonicalName();
    /**
     * Returned by the base getType. Every concrete subclass is expected to return one of the codes
     * below.
     */
    public static final int DEFAULT_TYPE = -1;

    /**
     * Kind codes returned by subclasses' getType. They are copied into the type field, the stored
     * JSON and group event records, so changing a value changes how existing records are read.
     */
    public static final int ADMIN_MANAGE = 0;
    public static final int DISMISS_GROUP = 1;
    public static final int GROUP_INFO = 2;
    public static final int REQUEST_JOIN_GROUP = 3;
    public static final int REQUEST_JOIN_GROUP_RESULT_AGREED = 4;
    public static final int REQUEST_JOIN_GROUP_RESULT_REFUSED = 5;
    public static final int INVITE_JOIN_GROUP = 6;
    public static final int INVITE_JOIN_GROUP_RESULT_AGREED = 7;
    public static final int INVITE_JOIN_GROUP_RESULT_REFUSED = 8;
    public static final int LEAVE_GROUP = 9;
    public static final int CREATE_GROUP = 10;
    public static final int GROUP_CARD = 11;

    /**
     * Defaults to "" rather than null so the TextUtils.isEmpty checks and JSON building treat an
     * unset field as empty.
     */
    public String gid = "";
    public String gname = "";
    public String gavatar = "";
    /**
     * The user the notification is about, for example the member made admin or the group owner.
     */
    public String uid = "";
    public String uname = "";
    public String uavatar = "";
    public int ulevel;
    public int uIsVerified;
    /**
     * The user who performed the action.
     */
    public String operateUid = "";
    public String operateUname = "";
    public String operateUavatar = "";
    public int operateUlevel;
    public int operateUIsVerified;
    /**
     * The server send time set in onReceiveGroupNotification; it is also the timestamp passed to
     * every DB record.
     */
    public long time;
    /**
     * The device clock at the moment of receipt, kept apart from the server send time.
     */
    public long localTime;
    public int type;
    public Conversation.ConversationType conversationType;
    /**
     * Set to 2 on receipt and raised to 1 by a receiver, then passed unchanged into the stored
     * messages.
     */
    public int letterState;

    /**
     * When null, realDispatch notifies nobody.
     */
    public List<LetterDispatcher.LetterReceiver> receivers = null;

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding a field requires
     * changing both methods the same way.
     */
    public BaseNotificationMsgContent(Parcel in) {
        gid = ParcelUtils.readFromParcel(in);
        gname = ParcelUtils.readFromParcel(in);
        gavatar = ParcelUtils.readFromParcel(in);
        uid = ParcelUtils.readFromParcel(in);
        uname = ParcelUtils.readFromParcel(in);
        uavatar = ParcelUtils.readFromParcel(in);
        ulevel = ParcelUtils.readIntFromParcel(in);
        uIsVerified = ParcelUtils.readIntFromParcel(in);
        operateUid = ParcelUtils.readFromParcel(in);
        operateUname = ParcelUtils.readFromParcel(in);
        operateUavatar = ParcelUtils.readFromParcel(in);
        operateUlevel = ParcelUtils.readIntFromParcel(in);
        operateUIsVerified = ParcelUtils.readIntFromParcel(in);
        time = ParcelUtils.readLongFromParcel(in);
        localTime = ParcelUtils.readLongFromParcel(in);
        type = ParcelUtils.readIntFromParcel(in);
        // Rebuilt from the stored ordinal, so the enum's order must match that used when writing.
        // An out-of-range index throws.
        conversationType = Conversation.ConversationType.values()[ParcelUtils.readIntFromParcel(in)];
        letterState = ParcelUtils.readIntFromParcel(in);
    }

    /**
     * Reads only the metadata. Group and user fields are parsed by subclass constructors from the
     * same bytes.
     */
    public BaseNotificationMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject obj = new JSONObject(jsonStr);
            time = obj.optLong("time");
            localTime = obj.optLong("local_time");
            type = obj.optInt("type");
            // A missing key makes optInt return 0, which selects the first declared constant of
            // the enum.
            conversationType = Conversation.ConversationType.values()[obj.optInt("conversation_type")];
            letterState = obj.optInt("state");
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, gid);
        ParcelUtils.writeToParcel(dest, gname);
        ParcelUtils.writeToParcel(dest, gavatar);
        ParcelUtils.writeToParcel(dest, uid);
        ParcelUtils.writeToParcel(dest, uname);
        ParcelUtils.writeToParcel(dest, uavatar);
        ParcelUtils.writeToParcel(dest, ulevel);
        ParcelUtils.writeToParcel(dest, uIsVerified);
        ParcelUtils.writeToParcel(dest, operateUid);
        ParcelUtils.writeToParcel(dest, operateUname);
        ParcelUtils.writeToParcel(dest, operateUavatar);
        ParcelUtils.writeToParcel(dest, operateUlevel);
        ParcelUtils.writeToParcel(dest, operateUIsVerified);
        ParcelUtils.writeToParcel(dest, time);
        ParcelUtils.writeToParcel(dest, localTime);
        ParcelUtils.writeToParcel(dest, type);
        // Written as its ordinal, so conversationType must be set before parceling.
        ParcelUtils.writeToParcel(dest, conversationType.ordinal());
        ParcelUtils.writeToParcel(dest, letterState);
    }

    public void setGroupNotificationReceiver(List<LetterDispatcher.LetterReceiver> receivers) {
        this.receivers = receivers;
    }

    /**
     * Calls receivers in list order, passing this object. Any receiver returning 1 sets
     * letterState to 1, and a later receiver cannot reset it.
     */
    protected void realDispatch() {
        if (receivers != null) {
            for (LetterDispatcher.LetterReceiver receiver : receivers) {
                int state = receiver.onReceive(this);
                if (state == 1) {
                    letterState = 1;
                }
            }
        }
    }

    /**
     * Runs four stages in order: cache the group, cache the users, store to the group notice DB,
     * store to the chat DB. The two store stages are independent, so one message can land in both.
     */
    public void saveGroupNotification() {
        ArrayList<UserInfo> infos0 = getInvolvedGroupInfoList();
        if (infos0 != null && infos0.size() != 0) {
            for (final UserInfo info : infos0) {
                // Looks up the group id. Only when the callback gets an empty or null list is the
                // group saved from this message and then loaded through GroupPresenter.
                DataController.getInstance().queryFollowers(new ArrayList<>(Collections.singletonList(info.userId))
                        , new DataController.DataControllCb() {
                            @Override
                            public void onFollowers(ArrayList<UserInfo> list) {
                                if (list == null || list.size() == 0) {
                                    DataController.getInstance().updateUserInfo(info);
                                    GroupPresenter.getInstance().loadGroupWithPrefs(info.userId);
                                }
                            }
                        });
            }
        }
        ArrayList<UserInfo> infos = getInvolvedUserInfoList();
        if (infos != null && infos.size() != 0) {
            for (final UserInfo info : infos) {
                // Same lookup for each involved user. When none is stored, it saves the data
                // carried in the message, then fetches the account and overwrites that entry.
                DataController.getInstance().queryFollowers(new ArrayList<>(Collections.singletonList(info.userId))
                        , new DataController.DataControllCb() {
                            @Override
                            public void onFollowers(ArrayList<UserInfo> list) {
                                if (list == null || list.size() == 0) {
                                    DataController.getInstance().updateUserInfo(info);
                                    AccountActionUtil.getAccountInfo(info.userId,
                                            new AsyncActionCallback() {
                                                @Override
                                                public void onResult(int errCode, Object data) {
                                                    // errCode 1 is treated as success. Only then does
                                                    // the fetched AccountInfo replace the entry, tagged
                                                    // as userType 1 like the message-built users.
                                                    if (errCode == 1 &&
                                                            data != null && data instanceof AccountInfo) {
                                                        AccountInfo accountInfo = (AccountInfo) data;
                                                        UserInfo userInfo = UserInfo.fromAccountInfo(accountInfo);
                                                        userInfo.userType = 1;
                                                        DataController.getInstance().updateUserInfo(userInfo);
                                                    }
                                                }
                                            });
                                }
                            }
                        });
            }
        }
        if (isNeedSaveToGroupNoticeDB(this)) {
            // Join request results are recorded under REQUEST_JOIN_GROUP with uid as the acting
            // user. Invite results go under INVITE_JOIN_GROUP with operateUid instead.
            if (this.getType() == REQUEST_JOIN_GROUP_RESULT_AGREED || this.getType() ==
                    REQUEST_JOIN_GROUP_RESULT_REFUSED) {
                DataController.getInstance().recordGroupEvent(gid, uid, REQUEST_JOIN_GROUP
                        , uid, this.getType(), this.buildJson().toString(), time);
            }
            if (this.getType() == INVITE_JOIN_GROUP_RESULT_AGREED || this.getType() ==
                    INVITE_JOIN_GROUP_RESULT_REFUSED) {
                DataController.getInstance().recordGroupEvent(gid, uid, INVITE_JOIN_GROUP
                        , operateUid, this.getType(), this.buildJson().toString(), time);
            }
            // Each notice-DB message is also stored with its type code, full JSON and letterState.
            DataController.PureMsg pureMsg = new DataController.PureMsg(gid, uid,
                    this.getType(), this.buildJson().toString(), letterState, time);
            DataController.getInstance().receiveMessage(pureMsg);

            // Show a system notification for the group notice when notifications are enabled
            LetterDispatcher dispatcher = LetterDispatcher.getInstance();
            // The text is built even when notifications are disabled.
            String content = this.buildNotificationDisplayContent();
            if (dispatcher.canNotify()) {
                Integer notifySetting = LetterDispatcher.getInstance().getNotify(gid);
                // A group with no stored setting (null) or a setting of 1 gets the system
                // notification; any other value silences it.
                if (notifySetting == null || notifySetting == 1) {
                    UserInfo info = new UserInfo();
                    info.userInGroup = gid;
                    info.userId = gid;
                    info.userNickName = uname;
                    info.icon = gavatar;
                    // userType 4 marks a group entry, as in getInvolvedGroupInfoList.
                    info.userType = 4;
                    NotificationCommon.showLetterNotify(5, gname, content, info, -1);
                }
            }
        }

        if (isNeedSaveToChatDB(this)) {
            GroupMsg groupMsg = new GroupMsg();
            groupMsg.type = 1048584;
            groupMsg.gid = this.gid;
            groupMsg.gname = this.gname;
            groupMsg.gicon = this.gavatar;
            // The chat store receives the subclass's chat text, not the notice text.
            groupMsg.content = this.buildChatDisplayContent();
            groupMsg.time = time + "";
            DataController.PureMsg msg = new DataController.PureMsg(groupMsg, letterState,
                    2, 262);
            DataController.getInstance().receiveMessage(msg);

            // Kinds excluded from the in-chat group notify: admin change, group info, accepted
            // invite, accepted request and leave. Example: an INVITE_JOIN_GROUP_RESULT_REFUSED
            // message stored here does trigger notifyGroup.
            boolean simpleNotify = ((this.getType() != ADMIN_MANAGE)
                    && (this.getType() != GROUP_INFO)
                    && (this.getType() != INVITE_JOIN_GROUP_RESULT_AGREED)
                    && (this.getType() != REQUEST_JOIN_GROUP_RESULT_AGREED)
                    && (this.getType() != LEAVE_GROUP));

            if (simpleNotify) {
                LetterDispatcher.getInstance().notifyGroup(groupMsg);
            }
        }
    }

    /**
     * SYSTEM conversations always qualify. GROUP conversations qualify only for create, dismiss,
     * or an admin change where the signed-in account is the operator or the target. An admin
     * change between two other members therefore goes only to the chat store.
     */
    public static boolean isNeedSaveToGroupNoticeDB(BaseNotificationMsgContent msg) {
        return msg.conversationType == Conversation.ConversationType.SYSTEM
                || (msg.conversationType == Conversation.ConversationType.GROUP
                && (msg.getType() == CREATE_GROUP
                || msg.getType() == DISMISS_GROUP
                || (msg.getType() == ADMIN_MANAGE && msg instanceof AdminManageMsgContent &&
                (((AdminManageMsgContent) msg).isOwner() ||
                        ((AdminManageMsgContent) msg).isMyself()))));
    }

    /**
     * Only GROUP conversations qualify, minus create and dismiss and minus a leave whose isActive
     * is true. The cast runs only when getType() is LEAVE_GROUP, so any content returning that
     * code must be a LeaveGroupMsgContent.
     */
    public static boolean isNeedSaveToChatDB(BaseNotificationMsgContent msg) {
        return msg.conversationType == Conversation.ConversationType.GROUP
                && (msg.getType() != CREATE_GROUP
                && msg.getType() != DISMISS_GROUP
                && !(msg.getType() == LEAVE_GROUP && ((LeaveGroupMsgContent) msg).isActive()));
    }

    /**
     * Keys match those read by the byte constructor. Returns null on JSONException, and subclasses
     * extend this object.
     */
    public JSONObject buildJson() {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("time", time);
            jsonObject.put("local_time", localTime);
            jsonObject.put("type", type);
            jsonObject.put("conversation_type", conversationType.ordinal());
            jsonObject.put("state", letterState);
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jsonObject;
    }

    public void onReceiveGroupNotification(Message message) {
        // Must run before saveGroupNotification, which uses time, conversationType and letterState
        // to route and store the message.
        time = message.getSentTime();
        localTime = System.currentTimeMillis();
        // Copies the subclass code into the field so the JSON and parcel carry it.
        type = this.getType();
        conversationType = message.getConversationType();
        letterState = 2;
        this.realDispatch();
    }

    public int getType() {
        return DEFAULT_TYPE;
    }

    public String buildNotificationDisplayContent() {
        // Plain-text form of the notice text, used for the system notification body.
        return buildNoticeDisplayContent().toString();
    }

    public String buildChatDisplayContent() {
        return "";
    }

    public SpannableString buildNoticeDisplayContent() {
        return new SpannableString("");
    }

    /**
     * Adds the target then the operator, skipping empty ids. Duplicates are kept: uid "a" and
     * operateUid "a" yield ["a", "a"].
     */
    public ArrayList<String> getInvolvedUserIds() {
        ArrayList<String> infos = new ArrayList<>();
        if (!TextUtils.isEmpty(uid)) {
            infos.add(uid);
        }
        if (!TextUtils.isEmpty(operateUid)) {
            infos.add(operateUid);
        }
        return infos;
    }

    /**
     * Returns an empty list when gid is empty, otherwise a one-element list.
     */
    public ArrayList<String> getInvolvedGroupIds() {
        ArrayList<String> infos = new ArrayList<>();
        if (TextUtils.isEmpty(gid)) {
            return infos;
        }
        return new ArrayList<>(Collections.singletonList(gid));
    }

    /**
     * Builds up to two entries (target, then operator) with userType 1 from this message's fields.
     */
    public ArrayList<UserInfo> getInvolvedUserInfoList() {
        ArrayList<UserInfo> infos = new ArrayList<>();
        if (!TextUtils.isEmpty(uid)) {
            UserInfo info = new UserInfo();
            info.userType = 1;
            info.userId = uid;
            info.userNickName = uname;
            info.icon = uavatar;
            info.level = ulevel;
            info.verifyType = uIsVerified;
            infos.add(info);
        }
        if (!TextUtils.isEmpty(operateUid)) {
            UserInfo info = new UserInfo();
            info.userType = 1;
            info.userId = operateUid;
            info.userNickName = operateUname;
            info.icon = operateUavatar;
            info.level = operateUlevel;
            info.verifyType = operateUIsVerified;
            infos.add(info);
        }
        return infos;
    }

    /**
     * At most one entry. userType 4 and the group fields are mapped onto the user-shaped record.
     */
    public ArrayList<UserInfo> getInvolvedGroupInfoList() {
        ArrayList<UserInfo> infos = new ArrayList<>();
        if (TextUtils.isEmpty(gid)) {
            return infos;
        }
        UserInfo info = new UserInfo();
        info.userType = 4;
        info.userId = gid;
        info.userNickName = gname;
        info.icon = gavatar;
        return new ArrayList<>(Collections.singletonList(info));
    }

    public void parseGroupJsonObj(JSONObject obj) {
        if (obj != null) {
            // optString returns "" for missing keys, so absent values overwrite earlier ones with
            // empty strings.
            gid = obj.optString("gid");
            gname = obj.optString("name");
            gavatar = obj.optString("avatar");
        }
    }

    /**
     * Both user roles share the same keys; isOperator picks whether the operate* fields or the
     * target fields are filled.
     */
    public void parseUserJsonObj(JSONObject obj, boolean isOperator) {
        if (obj != null) {
            String uId = obj.optString("uid");
            String uName = obj.optString("name");
            String uAvata = obj.optString("avatar");
            int uLevel = obj.optInt("level");
            int uIsVerified = obj.optInt("is_verified");

            if (isOperator) {
                this.operateUid = uId;
                this.operateUname = uName;
                this.operateUavatar = uAvata;
                this.operateUlevel = uLevel;
                this.operateUIsVerified = uIsVerified;
            } else {
                this.uid = uId;
                this.uname = uName;
                this.uavatar = uAvata;
                this.ulevel = uLevel;
                this.uIsVerified = uIsVerified;
            }
        }
    }

    /**
     * Mirror of parseUserJsonObj. On JSONException it returns the partly filled object rather than
     * null.
     */
    public JSONObject buildUserJsonObj(boolean isOperator) {
        JSONObject jsonObject = new JSONObject();
        try {
            String uId = isOperator ? operateUid : uid;
            String uName = isOperator ? operateUname : uname;
            String uAvata = isOperator ? operateUavatar : uavatar;
            int uLevel = isOperator ? operateUlevel : ulevel;
            int uIsVerified = isOperator ? operateUIsVerified : this.uIsVerified;
            jsonObject.put("uid", uId);
            jsonObject.put("name", uName);
            jsonObject.put("avatar", uAvata);
            jsonObject.put("level", uLevel);
            jsonObject.put("is_verified", uIsVerified);

            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Writes the same keys parseGroupJsonObj reads. On failure it returns the partial object.
     */
    public JSONObject buildGroupJsonObj() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("gid", gid);
            jsonObject.put("name", gname);
            jsonObject.put("avatar", gavatar);
            return jsonObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public double probabilityOfSend(int qosLevel) {
        // Returns 1.0 for every qosLevel; probabilityOfShow below does the same.
        return 1.0;
    }

    @Override
    public double probabilityOfShow(int qosLevel) {
        return 1.0;
    }
}
