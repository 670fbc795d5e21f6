package com.cmcm.letter.message.rong.notification;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.letter.Presenter.GroupPresenter;
import com.cmcm.letter.data.DataController;
import com.cmcm.letter.data.DataJobIntentService;
import com.cmcm.letter.view.BO.GroupTagInfo;
import com.cmcm.shorts.R;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Message;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the other group notifications, this payload is flat: group and detail fields sit at the
 * top level, not under "grp".
 */
@MessageTag(value = "app:grpnfybasicinfo", flag = 3)
public class GroupInfoMsgContent extends BaseNotificationMsgContent {
    public String desc = "";
    public String announcement = "";
    public int count;
    public int limit;
    public int invitePolicy;
    public int frozen;
    public ArrayList<GroupTagInfo> tags = new ArrayList<>();

    public String opName = "";
    public String chInfo = "";


    /**
     * Only the exact value 1 counts as frozen. A missing key reads as 0.
     */
    public boolean isFrozen() {
        return frozen == 1 ? true : false;
    }
    @Override
    public void onReceiveGroupNotification(Message message) {
        super.onReceiveGroupNotification(message);
        if (isFrozen()) {
            // hand the frozen group over to the data service
            DataController controller = DataController.getInstance();
            ArrayList<String> fromList = new ArrayList<>(Collections.singletonList(gid));
            Intent intent = new Intent();
            intent.setClass(controller.context, DataJobIntentService.class);
            intent.putExtra("request_param", fromList);
            intent.putExtra("request_type", 17);
            DataJobIntentService.enqueue(controller.context, intent);
        }
        // The group is reloaded whether or not it is frozen.
        GroupPresenter.getInstance().loadGroupWithPrefs(this.gid);
    }

    /**
     * Missing string keys read as "" and missing ints as 0, so absent fields never stay null from
     * JSON.
     */
    public GroupInfoMsgContent(byte[] data) {
        super(data);
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            JSONObject gobj = new JSONObject(jsonStr);
            parseGroupJsonObj(gobj);

            // Assigned after parseGroupJsonObj, so "uidowner" wins over any uid that call sets.
            uid = gobj.optString("uidowner");
            desc = gobj.optString("desc");
            announcement = gobj.optString("annou");
            count = gobj.optInt("mbrcnt");
            limit = gobj.optInt("mbrlmt");
            invitePolicy = gobj.optInt("invitepolicy");
            frozen = gobj.optInt("frozen");
            opName = gobj.optString("opname");
            chInfo = gobj.optString("chinfo");

            // Tags are appended to the list created with the field. An absent or empty array
            // leaves it empty.
            JSONArray tarray = gobj.optJSONArray("tags");
            if ( tarray != null && tarray.length() != 0 ) {
                for ( int i = 0; i < tarray.length(); ++i ) {
                    JSONObject obj = tarray.optJSONObject(i);
                    GroupTagInfo t = new GroupTagInfo();
                    t.id = obj.optInt("tagid");
                    t.name = obj.optString("name");
                    t.imgUrl = obj.optString("avatar");
                    tags.add(t);
                }
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * The read order must match writeToParcel exactly: base fields, desc, announcement, count,
     * limit, invitePolicy, frozen, tags, opName, chInfo.
     */
    public GroupInfoMsgContent(Parcel in) {
        super(in);
        desc = ParcelUtils.readFromParcel(in);
        announcement = ParcelUtils.readFromParcel(in);
        count = ParcelUtils.readIntFromParcel(in);
        limit = ParcelUtils.readIntFromParcel(in);
        invitePolicy = ParcelUtils.readIntFromParcel(in);
        frozen = ParcelUtils.readIntFromParcel(in);
        tags = ParcelUtils.readListFromParcel(in, GroupTagInfo.class);
        opName = ParcelUtils.readFromParcel(in);
        chInfo = ParcelUtils.readFromParcel(in);
    }

    @Override
    public int getType() {
        return 2;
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
            // Group fields are written at the top level, not nested, because the constructor
            // parses the whole object as the group.
            jObj.put("gid", gid);
            jObj.put("name", gname);
            jObj.put("avatar", gavatar);
            jObj.put("uidowner", uid);
            jObj.put("desc", desc);
            jObj.put("annou", announcement);
            jObj.put("mbrcnt", count);
            jObj.put("mbrlmt", limit);
            jObj.put("invitepolicy", invitePolicy);
            jObj.put("frozen", frozen);
            jObj.put("opname", opName);
            jObj.put("chinfo", chInfo);

            JSONArray tarray = new JSONArray();
            for ( int i = 0; i < tags.size(); ++i ) {
                GroupTagInfo t = tags.get(i);
                JSONObject tobj = new JSONObject();
                tobj.put("tagid", t.id);
                tobj.put("name", t.name);
                tobj.put("avatar", t.imgUrl);
                tarray.put(tobj);
            }
            jObj.put("tags", tarray);
        } catch (JSONException e) {
            e.getMessage();
            return null;
        }
        return jObj;
    }

    @Override
    public String buildChatDisplayContent() {
        String text = "";
        // chInfo holds the comma-separated codes of the changed fields
        if (!TextUtils.isEmpty(chInfo)) {
            // Codes are matched as exact strings and only in ascending order. For example, "1,3"
            // gives the name-and-introduction text, while "3,1" or " 3" falls back to the generic
            // profile text.
            String arrays[] = chInfo.split(",");
            // String.split drops trailing empty strings, so chInfo "," yields an empty array and
            // reaches the generic text.
            if (arrays.length != 0) {

                switch (arrays.length) {
                    // A lone name change quotes the new gname. Cover and introduction changes only
                    // name the field.
                    case 1:
                        if (TextUtils.equals(arrays[0], "1")) {
                            text = getString(R.string.change_grp_name, opName, gname);
                        } else if (TextUtils.equals(arrays[0], "2")) {
                            text = getString(R.string.change_grp_info, opName) + " " + getString((R.string.grp_cover));
                        } else if (TextUtils.equals(arrays[0], "3")) {
                            text = getString(R.string.change_grp_info, opName) + " " + getString((R.string.grp_introduce));
                        } else {
                            text = getString(R.string.update_fam_profile);
                        }
                        break;
                    case 2:
                        if (TextUtils.equals(arrays[0], "1") && TextUtils.equals(arrays[1], "2")) {
                            text = getString(R.string.change_grp_info, opName) + " " + getString((R.string.grp_name)) + ", " + getString(R.string.grp_cover);
                        }else if (TextUtils.equals(arrays[0], "1") && TextUtils.equals(arrays[1], "3")) {
                            text = getString(R.string.change_grp_info, opName) + " "  +getString((R.string.grp_name)) + ", " + getString((R.string.grp_introduce));
                        } else if (TextUtils.equals(arrays[0], "2") && TextUtils.equals(arrays[1], "3")) {
                            text = getString(R.string.change_grp_info, opName) + " " + getString(R.string.grp_cover) + ", " + getString((R.string.grp_introduce));
                        } else {
                            text = getString(R.string.update_fam_profile);
                        }
                        break;
                    case 3:
                        if (TextUtils.equals(arrays[0], "1") && TextUtils.equals(arrays[1], "2") && TextUtils.equals(arrays[2], "3")) {
                            text = getString(R.string.change_grp_info, opName) + " " + getString(R.string.grp_name) + ", " +getString(R.string.grp_cover) + ", " + getString((R.string.grp_introduce));
                        } else {
                            text = getString(R.string.update_fam_profile);
                        }

                        break;
                    // Four or more codes always give the generic text.
                    default:
                        text = getString(R.string.update_fam_profile);
                        break;
                }
            } else {
                text = getString(R.string.update_fam_profile);
            }
        } else {
            text = getString(R.string.update_fam_profile);
        }
        return text;
    }

    /**
     * Formats a string resource through the application instance with the given arguments.
     */
    private String getString(int resId, Object... formatArgs) {
        return BloodEyeApplication.getInstance().getString(resId, formatArgs);
    }

    @Override
    public SpannableString buildNoticeDisplayContent() {
        // Gives no notice text; this notification supplies only the chat line.
        return new SpannableString("");
    }


    /**
     * The write order is the Parcel constructor's read order. A new field must be added at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelUtils.writeToParcel(dest, desc);
        ParcelUtils.writeToParcel(dest, announcement);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(count));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(limit));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(invitePolicy));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(frozen));
        ParcelUtils.writeToParcel(dest, tags);
        ParcelUtils.writeToParcel(dest, opName);
        ParcelUtils.writeToParcel(dest, chInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GroupInfoMsgContent> CREATOR = new Parcelable.Creator<GroupInfoMsgContent>() {

        public GroupInfoMsgContent createFromParcel(Parcel source) {
            return new GroupInfoMsgContent(source);
        }

        public GroupInfoMsgContent[] newArray(int size) {
            return new GroupInfoMsgContent[size];
        }
    };
}
