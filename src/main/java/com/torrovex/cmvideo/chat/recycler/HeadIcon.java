package com.torrovex.cmvideo.chat.recycler;

/**
 * A viewer shown in the room's row of head icons. Two icons are the same viewer when their uids
 * are equal; the score (the viewer's contribution) orders the row.
 */
public class HeadIcon {
    public String uid;
    public String nickname;
    public String avatarUrl;
    /** the viewer's type; "1" keeps the row where it is when the icon goes first */
    public String flag;
    public int verifiedType;
    public int score;

    public HeadIcon(String uid, String nickname, String avatarUrl, String flag, int verifiedType, int score) {
        this.uid = uid;
        this.nickname = nickname;
        this.avatarUrl = avatarUrl;
        this.flag = flag;
        this.verifiedType = verifiedType;
        this.score = score;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof HeadIcon)) {
            return false;
        }
        HeadIcon other = (HeadIcon) o;
        return uid == null ? other.uid == null : uid.equals(other.uid);
    }

    @Override
    public int hashCode() {
        return uid == null ? 0 : uid.hashCode();
    }
}
