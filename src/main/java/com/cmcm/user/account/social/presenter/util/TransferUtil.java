package com.cmcm.user.account.social.presenter.util;

/**
 * Turns the server's bind_type codes (the login type values) into account names and back.
 */
public class TransferUtil {

    /**
     * Null and unknown codes both give the empty string, so callers cannot tell them apart.
     */
    public static String codeToSnsName(String code) {
        if (code == null) {
            return "";
        }
        // Many-to-one: 104, 106, 107 and 111 all give Phone, and 108 and 109 give Email.
        switch (code) {
            case "101":
                return SocialConst.SnsName.Facebook.name;
            case "102":
                return SocialConst.SnsName.YouTube.name;
            case "103":
                return SocialConst.SnsName.Twitter.name;
            case "104":
            case "106":
            case "107":
            case "111":
                return SocialConst.SnsName.Phone.name;
            case "105":
                return SocialConst.SnsName.Instagram.name;
            case "108":
            case "109":
                return SocialConst.SnsName.Email.name;
            default:
                return "";
        }
    }

    /**
     * Reverses codeToSnsName only partly. Phone always gives 104 and Email 108, so "106" becomes
     * "Phone" and then "104". The comparison is equals on the constant, so it is case-sensitive
     * and a null name gives "" rather than throwing.
     */
    public static String snsNameToCode(String snsName) {
        if (SocialConst.SnsName.Facebook.name.equals(snsName)) {
            return "101";
        } else if (SocialConst.SnsName.YouTube.name.equals(snsName)) {
            return "102";
        } else if (SocialConst.SnsName.Twitter.name.equals(snsName)) {
            return "103";
        } else if (SocialConst.SnsName.Phone.name.equals(snsName)) {
            return "104";
        } else if (SocialConst.SnsName.Instagram.name.equals(snsName)) {
            return "105";
        } else if (SocialConst.SnsName.Email.name.equals(snsName)) {
            return "108";
        }
        return "";
    }
}
