/*
 * Mutable user record whose equals compares userId alone and ignores all other fields.
 */
package com.cmcm.match.presenter.bo;

public class MatchUserBo {

    public int level;
    public String nickname;
    public String avatarUrl;
    /**
     * 用户的userid
     */
    public String userId;

    public int status;

    public int volume;

    public long lastActiveTime;

    public int role;

    public int sex;

    public int isFollowed;

    @Override
    public boolean equals(Object obj) {
        MatchUserBo bo = (MatchUserBo) obj;
        // The argument must be a MatchUserBo with a non-null userId; a null argument gives false.
        return bo != null ? bo.userId.equals(this.userId) : false;
    }
}
