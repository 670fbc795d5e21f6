/*
 * Holds a group's details and moves them between three forms: fromJson builds one from a JSON
 * object, the Parcelable methods pass it between Android components, and buildUserInfo and
 * parseExtraInfo fold part of it into a UserInfo's extra string and back. The group itself is a
 * UserInfo of type 4 whose id, icon and nickname carry the group id, avatar and name.
 * writeToParcel and the Parcel constructor must handle the fields in the same order. The nested
 * AtMeInfo pairs a user id with a timestamp and survives both the parcel and the extra-string
 * round trips.
 */
package com.cmcm.letter.view.BO;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.letter.data.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailBo implements Parcelable {
    /**
     * Role codes 0 to 2, plus -1, which is also the default of mRoleInGroup.
     */
    public static int ROLE_GROUP_OWNER = 0;
    public static int ROLE_GROUP_ADMIN = 1;
    public static int ROLE_GROUP_MEMBER = 2;
    public static int ROLE_GROUP_STRANGER = -1;
    public static int STATUS_NOT_FROZEN = 0;
    public static int STATUS_FROZEN = 1;
    /**
     * Lets readParcelable and createTypedArrayList rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<GroupDetailBo> CREATOR = new Parcelable.Creator<GroupDetailBo>() {
        public final GroupDetailBo createFromParcel(Parcel source) {
            return new GroupDetailBo(source);
        }

        public final GroupDetailBo[] newArray(int size) {
            return new GroupDetailBo[size];
        }
    };
    public boolean brdcst;
    public int frozen;
    public String mGroupDesc;
    public UserInfo mGroupUserInfo;
    public List<UserInfo> mMemberList;
    public int memberCount;
    public int role;
    public String ownerId;
    public List<GroupTagInfo> mTagList;
    public int invitepolicy;
    public int mCurrPage;
    public boolean isFinalPage;
    /**
     * Starts non-null because parseExtraInfo appends to it without creating a list.
     */
    public List<AtMeInfo> atMeList = new ArrayList<>();
    public int mRoleInGroup = -1;
    /**
     * isDisturb and isTop default to -1, the same fallback parseExtraInfo uses when "disturb" or
     * "top" is absent.
     */
    public int isDisturb = -1;
    /**
     * fromJson overwrites this with "mbrlmt", which gives 0 rather than 100 when the key is
     * missing.
     */
    public int maxNumber = 100;
    public int isTop = -1;

    /**
     * Creates an empty type-4 group UserInfo and empty lists so the setters and buildUserInfo can
     * run without null checks.
     */
    public GroupDetailBo() {
        mGroupUserInfo = new UserInfo();
        // 4 is the group chat user type
        mGroupUserInfo.userType = 4;
        mTagList = new ArrayList<>();
        mMemberList = new ArrayList<>();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; a field added in one place
     * but not at the same position in the other misaligns every later value.
     */
    protected GroupDetailBo(Parcel in) {
        mGroupUserInfo = in.readParcelable(UserInfo.class.getClassLoader());
        mGroupDesc = in.readString();
        invitepolicy = in.readInt();
        memberCount = in.readInt();
        mRoleInGroup = in.readInt();
        mMemberList = in.createTypedArrayList(UserInfo.CREATOR);
        mTagList = in.createTypedArrayList(GroupTagInfo.CREATOR);
        mCurrPage = in.readInt();
        ownerId = in.readString();
        frozen = in.readInt();
        isFinalPage = in.readByte() != 0;
        brdcst = in.readByte() != 0;
        isDisturb = in.readInt();
        maxNumber = in.readInt();
        isTop = in.readInt();
        atMeList = in.createTypedArrayList(AtMeInfo.CREATOR);
        role = in.readInt();
    }

    /**
     * json must not be null, since the first optString call on it would throw
     * NullPointerException. Two keys feed two fields: "role" goes to mRoleInGroup and "myrole"
     * goes to role. Missing int keys become 0.
     */
    public static GroupDetailBo fromJson(JSONObject json) {
        GroupDetailBo groupDetailBo = new GroupDetailBo();
        String groupName = json.optString("name");
        String desc = json.optString("desc");
        String ownerId = json.optString("uidowner");
        String avatar = json.optString("avatar");
        String gid = json.optString("gid");
        boolean brdcst = json.optBoolean("brdcst", false);
        // Replaces the UserInfo made by the constructor; gid goes into both userId and
        // userInGroup.
        UserInfo groupUserInfo = new UserInfo();
        groupUserInfo.userId = gid;
        groupUserInfo.userInGroup = gid;
        groupUserInfo.icon = avatar;
        groupUserInfo.userNickName = groupName;
        groupUserInfo.userType = 4;
        int role = json.optInt("role");
        int clt = json.optInt("mbrcnt");
        int mbrlmt = json.optInt("mbrlmt");
        int invitePolicy = json.optInt("invitepolicy");
        int frozen = json.optInt("frozen");
        groupDetailBo.mGroupDesc = desc;
        groupDetailBo.mGroupUserInfo = groupUserInfo;
        groupDetailBo.ownerId = ownerId;
        groupDetailBo.memberCount = clt;
        groupDetailBo.invitepolicy = invitePolicy;
        groupDetailBo.mRoleInGroup = role;
        groupDetailBo.brdcst = brdcst;
        groupDetailBo.frozen = frozen;
        groupDetailBo.maxNumber = mbrlmt;
        groupDetailBo.role = json.optInt("myrole");
        // When "tags" is absent, mTagList ends up null instead of the constructor's empty list.
        // Each element must be a JSON object, because optJSONObject returns null otherwise and the
        // chained call would throw. Tags built here keep isSelected false.
        JSONArray tagListJSONArray = json.optJSONArray("tags");
        List<GroupTagInfo> tagList = null;
        if (tagListJSONArray != null) {
            tagList = new ArrayList<>();
            for (int i = 0; i < tagListJSONArray.length(); i++) {
                GroupTagInfo groupTagInfo = new GroupTagInfo();
                groupTagInfo.id = tagListJSONArray.optJSONObject(i).optInt("tagid");
                groupTagInfo.name = tagListJSONArray.optJSONObject(i).optString("tagname");
                groupTagInfo.imgUrl = tagListJSONArray.optJSONObject(i).optString("avatar");
                tagList.add(groupTagInfo);
            }
        }
        groupDetailBo.mTagList = tagList;
        return groupDetailBo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans go out as bytes 1 or 0, and the constructor reads them back as true for any
        // non-zero byte.
        dest.writeParcelable(this.mGroupUserInfo, flags);
        dest.writeString(this.mGroupDesc);
        dest.writeInt(this.invitepolicy);
        dest.writeInt(this.memberCount);
        dest.writeInt(this.mRoleInGroup);
        dest.writeTypedList(this.mMemberList);
        dest.writeTypedList(this.mTagList);
        dest.writeInt(this.mCurrPage);
        dest.writeString(this.ownerId);
        dest.writeInt(this.frozen);
        dest.writeByte(this.isFinalPage ? (byte) 1 : (byte) 0);
        dest.writeByte(this.brdcst ? (byte) 1 : (byte) 0);
        dest.writeInt(this.isDisturb);
        dest.writeInt(this.maxNumber);
        dest.writeInt(isTop);
        dest.writeTypedList(atMeList);
        dest.writeInt(role);
    }

    /**
     * Writes into the shared mGroupUserInfo, so the change also shows in the object that
     * buildUserInfo returns.
     */
    public final void setGroupNickName(String groupNickName) {
        mGroupUserInfo.userNickName = groupNickName;
    }

    public final void setGroupIcon(String groupIcon) {
        mGroupUserInfo.icon = groupIcon;
    }

    /**
     * Stores desc, invite policy, member count, mRoleInGroup, frozen, disturb and top as JSON in
     * mGroupUserInfo.extra and returns that same instance, not a new one. ownerId, brdcst,
     * maxNumber, role, tags and members are not stored, so parseExtraInfo cannot restore them. The
     * keys differ from the fromJson ones, for example "invite_policy" here and "invitepolicy"
     * there.
     */
    public final UserInfo buildUserInfo() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("desc", mGroupDesc);
            jsonObj.put("invite_policy", invitepolicy);
            jsonObj.put("member_count", memberCount);
            jsonObj.put("role", mRoleInGroup);
            jsonObj.put("frozen", frozen);
            jsonObj.put("disturb", isDisturb);
            jsonObj.put("top", isTop);
            // The list is written only when non-empty, and parseExtraInfo treats an absent key as
            // no entries.
            if (atMeList != null && atMeList.size() != 0) {
                JSONArray conList = new JSONArray();
                for (int i = 0; i < atMeList.size(); i++) {
                    AtMeInfo atMeInfo = atMeList.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("uid", atMeInfo.userId);
                    obj.put("timestamp", atMeInfo.timeStamp);
                    conList.put(obj);
                }
                jsonObj.put("at_me_list", conList);
            }
        } catch (JSONException e) {
            // If a put fails, extra still receives whatever keys were added before the failure.
            e.printStackTrace();
        }
        // extra is overwritten on every call, so it always reflects the current field values.
        mGroupUserInfo.extra = jsonObj.toString();
        return mGroupUserInfo;
    }

    /**
     * Does nothing when mGroupUserInfo is null or extra is empty. Invalid JSON throws in the
     * JSONObject constructor before any field changes, so all fields keep their old values. For
     * example, extra {"desc":"a","top":1} gives mGroupDesc "a", isTop 1, isDisturb -1 and
     * memberCount 0.
     */
    public final void parseExtraInfo() {
        if (mGroupUserInfo != null && !TextUtils.isEmpty(mGroupUserInfo.extra)) {
            try {
                JSONObject object = new JSONObject(mGroupUserInfo.extra);
                mGroupDesc = object.optString("desc");
                invitepolicy = object.optInt("invite_policy");
                memberCount = object.optInt("member_count");
                mRoleInGroup = object.optInt("role");
                frozen = object.optInt("frozen");
                isDisturb = object.optInt("disturb", -1);
                isTop = object.optInt("top", -1);
                // Entries are appended to the existing atMeList without clearing it first, so
                // parsing the same extra twice holds each entry twice.
                JSONArray list = object.optJSONArray("at_me_list");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        AtMeInfo info = new AtMeInfo();
                        info.userId = list.optJSONObject(i).optString("uid");
                        info.timeStamp = list.optJSONObject(i).optLong("timestamp");
                        atMeList.add(info);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * userId defaults to "" rather than null, and the parcel order is userId then timeStamp in
     * both directions.
     */
    public static final class AtMeInfo implements Parcelable {
        public static final Parcelable.Creator<GroupDetailBo.AtMeInfo> CREATOR = new Parcelable.Creator<GroupDetailBo.AtMeInfo>() {
            public final GroupDetailBo.AtMeInfo createFromParcel(Parcel source) {
                return new GroupDetailBo.AtMeInfo(source);
            }

            public final GroupDetailBo.AtMeInfo[] newArray(int size) {
                return new GroupDetailBo.AtMeInfo[size];
            }
        };
        public long timeStamp;
        public String userId = "";

        public AtMeInfo() {
        }

        protected AtMeInfo(Parcel in) {
            this.userId = in.readString();
            this.timeStamp = in.readLong();
        }

        public final int describeContents() {
            return 0;
        }

        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.userId);
            dest.writeLong(this.timeStamp);
        }
    }
}
