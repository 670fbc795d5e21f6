package com.wangjie.demoimitationmoviekotlin.aaaaproject.invitefriend;

/** One invited friend: uid, the follow relation code (e.g. 50001 followed), name and face URL. */
public class InviteFriendInfoBean {
    public String uid;
    public String isRelation;
    public String nickname;
    public String face;

    public InviteFriendInfoBean(String uid, String isRelation, String nickname, String face) {
        this.uid = uid;
        this.isRelation = isRelation;
        this.nickname = nickname;
        this.face = face;
    }
}
