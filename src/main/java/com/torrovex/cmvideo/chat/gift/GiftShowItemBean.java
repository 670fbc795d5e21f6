/*
 * Holds one entry for the gift display. Each constructor copies the fields it needs from one kind
 * of chat message: gift, promoted product, guardian, star or gifts-fall. Fields a message does not
 * set keep their declared defaults. The two reset methods return a reused bean to a blank slot
 * state.
 */
package com.torrovex.cmvideo.chat.gift;

import com.cmcm.shorts.utils.CommonConflict;
import com.torrovex.cmvideo.chat.msgcontent.GiftMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GiftsFallMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.GuardinMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.PromoteProductMsgContent;
import com.torrovex.cmvideo.chat.msgcontent.StarMsgContent;

public class GiftShowItemBean {

    /**
     * -1 marks a bean that is not in any state yet; reset and resetWithIndex put it back to -1.
     */
    public int state = -1;

    /**
     * -1 until resetWithIndex assigns a slot index.
     */
    public int index = -1;

    public String uid;
    public String name;
    public String logo;
    public int verifyType;
    public String param1;
    public String param2;
    public String gold;
    public String giftUrl = "";
    public int animationType;

    public String key;
    /**
     * The three counters start at 1, so a gift or star message with a gift count of 0 still counts
     * as one gift.
     */
    public int count = 1;
    public int repeatCount = 1;
    public int totalCount = 1;

    public boolean mine = false;
    public static final String defaultGiftUrl = "http://s.cdn.example/live/emoji/2017-03-10_12:58:14/gudia3.zip";
    public int amount;
    public boolean needsDisplay = true;

    public String productId;
    public String extra1;
    public String extra2;

    public int source;
    public int trueFalse;

    public int category; //category == 161 ? gift : product (162)
    public int type = 0;
    public boolean visible;

    static {
        boolean enabled = CommonConflict.enabled;
    }

    public GiftShowItemBean() {
    }

    /**
     * amount is the numeric form of gold, and key joins uid, param2 and the order stamp so that
     * separate sends get separate keys.
     */
    public GiftShowItemBean(GiftMsgContent giftMsg) {
        uid = giftMsg.getUid();
        name = giftMsg.getName();
        logo = giftMsg.getLogo();
        verifyType = giftMsg.getVerifyType();
        param1 = giftMsg.getParam1();
        param2 = giftMsg.getParam2();
        gold = giftMsg.getGold();
        giftUrl = giftMsg.getGiftUrl();
        animationType = giftMsg.getAnimationType();
        mine = giftMsg.getIsMine();
        // A count of 0 is taken as unset; for example, count 0 leaves count, repeatCount and
        // totalCount at 1, while count 5 sets all three to 5.
        if(giftMsg.getGiftCount() != 0) {
            count = giftMsg.getGiftCount();
            repeatCount = giftMsg.getGiftCount();
            totalCount = giftMsg.getGiftCount();
        }

        // The parts are joined with no separator, for example uid "12", param2 "3" and stamp "45"
        // give "12345".
        key = uid + param2 + giftMsg.getOrderStamp();
        // Any parse failure, such as a null, empty or non-numeric gold string, leaves amount at 0
        // instead of throwing.
        try {
            amount = Integer.parseInt(giftMsg.getGold());
        } catch (Exception e) {
            amount = 0;
        }
        category = 161;
    }

    /**
     * Product beans set needsDisplay to false, and they leave gold and giftUrl unset, so gold is
     * null and giftUrl stays empty.
     */
    public GiftShowItemBean(PromoteProductMsgContent promoteProdcutMsg, String productId,
                            String productInfo) {
        uid = promoteProdcutMsg.getUid();
        name = promoteProdcutMsg.getName();
        logo = promoteProdcutMsg.getLogo();
        verifyType = promoteProdcutMsg.getUserVerifyType();
        param1 = promoteProdcutMsg.getProductIcon();
        param2 = promoteProdcutMsg.getContent();
        key = uid + promoteProdcutMsg.getProductId() + promoteProdcutMsg.getOrderStamp();
        needsDisplay = false;

        this.productId = promoteProdcutMsg.getProductId();
        extra1 = productInfo;
        // The productId argument is stored in extra2, while the productId field comes from the
        // message itself.
        extra2 = productId;
        source = promoteProdcutMsg.getSource();
        trueFalse = promoteProdcutMsg.getTrueFalse();
        category = 162;
    }

    /**
     * Guardian beans use fixed values: the default animation URL, animation type 6500, zero counts
     * and an empty key, so these beans never differ by key.
     */
    public GiftShowItemBean(GuardinMsgContent msgContent) {
        uid = msgContent.getUid();
        name = msgContent.getName();
        logo = msgContent.getAvatar();
        verifyType = 0;
        param1 = "";
        param2 = "";
        gold = "0";

        giftUrl = defaultGiftUrl;

        animationType = 6500;
        mine = false;

        count = 0;
        repeatCount = 0;
        totalCount = 0;

        key = "";
        amount = 0;
        type = 0;
        category = 161;
    }

    public GiftShowItemBean(StarMsgContent starMsg) {

        uid = starMsg.getUid();
        name = starMsg.getMyName();
        logo = starMsg.getLogo();
        verifyType = 0;
        param1 = starMsg.getParam1();
        param2 = starMsg.getParam2();
        gold = starMsg.getStar();
        giftUrl = starMsg.getGiftUrl();
        animationType = starMsg.getAnimationType();
        mine = starMsg.getIsMine();
        if(starMsg.getGiftCount() != 0) {
            count = starMsg.getGiftCount();
            repeatCount = starMsg.getGiftCount();
            totalCount = starMsg.getGiftCount();
        }
        key = uid + param2 + starMsg.getOrderStamp();
        try {
            amount = Integer.parseInt(starMsg.getStar());
        } catch (Exception e) {
            amount = 0;
        }
        category = 161;
    }

    /**
     * Gifts-fall beans carry only the message logo, in param1, and its type; every user field is
     * empty and the animation type is 500000.
     */
    public GiftShowItemBean(GiftsFallMsgContent msgContent) {
        uid = "";
        name = "";
        logo = "";
        verifyType = 0;
        param1 = msgContent.getLogo();
        param2 = "";
        gold = "0";

        giftUrl = "";

        animationType = 500000;
        mine = false;

        count = 0;
        repeatCount = 0;
        totalCount = 0;

        key = "";
        amount = 0;
        type = msgContent.getType();
        category = 161;
    }

    /**
     * Unlike reset, this sets repeatCount to 0 and records the slot index.
     */
    public final void resetWithIndex(int index) {
        state = -1;
        this.index = index;
        key = "";
        count = 1;
        repeatCount = 0;
        totalCount = 1;
        animationType = 0;
    }

    /**
     * Keeps index and sets repeatCount back to 1; the user and gift fields are left as they are.
     */
    public final void reset() {
        state = -1;
        key = "";
        count = 1;
        repeatCount = 1;
        totalCount = 1;
        animationType = 0;
    }
}
