/*
 * Models a group notification that a member left or was removed by an admin. The byte constructor
 * decodes the JSON payload into group, member, admin and reason fields. buildJson re-encodes them
 * under the same keys, and the Parcel methods carry the base fields first and the reason last. On
 * receipt it updates local group data depending on whether the departing member is the signed-in
 * account. It builds one text for the chat view and one for the message list, chosen by the reason
 * and by how the signed-in uid matches the member and the admin.
 */
package com.cmcm.letter.message.rong.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.data.DataController;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title(标题)：LeaveGroupMsgContent
 * <pre>
 * Description(描述)：退出群，被踢出群消息
 * </pre>
 */

@MessageTag(value = "app:grpnfydelmbr", flag = 3)
public class LeaveGroupMsgContent extends BaseNotificationMsgContent {
    /**
     * Read from "reason". isActive treats 0 as a voluntary leave and any other value, such as 1,
     * as a removal by an admin.
     */
    public int deleteReason;//0 退出群  1踢出群，

    // 构造函数
    public LeaveGroupMsgContent(byte[] data) {
        super(data);

        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A JSONException is swallowed, so fields parsed before the error keep their values and
        // later ones keep their defaults. A missing "reason" leaves deleteReason at 0, which reads
        // as a voluntary leave.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONObject group = jsonObj.optJSONObject("grp");
            if (null != group) {
                parseGroupJsonObj(group);
            }
            JSONObject userToDeleteJsonObj = jsonObj.optJSONObject("usrtodel");
            if (null != userToDeleteJsonObj) {
                // The flag false marks the removed member and true the acting admin, matching the
                // flags used for the same keys in buildJson.
                parseUserJsonObj(userToDeleteJsonObj, false);
            }
            JSONObject usradmin = jsonObj.optJSONObject("usradmin");
            if (null != usradmin) {
                parseUserJsonObj(usradmin, true);
            }
            deleteReason = jsonObj.optInt("reason", 0);

        } catch (JSONException e) {
            e.getMessage();
        }

    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = buildJson();
        if (jsonObject != null) {
            try {
                return jsonObject.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Returns null when buildJson hit a JSONException, so callers get no bytes at all.
        return null;
    }

    @Override
    public JSONObject buildJson() {
        // Adds this message's keys to the base object under the names the byte constructor reads,
        // so encoding and decoding round-trip.
        JSONObject jsonObject = super.buildJson();
        try {
            jsonObject.put("grp", buildGroupJsonObj());
            jsonObject.put("usrtodel", buildUserJsonObj(false));
            jsonObject.put("usradmin",buildUserJsonObj(true));
            jsonObject.put("reason", deleteReason);
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jsonObject;
    }

    @Override
    public int getType() {
        // The fixed type code 9 covers both leaving and removal. The join request uses 3 and its
        // result 4 or 5.
        return 9;
    }

    public boolean isActive() {
        return deleteReason == 0;
    }


    public boolean isMyself() {
        return TextUtils.equals(uid, AccountManager.getInstance().getUid());
    }

    public boolean isAdmin() {
        return TextUtils.equals(operateUid, AccountManager.getInstance().getUid());
    }

    /**
     *以下为必备
     */

    public LeaveGroupMsgContent(Parcel in) {
        super(in);
        // Must come after super(in), because writeToParcel writes the base fields before
        // deleteReason. Any other order would misread the Parcel.
        deleteReason = ParcelUtils.readIntFromParcel(in);

    }

    public static final Parcelable.Creator<LeaveGroupMsgContent> CREATOR = new Parcelable.Creator<LeaveGroupMsgContent>() {

        @Override
        public LeaveGroupMsgContent createFromParcel(Parcel source) {
            return new LeaveGroupMsgContent(source);
        }

        @Override
        public LeaveGroupMsgContent[] newArray(int size) {
            return new LeaveGroupMsgContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelUtils.writeToParcel(dest, deleteReason);
    }

    /**
     * 处理通知消息
     * @param msg
     */
    @Override
    public void onReceiveGroupNotification(Message msg) {
        super.onReceiveGroupNotification(msg);
        // Only the signed-in account's own departure tears down local state. Any other member
        // leaving just passes the group id and that member's uid to setGroupSetting.
        if (isMyself()) {
            // 自己离开群了
            ArrayList<String> list = new ArrayList<>(Collections.singletonList(gid));
            // Marks the group's conversation read, then leaves the group, then clears its stored
            // messages, in that order.
            DataController.getInstance().markMessagesRead(list, true, null);
            DataController.getInstance().leaveGroup(gid);
            // 清除本群所有会话数据
            DataController.getInstance().clearGroupMessages(gid);
        }
        else{
            DataController.getInstance().setGroupSetting(gid,uid);
        }
    }

    /**
     * 聊天框显示的提示
     */
    @Override
    public String buildChatDisplayContent() {
        // A voluntary leave shows nothing in the chat. A removal shows the admin's name followed
        // by the removed member's name.
        return isActive()?"":BloodEyeApplication.getInstance().getString(R.string.admin_remove_someone, operateUname, uname);
    }

    /**
     * 消息列表显示的提示
     */
    @Override
    public SpannableString buildNoticeDisplayContent() {
        if (isActive()) {
            if (isMyself()) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.leave_group_active_myself, gname));
            }
            else {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.leave_group_active_admin, uname, gname));
            }
        }
        else {
            // The member check runs before the operator check, so if the signed-in account is
            // both, the "removed myself" text wins.
            if (isMyself()) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.leave_group_not_active_myself, gname));
            }
            else if (isAdmin()) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.leave_group_not_active_operate_admin, uname, gname));
            }
            else {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.leave_group_not_active_admin, operateUname, uname, gname));
            }
        }
    }
}
