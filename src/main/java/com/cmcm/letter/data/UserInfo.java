/*
 * Describes a chat participant or group (identity, profile, last message, follow state, group
 * owner and VIP bits); the conversation store returns chat partners as this type. Equality and
 * hashing follow userId alone, so two instances with the same id collapse in maps and sets
 * whatever their other fields hold. It is Parcelable with a fixed field order, and copyInfo makes
 * a field-by-field copy that clone also returns.
 */
package com.cmcm.letter.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cmcm.bean.LinkTextBean;
import com.cmcm.user.account.AccountInfo;

public class UserInfo implements Parcelable {

    public static final int STATUS_DEFAULT = 0;
    public static final int STATUS_RID_EVER_SEND_TO_SID = 1;

    public static final int VIP_TYPE_COMMON = 0;
    public static final int VIP_TYPE_V = 1;
    /**
     * These are flag bits for vipType: VIP_TYPE_V is bit 0 (1) and VIP_TYPE_PREROGATIVE is bit 1
     * (2), so having both gives 3.
     */
    public static final int VIP_TYPE_PREROGATIVE = 1 << 1;

    /**
     * String fields start as empty strings rather than null; majorityId and skip start as null.
     */
    public String userInGroup = "";
    public String userId = "";
    public String userNickName = "";
    public String icon = "";
    public int userSex;     //用户性别
    public int age;         //用户年龄
    public int level;       //用户等级
    public int verifyType; //官方认证类型
    public String lastMsg = ""; //最后一条消息
    public long lastMsgTime; // 最后一条消息时间
    public int followStatus;
    public int userType;
    public int role = 100;
    public int memberCount; //群内成员数量
    public String ownerId = ""; // 群拥有者id
    public String ownerIcon = ""; // 群拥有者icon
    public String extra = "";
    public int redDot;
    public long lastGiftTime; //最后一条礼物消息的时间
    public LinkTextBean skip;
    public String majorityId;

    public int relation;

    /**
     * 按位记录用户类型，见 VIP_TYPE_V、VIP_TYPE_PREROGATIVE
     */
    public int vipType = VIP_TYPE_COMMON;

    /**
     * Starts at STATUS_DEFAULT (0); STATUS_RID_EVER_SEND_TO_SID (1) is the only other value
     * defined here.
     */
    public int ridSendToSid = STATUS_DEFAULT;
    public int sidSendToSid = STATUS_DEFAULT;

    /**
     * 用户是否发送了第一条聊天消息
     */
    public boolean isFirseChat;
    /**
     * 是否给陌生人发送20封以上
     */
    public boolean sendStrangerGT20;

    public int lastMsgType;
    public int offOn;

    /**
     * 已关注时间
     */
    public long followTime;

    /**
     * 已收到对方发来的问候消息
     */
    public int receivedGreetMsg;

    /**
     *  当前的用户是否为VIP用户
     * @return 是否为VIP用户
     */
    public final boolean isVip() {
        // Tests only bit 0: a vipType of 1 or 3 gives true, and 0 or 2 gives false.
        return (vipType & VIP_TYPE_V) == VIP_TYPE_V;
    }

    /**
     * Has a side effect: for a VIP, the stored verifyType is overwritten with 21 and keeps that
     * value, which copyInfo and writeToParcel then carry along.
     */
    public final int getVerifyType() {
        if (isVip()) {
            verifyType = 21;
        }
        return verifyType;
    }

    /**
     * 将该用户设置为VIP用户
     *
     */
    public final void setVip() {
        // ORs in the bit so other flags survive; for example, 2 becomes 3.
        vipType = vipType | VIP_TYPE_V;
    }

    public UserInfo() {
    }

    /**
     * 复制字段（不含 skip、majorityId）
     *
     * @return cloneRet
     */
    public final UserInfo copyInfo() {
        UserInfo cloneRet = new UserInfo();
        cloneRet.userInGroup = userInGroup;
        cloneRet.icon = icon;
        cloneRet.userNickName = userNickName;
        cloneRet.userSex = userSex;
        cloneRet.userId = userId;
        cloneRet.lastMsg = lastMsg;
        cloneRet.followStatus = followStatus;
        cloneRet.lastMsgTime = lastMsgTime;
        cloneRet.level = level;
        cloneRet.verifyType = verifyType;
        cloneRet.role = role;
        cloneRet.memberCount = memberCount;
        cloneRet.userType = userType;
        cloneRet.extra = extra;
        cloneRet.ownerId = ownerId;
        cloneRet.ownerIcon = ownerIcon;
        cloneRet.followTime = followTime;
        cloneRet.ridSendToSid = ridSendToSid;
        cloneRet.sidSendToSid = sidSendToSid;
        cloneRet.isFirseChat = isFirseChat;
        cloneRet.lastMsgType = lastMsgType;
        cloneRet.lastGiftTime = lastGiftTime;
        cloneRet.age = age;
        cloneRet.offOn = offOn;
        cloneRet.redDot = redDot;
        cloneRet.receivedGreetMsg = receivedGreetMsg;
        cloneRet.sendStrangerGT20 = sendStrangerGT20;
        cloneRet.relation = relation;
        cloneRet.vipType = vipType;
        return cloneRet;
    }

    @Override
    public boolean equals(Object obj) {
        // Another UserInfo matches when the userIds are equal. If this userId is null, only the
        // same instance matches. A null or non-UserInfo argument gives false.
        if (obj != null) {
            if (!(obj instanceof UserInfo)) {
                return false;
            }
            if (this.userId != null) {
                return this.userId.equals(((UserInfo) obj).userId);
            } else {
                return super.equals(obj);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mirrors equals: it uses the userId hash when present and the identity hash otherwise, so
        // equal objects hash alike.
        if (userId == null) {
            return super.hashCode();
        }
        return userId.hashCode();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns a copyInfo result rather than Object.clone's copy, so skip and majorityId are
        // null in the clone and CloneNotSupportedException is never thrown.
        return copyInfo();
    }

    protected UserInfo(Parcel in) {
        userInGroup = in.readString();
        userId = in.readString();
        userNickName = in.readString();
        icon = in.readString();
        userSex = in.readInt();
        verifyType = in.readInt();
        level = in.readInt();
        followStatus = in.readInt();
        lastMsgTime = in.readLong();
        lastMsg = in.readString();
        role = in.readInt();
        memberCount = in.readInt();
        ownerId = in.readString();
        ownerIcon = in.readString();
        userType = in.readInt();
        extra = in.readString();
        followTime = in.readLong();
        ridSendToSid = in.readInt();
        sidSendToSid = in.readInt();
        // Booleans travel as one byte, with nonzero meaning true, matching the writeByte calls in
        // writeToParcel.
        isFirseChat = in.readByte() != 0;
        lastMsgType = in.readInt();
        sendStrangerGT20 = in.readByte() != 0;
        lastGiftTime = in.readLong();
        age = in.readInt();
        offOn = in.readInt();
        redDot = in.readInt();
        receivedGreetMsg = in.readInt();
        // skip is read with LinkTextBean's class loader; a null that was written comes back as
        // null.
        skip = in.readParcelable(LinkTextBean.class.getClassLoader());
        majorityId = in.readString();
        relation = in.readInt();
        vipType = in.readInt();
    }

    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>() {
        @Override
        public UserInfo createFromParcel(Parcel in) {
            return new UserInfo(in);
        }

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }
    };

    /**
     * 从AccountInfo生成UserInfo.
     * @param source AccountInfo
     * @return UserInfo
     */
    public static UserInfo fromAccountInfo(AccountInfo source) {
        // Returns null for a null source. Only the seven fields below are set; the rest keep their
        // defaults.
        UserInfo target = null;
        if (source != null) {
            target = new UserInfo();
            target.userId = source.uid;
            target.followStatus = source.followType;
            target.icon = source.headImgUrl;
            target.level = (int)source.mUserLevel;
            target.userNickName = source.nickName;
            // gender must hold an integer string. Otherwise Integer.parseInt throws
            // NumberFormatException, and it also throws for a null gender.
            target.userSex = Integer.parseInt(source.gender);
            target.verifyType = source.is_verified;
        }
        return target;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order must match the Parcel constructor exactly; a new field has to go at the
        // same position in both.
        dest.writeString(this.userInGroup);
        dest.writeString(this.userId);
        dest.writeString(this.userNickName);
        dest.writeString(this.icon);
        dest.writeInt(this.userSex);
        dest.writeInt(this.verifyType);
        dest.writeInt(this.level);
        dest.writeInt(this.followStatus);
        dest.writeLong(this.lastMsgTime);
        dest.writeString(this.lastMsg);
        dest.writeInt(this.role);
        dest.writeInt(this.memberCount);
        dest.writeString(this.ownerId);
        dest.writeString(this.ownerIcon);
        dest.writeInt(this.userType);
        dest.writeString(this.extra);
        dest.writeLong(this.followTime);
        dest.writeInt(this.ridSendToSid);
        dest.writeInt(this.sidSendToSid);
        dest.writeByte(isFirseChat ? (byte) 1 : (byte) 0);
        dest.writeInt(this.lastMsgType);
        dest.writeByte(sendStrangerGT20 ? (byte) 1 : (byte) 0);
        dest.writeLong(this.lastGiftTime);
        dest.writeInt(this.age);
        dest.writeInt(this.offOn);
        dest.writeInt(this.redDot);
        dest.writeInt(this.receivedGreetMsg);
        dest.writeParcelable(this.skip, flags);
        dest.writeString(this.majorityId);
        dest.writeInt(this.relation);
        dest.writeInt(this.vipType);
    }

    @Override
    public String toString() {
        // Includes only seven of the fields.
        return "UserInfo{"
                + "userId='" + userId + '\''
                + ", userNickName='" + userNickName + '\''
                + ", icon='" + icon + '\''
                + ", userSex=" + userSex
                + ", level=" + level
                + ", relation=" + relation
                + ", vipType=" + vipType
                + '}';
    }
}
