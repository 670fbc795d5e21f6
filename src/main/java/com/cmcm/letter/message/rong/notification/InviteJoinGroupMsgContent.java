/*
 * Decodes and re-encodes the Rong IM notification of a request to add a member to a group, and
 * builds its notice text. The byte constructor reads UTF-8 JSON with a "grp" object and two user
 * objects: "inviter" parsed with the false flag and "usrtoadd" with the true flag. buildJson
 * writes the three keys back with the same flags, so encode round-trips them. No fields are added,
 * so a Parcel copy holds only base-class state, and the chat line is always empty.
 */
package com.cmcm.letter.message.rong.notification;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.R;

import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:grpnfyaddmbrreq", flag = 3)
public class InviteJoinGroupMsgContent extends BaseNotificationMsgContent {

    public InviteJoinGroupMsgContent(byte[] data) {
        super(data);
        String jsonStr = null;
        try {
            // UTF-8 is always available on Java platforms, so this catch is not reached in
            // practice.
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // Malformed JSON is swallowed; fields parsed before the error keep their values.
            JSONObject obj = new JSONObject(jsonStr);
            JSONObject gobj = obj.optJSONObject("grp");
            if ( gobj != null ) {
                parseGroupJsonObj(gobj);
            }
            JSONObject aobj = obj.optJSONObject("inviter");
            if ( aobj != null ) {
                parseUserJsonObj(aobj, false);
            }
            JSONObject uobj = obj.optJSONObject("usrtoadd");
            if ( uobj != null ) {
                // The true flag here pairs with buildUserJsonObj(true) under "usrtoadd"; both
                // sides must change together.
                parseUserJsonObj(uobj, true);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public InviteJoinGroupMsgContent(Parcel in) {
        super(in);
    }

    @Override
    public int getType() {
        // Type code 6 tells this apart from the group card notification, which shares the same
        // layout and notice text.
        return 6;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = buildJson();
        if (jsonObject != null) {
            try {
                byte[] bytes = jsonObject.toString().getBytes("UTF-8");
                return bytes;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Null when buildJson failed and returned null.
        return null;
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jObj = super.buildJson();
        try {
            jObj.put("grp", buildGroupJsonObj());
            jObj.put("inviter", buildUserJsonObj(false));
            jObj.put("usrtoadd", buildUserJsonObj(true));
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jObj;
    }

    @Override
    public String buildChatDisplayContent() {
        return "";
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // Same invitation wording as the group card notice, with uname then gname.
        return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.someone_invite_you_join_group, uname, gname));
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Delegates only to super, which matches the Parcel constructor.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InviteJoinGroupMsgContent> CREATOR = new Parcelable.Creator<InviteJoinGroupMsgContent>() {

        public InviteJoinGroupMsgContent createFromParcel(Parcel source) {
            return new InviteJoinGroupMsgContent(source);
        }

        public InviteJoinGroupMsgContent[] newArray(int size) {
            return new InviteJoinGroupMsgContent[size];
        }
    };
}
