package com.cmcm.user.account.social.presenter.util;

/**
 * Names of the accounts a user can link; the name is what SNS_ACCOUNT rows and SnsAccountBO hold.
 */
public class SocialConst {

    public enum SnsName {
        Phone("Phone"),
        Email("Email"),
        Instagram("Instagram"),
        Facebook("Facebook"),
        Twitter("Twitter"),
        YouTube("YouTube");

        public final String name;

        SnsName(String name) {
            this.name = name;
        }
    }

    /** The six linkable account names, in SnsName order. */
    public static final String[] snsNames = {
            SnsName.Phone.name, SnsName.Email.name, SnsName.Instagram.name,
            SnsName.Facebook.name, SnsName.Twitter.name, SnsName.YouTube.name
    };

    public static String getSnsName(int index) {
        return snsNames[index];
    }
}
