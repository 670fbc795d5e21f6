/*
 * Models a user's request to join a group. The payload gives the group, the applicant under
 * "usrtoadd", and a "comment" kept as the reason. It re-encodes the same keys and parcels the
 * reason after the base fields. It shows nothing in the chat view and fills the message-list text
 * with the applicant's name, the group name and the reason.
 */
package com.cmcm.letter.message.rong.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title(标题)：RequestJoinGroupMsgContent
 * <pre>
 * Description(描述)：请求加入群消息
 * </pre>
 */
@MessageTag(value = "app:grpnfyapplymbrreq", flag = 3)
public class RequestJoinGroupMsgContent extends BaseNotificationMsgContent {

    /**
     * Starts empty and stays a non-null string when "comment" is absent, because optString returns
     * an empty string for a missing key.
     */
    public String applyReason = "";

    public RequestJoinGroupMsgContent(Parcel in) {
        super(in);
        // Read after super(in) to match writeToParcel, which writes the base fields before
        // applyReason.
        applyReason = ParcelUtils.readFromParcel(in);
    }

    // 构造函数
    public RequestJoinGroupMsgContent(byte[] data) {
        super(data);

        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // A JSONException is swallowed, so a malformed payload keeps whatever was parsed before
        // the error and defaults after it.
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONObject group = jsonObj.optJSONObject("grp");
            if (null != group) {
                parseGroupJsonObj(group);
            }
            JSONObject userJsonObj = jsonObj.optJSONObject("usrtoadd");
            if (null != userJsonObj) {
                // Only the applicant is parsed, with the flag false. This message carries no
                // operator.
                parseUserJsonObj(userJsonObj, false);
            }
            applyReason = jsonObj.optString("comment");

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
        // Null when buildJson hit a JSONException.
        return null;
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jsonObject = super.buildJson();
        try {
            jsonObject.put("grp", buildGroupJsonObj());
            jsonObject.put("usrtoadd", buildUserJsonObj(false));
            // Written under "comment", the same key the byte constructor reads into applyReason.
            jsonObject.put("comment", applyReason);

        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jsonObject;
    }

    @Override
    public int getType() {
        return 3;
    }

    /**
     *以下为必备
     */

    public static final Parcelable.Creator<RequestJoinGroupMsgContent> CREATOR = new Parcelable.Creator<RequestJoinGroupMsgContent>() {

        @Override
        public RequestJoinGroupMsgContent createFromParcel(Parcel source) {
            return new RequestJoinGroupMsgContent(source);
        }

        @Override
        public RequestJoinGroupMsgContent[] newArray(int size) {
            return new RequestJoinGroupMsgContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelUtils.writeToParcel(dest, applyReason);
    }

    @Override
    public String buildChatDisplayContent() {
        // Join requests add no line to the chat view and appear only through
        // buildNoticeDisplayContent.
        return "";
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // The format arguments go in the order applicant name, group name, reason. An absent
        // comment yields an empty reason.
        return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.someone_apply_join_group, uname, gname, applyReason));
    }
}
