/*
 * Decodes and re-encodes the Rong IM notification that reports whether an invited user was let
 * into a group, and builds its texts for the signed-in account. The byte constructor reads a "grp"
 * object, a "usrtoadd" user parsed with the false flag, a "judger" user parsed with the true flag,
 * and an integer "opinion". buildJson writes the same keys with matching flags. opinion drives the
 * type code and both display texts, and the Parcel form appends it after the base state. isMyself
 * compares the base uid, and isInviter the base operateUid, with the signed-in account's uid.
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

@MessageTag(value = "app:grpnfyaddmbrconfirm", flag = 3)
public class InviteJoinGroupResultMsgContent extends BaseNotificationMsgContent {
    /**
     * 1 means approved per isApproved; a missing key reads as 0 through optInt, which counts as
     * not approved.
     */
    public int opinion;
    public InviteJoinGroupResultMsgContent(byte[] data) {
        super(data);
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject obj = new JSONObject(jsonStr);
            JSONObject gobj = obj.optJSONObject("grp");
            if ( gobj != null ) {
                parseGroupJsonObj(gobj);
            }
            JSONObject uobj = obj.optJSONObject("usrtoadd");
            if ( uobj != null ) {
                parseUserJsonObj(uobj, false);
            }
            JSONObject aobj = obj.optJSONObject("judger");
            if ( aobj != null ) {
                parseUserJsonObj(aobj, true);
            }
            // Read last, so a JSONException earlier in the parse leaves it at 0, which means not
            // approved.
            opinion = obj.optInt("opinion");
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    public InviteJoinGroupResultMsgContent(Parcel in) {
        super(in);
        // Must stay directly after super(in), because writeToParcel appends opinion after the base
        // state.
        opinion = ParcelUtils.readIntFromParcel(in);
    }

    @Override
    public int getType() {
        // An approval gives 7 and every other opinion gives 8, so the type follows any later
        // change to opinion.
        if ( isApproved() ) {
            return 7;
        }
        return 8;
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
        return null;
    }

    @Override
    public JSONObject buildJson() {
        JSONObject jObj = super.buildJson();
        try {
            jObj.put("grp", buildGroupJsonObj());
            jObj.put("usrtoadd", buildUserJsonObj(false));
            jObj.put("judger", buildUserJsonObj(true));
            jObj.put("opinion", opinion);
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jObj;
    }

    public boolean isApproved() {
        // Only the exact value 1 counts as approval.
        return opinion == 1 ? true : false;
    }
    public boolean isMyself() {
        String uid = AccountManager.getInstance().getUid();
        // TextUtils.equals counts two nulls as equal, so a missing uid with no signed-in account
        // still matches.
        return TextUtils.equals(this.uid, uid);
    }
    public boolean isInviter() {
        String uid = AccountManager.getInstance().getUid();
        return TextUtils.equals(this.operateUid, uid);
    }

    @Override
    public String buildChatDisplayContent() {
        // A rejection produces no chat line, and the empty string is returned.
        String ret = "";
        if ( isApproved() ) {
            // The user who was added sees the join hint, and everyone else sees a greeting naming
            // uname.
            if ( isMyself() ) {
                ret = BloodEyeApplication.getInstance().getString(R.string.chat_hint_join_group);
            } else {
                ret = BloodEyeApplication.getInstance().getString(R.string.say_hi, uname);
            }
        }
        return ret;
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // isMyself is checked before isInviter, so a user matching both uid and operateUid gets
        // the wording for the added user.
        if ( isApproved() ) {
            if ( isMyself() ) {
                // The chat_you string fills the second slot in place of the added user's name,
                // between operateUname and gname.
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.someone_invite_someone_success, operateUname, BloodEyeApplication.getInstance().getString(R.string.chat_you), gname));
            }
            if ( isInviter() ) {
                return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.you_invite_someone_success, uname, gname));
            }
            // Everyone else sees operateUname, uname and gname in that order.
            return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.someone_invite_someone_success, operateUname, uname, gname));
        }
        // On rejection, the inviter sees uname in the rejection text, and anyone else sees
        // chat_you in that slot.
        if ( isInviter() ) {
            return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.someone_reject_me, uname, gname));
        }
        return new SpannableString(BloodEyeApplication.getInstance().getString(R.string.someone_reject_me, BloodEyeApplication.getInstance().getString(R.string.chat_you), gname));
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Appended after the base fields; the Parcel constructor reads it back in the same
        // position.
        ParcelUtils.writeToParcel(dest, Integer.valueOf(opinion));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<InviteJoinGroupResultMsgContent> CREATOR = new Parcelable.Creator<InviteJoinGroupResultMsgContent>() {

        public InviteJoinGroupResultMsgContent createFromParcel(Parcel source) {
            return new InviteJoinGroupResultMsgContent(source);
        }

        public InviteJoinGroupResultMsgContent[] newArray(int size) {
            return new InviteJoinGroupResultMsgContent[size];
        }
    };
}
