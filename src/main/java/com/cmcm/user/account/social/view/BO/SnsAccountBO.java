package com.cmcm.user.account.social.view.BO;

/**
 * One linked account (phone, e-mail or a social network) of the user, as the bind screens and
 * the bind requests use it. work, school and interest come from the network's profile.
 */
public class SnsAccountBO {
    public String snsName = "";
    public String uid = "";
    public String snsUid = "";
    public String userName = "";
    public String snsLink = "";
    public String snsAccessToken = "";
    public String bindStatus = "";
    public String isPublic = "";
    public String extra = "";
    public String work = "";
    public String school = "";
    public String interest = "";

    public SnsAccountBO() {
    }

    public SnsAccountBO(String snsName, String uid, String snsUid, String userName, String snsLink,
                        String snsAccessToken, String bindStatus, String isPublic, String extra) {
        this.snsName = snsName;
        this.uid = uid;
        this.snsUid = snsUid;
        this.userName = userName;
        this.snsLink = snsLink;
        this.snsAccessToken = snsAccessToken;
        this.bindStatus = bindStatus;
        this.isPublic = isPublic;
        this.extra = extra;
    }
}
