/*
 * Data holder for the result of grabbing all bonuses: a result code, a message, a count, a
 * summary, and each receiving user's profile fields and gold amount.
 */
package com.torrovex.cmvideo.chat.gift;

import java.util.List;

public class GrabAllBonusesResult {
    public int resultCode;
    public String message;
    public int grabbedCount;
    public String summary;
    public List<BonusUser> users;

    public static class BonusUser {
        public String uid;
        public String logo;
        public String name;
        public int verifyType;
        public int gold;
        public String avatar;
    }
}
