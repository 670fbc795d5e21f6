/*
 * Models the outcome of a join request, approved or rejected by a group admin. The payload gives
 * the group, the applicant under "usrtoadd", the deciding admin under "judger" and an "opinion"
 * flag. It re-encodes those keys, parcels the opinion after the base fields, and reports type 4 or
 * 5 by the outcome. Display texts depend on the outcome and on whether the signed-in account is
 * the applicant, the judge or neither.
 */
package com.cmcm.letter.message.rong.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;
import com.cmcm.user.account.AccountManager;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title(标题)：RequestJoinGroupResultMsgContent
 * <pre>
 * Description(描述)：审批是否加入群消息（同意or拒绝）
 * </pre>
 */
@MessageTag(value = "app:grpnfyapplymbrconfirm", flag = 3)
public class RequestJoinGroupResultMsgContent extends BaseNotificationMsgContent {
    /**
     * Only 1 counts as approved. A 0, a missing "opinion" key (which defaults to 0) or any other
     * value is treated as a rejection.
     */
    public int opinion;//0 拒绝  1 通过

    // 构造函数
    public RequestJoinGroupResultMsgContent(byte[] data) {
        super(data);

        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A JSONException is swallowed, so fields parsed before the error keep their values and
        // the rest keep their defaults.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);

            JSONObject group = jsonObj.optJSONObject("grp");
            if (null != group) {
                parseGroupJsonObj(group);
            }
            JSONObject userToAddJsonObj = jsonObj.optJSONObject("usrtoadd");
            if (null != userToAddJsonObj) {
                parseUserJsonObj(userToAddJsonObj, false);
            }
            JSONObject judger = jsonObj.optJSONObject("judger");
            if (null != judger) {
                // The flag false marks the applicant and true the judging admin, matching the
                // flags buildJson uses for the same keys.
                parseUserJsonObj(judger, true);
            }
            opinion = jsonObj.optInt("opinion", 0);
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
        return null;
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jsonObject = super.buildJson();
        try {
            jsonObject.put("grp", buildGroupJsonObj());
            jsonObject.put("usrtoadd", buildUserJsonObj(false));
            jsonObject.put("judger", buildUserJsonObj(true));
            jsonObject.put("opinion", opinion);
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jsonObject;
    }

    @Override
    public int getType() {
        // For example, opinion 1 gives type 4, while opinion 0 or 2 gives type 5, so the type
        // follows isApproved rather than the raw value.
        return isApproved()? 4:5;
    }

    public boolean isApproved() {
        return opinion == 1;
    }

    public boolean isMyself() {
        return TextUtils.equals(uid, AccountManager.getInstance().getUid());
    }

    public boolean isJudge() {
        // Compares operateUid, the operator whose name fills operateUname in the texts below, with
        // the signed-in uid.
        return TextUtils.equals(operateUid, AccountManager.getInstance().getUid());
    }

    /**
     *以下为必备
     */

    public RequestJoinGroupResultMsgContent(Parcel in) {
        super(in);
        // Read after super(in) to match writeToParcel, which writes the base fields before
        // opinion.
        opinion = ParcelUtils.readIntFromParcel(in);
    }

    public static final Parcelable.Creator<RequestJoinGroupResultMsgContent> CREATOR = new Parcelable.Creator<RequestJoinGroupResultMsgContent>() {

        @Override
        public RequestJoinGroupResultMsgContent createFromParcel(Parcel source) {
            return new RequestJoinGroupResultMsgContent(source);
        }

        @Override
        public RequestJoinGroupResultMsgContent[] newArray(int size) {
            return new RequestJoinGroupResultMsgContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelUtils.writeToParcel(dest, opinion);
    }

    @Override
    public String buildChatDisplayContent() {
        // An approval shows a join hint to the applicant and a greeting naming the new member to
        // everyone else. A rejection shows nothing in the chat.
        return isApproved()?(isMyself()?BloodEyeApplication.getInstance().getString(R.string.chat_hint_join_group):BloodEyeApplication.getInstance().getString(R.string.say_hi, uname)):"";
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // The applicant check runs before the judge check, so an account judging its own request
        // gets the applicant text. Viewers who are neither get texts naming the judge, the
        // applicant and the group.
        if (isApproved()) {
            if (isMyself()) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.you_become_group_member, gname));
            }
            else if (isJudge()) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.you_approve_someone_become_group_member, uname, gname));
            }
            else {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.other_admin_approve_someone_become_group_member, operateUname, uname, gname));
            }
        }
        else {
            // A rejection uses the same three-way split as an approval: the applicant, the judge,
            // then everyone else.
            if (isMyself()) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.you_are_refused_become_group_member, gname));
            }
            else if (isJudge()) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.you_reject_someone_become_group_member, uname, gname));
            }
            else {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.other_reject_approve_someone_become_group_member, operateUname, uname, gname));
            }
        }
    }
}
