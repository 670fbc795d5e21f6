/*
 * Represents a group notification that a member was made an administrator or lost that role, and
 * turns it into chat and notice text. The byte constructor reads UTF-8 JSON in which "uidadm"
 * fills the target user fields and "ownerid" fills the operator fields, plus an "opinion" flag.
 * buildJson writes the same keys back so encode and decode round-trip. The parcel form is the base
 * fields followed by opinion. The display text changes depending on whether the signed-in account
 * is the operator, the target or neither.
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

@MessageTag(value = "app:grpnfymanageadm", flag = 3)
public class AdminManageMsgContent extends BaseNotificationMsgContent {
    /**
     * A value of 1 means the role was granted (see isAssigned). Any other value, including the 0
     * that optInt gives when the key is missing, is shown as a removal.
     */
    public int opinion;

    public AdminManageMsgContent(Parcel in) {
        super(in);
        // Must be read after super(in) has consumed every base field, matching the write order in
        // writeToParcel.
        opinion = ParcelUtils.readIntFromParcel(in);
    }

    public AdminManageMsgContent(byte[] data) {
        // super(data) has already read the metadata (time, type, conversation type, state) from
        // these same bytes, so this constructor parses the JSON a second time only for the
        // subclass keys.
        super(data);
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            JSONObject obj = jsonObject.optJSONObject("grp");
            if (obj != null) parseGroupJsonObj(obj);
            // The target user goes into uid/uname/uavatar; an absent object leaves those fields at
            // their "" defaults.
            obj = jsonObject.optJSONObject("uidadm");
            if (obj != null) parseUserJsonObj(obj, false);
            // The operator goes into the operate* fields. isOwner compares against these, so
            // swapping the two keys would invert every notice text.
            obj = jsonObject.optJSONObject("ownerid");
            if (obj != null) parseUserJsonObj(obj, true);
            opinion = jsonObject.optInt("opinion");
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    @Override
    public int getType() {
        return ADMIN_MANAGE;
    }

    @Override
    public byte[] encode() {
        // Returns null when buildJson fails, so callers of encode must handle a null payload.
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
        // Starts from the base metadata object and adds the same four keys the byte constructor
        // reads. If any put fails, the whole result is null.
        JSONObject jsonObject = super.buildJson();
        if (jsonObject != null) {
            try {
                jsonObject.put("grp", buildGroupJsonObj());
                jsonObject.put("uidadm", buildUserJsonObj(false));
                jsonObject.put("ownerid", buildUserJsonObj(true));
                jsonObject.put("opinion", opinion);
            } catch (JSONException e) {
                e.getMessage();
                return null;
            }
        }
        return jsonObject;
    }

    public boolean isAssigned() {
        return opinion == 1;
    }

    /**
     * True when the signed-in account performed the change; it compares operateUid, not uid.
     */
    public boolean isOwner() {
        return TextUtils.equals(operateUid, AccountManager.getInstance().getUid());
    }

    public boolean isMyself() {
        // True when the signed-in account is the user whose role changed.
        return TextUtils.equals(uid, AccountManager.getInstance().getUid());
    }

    @Override
    public String buildChatDisplayContent() {
        // The chat line always names the target user, whoever the viewer is.
        return isAssigned() ? BloodEyeApplication.getInstance().getString(R.string.someone_become_admin, uname) :
                BloodEyeApplication.getInstance().getString(R.string.someone_remove_admin, uname);
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // The checks run in the order assigned?, operator is me?, target is me?. When the account
        // is both operator and target, the "you did it" wording wins. Example: opinion 1 and
        // operateUid equal to my uid gives you_assign_group_admin filled with the chat_you string,
        // uname and gname.
        return isAssigned() ? isOwner() ? new SpannableString(
                BloodEyeApplication.getInstance().getString(R.string.you_assign_group_admin,
                        BloodEyeApplication.getInstance().getString(
                                R.string.chat_you), uname, gname)) :
                isMyself() ?
                        new SpannableString(BloodEyeApplication.getInstance().getString(
                                R.string.you_become_group_admin, gname)) :
                        new SpannableString(BloodEyeApplication.getInstance().getString(
                                R.string.you_assign_group_admin, operateUname, uname, gname)) :
                isOwner() ? new SpannableString(
                        BloodEyeApplication.getInstance().getString(R.string.you_unassign_group_admin,
                                BloodEyeApplication.getInstance().getString(R.string.chat_you), uname, gname)) :
                        isMyself() ?
                                new SpannableString(BloodEyeApplication.getInstance().getString(
                                        R.string.you_cancel_group_admin, gname)) :
                                new SpannableString(BloodEyeApplication.getInstance().getString(
                                        R.string.you_unassign_group_admin, operateUname, uname, gname));
    }

    public static final Parcelable.Creator<AdminManageMsgContent> CREATOR = new Parcelable.Creator<AdminManageMsgContent>() {
        @Override
        public AdminManageMsgContent createFromParcel(Parcel in) {
            return new AdminManageMsgContent(in);
        }

        @Override
        public AdminManageMsgContent[] newArray(int size) {
            return new AdminManageMsgContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields; this order must match the parcel constructor.
        ParcelUtils.writeToParcel(dest, opinion);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
