/*
 * Decodes and re-encodes the Rong IM notification sent when a group is dismissed, and reacts to it
 * on this device. The byte constructor reads UTF-8 JSON in which a "grp" object fills the
 * base-class group fields and an "ownerid" object fills a user slot. buildJson writes those same
 * two keys back, and encode turns the result into UTF-8 bytes. On receipt, the group is marked
 * read, left and cleared through DataController. The class adds no fields, so a Parcel copy
 * carries only what the base class writes.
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

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "app:grpnfydismiss", flag = 3)
public class DismissGroupMsgContent extends BaseNotificationMsgContent {
    public DismissGroupMsgContent(byte[] data) {
        super(data);
        String jsonStr = null;
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not reached in
            // practice.
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // A JSONException stops parsing where it happens and is swallowed: parts read before
            // it stay set, and the rest keep their base-class defaults.
            JSONObject obj = new JSONObject(jsonStr);
            // optJSONObject gives null when the key is missing or does not hold an object, so
            // either part may be absent without failing the parse.
            JSONObject gobj = obj.optJSONObject("grp");
            if ( gobj != null ) {
                parseGroupJsonObj(gobj);
            }
            JSONObject uobj = obj.optJSONObject("ownerid");
            if ( uobj != null ) {
                // The false flag matches buildUserJsonObj(false) in buildJson, so the owner is
                // written back under the key it was read from.
                parseUserJsonObj(uobj, false);
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public DismissGroupMsgContent(Parcel in) {
        super(in);
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = buildJson();
        // buildJson returns null when a put fails, and encode then returns null instead of bytes.
        if (jsonObject != null) {
            try {
                byte[] bytes = jsonObject.toString().getBytes("UTF-8");
                return bytes;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jObj = super.buildJson();
        try {
            jObj.put("grp", buildGroupJsonObj());
            jObj.put("ownerid", buildUserJsonObj(false));
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jObj;
    }

    public boolean isOwner() {
        String uid = AccountManager.getInstance().getUid();
        // TextUtils.equals is null-safe and counts two nulls as equal, so with no stored uid and
        // no signed-in uid this still returns true.
        return TextUtils.equals(this.uid, uid);
    }

    @Override
    public String buildChatDisplayContent() {
        // A dismissal adds no line to the chat; only the notice text below is shown.
        return "";
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // Both branches format gname into the message; the owner gets separate wording from other
        // members.
        if (isOwner()) {
            return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.dismiss_group_owner, gname));
        } else {
            return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.dismiss_group, gname));
        }
    }
    @Override
    public void onReceiveGroupNotification(Message message) {
        super.onReceiveGroupNotification(message);
        // The group id is wrapped in a one-element mutable list because markMessagesRead takes a
        // list.
        ArrayList<String> fromList = new ArrayList<>(Collections.singletonList(gid));
        // Runs after the base handling, and marks the group read before leaving it and clearing
        // its stored messages.
        DataController.getInstance().markMessagesRead(fromList, true, null);
        DataController.getInstance().leaveGroup(this.gid);
        DataController.getInstance().clearGroupMessages(this.gid);

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only base fields are written, which matches the Parcel constructor, since it reads only
        // through super.
        super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<DismissGroupMsgContent> CREATOR = new Parcelable.Creator<DismissGroupMsgContent>() {

        public DismissGroupMsgContent createFromParcel(Parcel source) {
            return new DismissGroupMsgContent(source);
        }

        public DismissGroupMsgContent[] newArray(int size) {
            return new DismissGroupMsgContent[size];
        }
    };
}
