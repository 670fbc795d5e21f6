/*
 * Decodes and re-encodes the Rong IM group card notification and builds its notice text. The byte
 * constructor reads UTF-8 JSON with a "grp" object for the group and two user objects, "inviter"
 * and "usrtoadd", each parsed into the base class with a different flag. buildJson writes the same
 * three keys with matching flags, so encode round-trips them. The class adds no fields, so a
 * Parcel copy holds only base-class state, and the chat line is always empty.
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

@MessageTag(value = "app:grpnfygrpcard", flag = 3)
public class GroupCardMsgContent extends BaseNotificationMsgContent {
    public GroupCardMsgContent(byte[] data) {
        super(data);
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // A JSONException ends parsing silently; parts read before it are kept, and the rest
            // keep their defaults.
            JSONObject obj = new JSONObject(jsonStr);
            // optJSONObject returns null for a missing or non-object key, so each part is
            // optional.
            JSONObject gobj = obj.optJSONObject("grp");
            if ( gobj != null ) {
                parseGroupJsonObj(gobj);
            }
            JSONObject aobj = obj.optJSONObject("inviter");
            if ( aobj != null ) {
                // inviter takes the false flag and usrtoadd the true flag, and buildJson uses the
                // same pairing; changing one side alone would swap the two users on encode.
                parseUserJsonObj(aobj, false);
            }
            JSONObject uobj = obj.optJSONObject("usrtoadd");
            if ( uobj != null ) {
                parseUserJsonObj(uobj, true);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public GroupCardMsgContent(Parcel in) {
        super(in);
    }

    @Override
    public int getType() {
        // Fixed type code for this notification; each content class in this package returns its
        // own.
        return 11;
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
        // Null when buildJson hit a JSONException and returned null.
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
        // A group card produces no chat line.
        return "";
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // uname and gname fill the format placeholders in that order.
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

    public static final Parcelable.Creator<GroupCardMsgContent> CREATOR = new Parcelable.Creator<GroupCardMsgContent>() {

        public GroupCardMsgContent createFromParcel(Parcel source) {
            return new GroupCardMsgContent(source);
        }

        public GroupCardMsgContent[] newArray(int size) {
            return new GroupCardMsgContent[size];
        }
    };
}
