/*
 * Carries one gift event through the Rong IM message layer: the sender, the gift parameters, the
 * count, the animation type and ranking or voting figures. Objects come from a chain of
 * constructors that all end in the full-argument one, from a GiftShowItemBean, from received JSON
 * bytes, or from a Parcel. encode and the byte[] constructor form a matched pair over the same
 * JSON keys. writeToParcel and the Parcel constructor form a matched pair over the same field
 * order, and both place the inherited common data in the middle. probabilityOfShow thins out other
 * users' single gifts as its num argument grows.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.gift.GiftShowItemBean;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag string is the type name the Rong IM library uses to match incoming messages to this
 * class, so it must stay the same on every sending and receiving client.
 */
@MessageTag(value = "app:giftmsgcontent", flag = 3)
public class GiftMsgContent extends BaseContent {

    public static final int DEFINE_GIFT_SEND_SUCCESS = 1;

    private String sLogo = "";
    private String sMyName = "";
    private String sUid = "";
    /**
     * Gold is held as a string, and the shorter constructors pass "0" in, matching this default.
     */
    private String sGold = "0";
    private int mLastContribute = 0;
    /**
     * Defaults to 1, and the byte[] constructor only overwrites it when the JSON has a "display"
     * key, so messages without that key keep 1.
     */
    private int display = 1;

    private String param1;//param1 代表上送代表的参数:比如 抽中什么礼物什么礼物id
    private String param2;//param2 代表展示给用户用的
    private int nType;//0-表示送礼；1-表示提醒；2-表示道具礼物请求。
    private String orderStamp;    //订单stamp
    private int giftCount;   //礼物数量
	private int mUserVerifyType;//0-未认证；1-金V；2-银V
    private int animationType;  // 动画类型，取值见 ANIMA_TYPE_ 常量
    public static final int ANIMA_TYPE_DEFAULT = 0;
    public static final int ANIMA_TYPE_CAR = 1000;
    public static final int ANIMA_TYPE_HEART = 1001;
    public static final int ANIMA_TYPE_SHIP = 1002;
    public static final int ANIMA_TYPE_MIRRORBALL = 1003;
    public static final int ANIMA_TYPE_CASTLE = 1004;
    public static final int ANIMA_TYPE_GUIDE = 100;
    public static final int ANIMA_TYPE_HALLOWEEN = 4000;
    public static final int ANIMA_TYPE_STICKER = 5000;
    public static final int ANIMA_TYPE_FRAME = 6000;
    public static final int ANIMA_TYPE_VOTE = 7000;
    public static final int ANIMA_TYPE_THANKSGIVING_FALL = 4100;
    public static final int ANIMA_TYPE_CHRISTMAS_FIRST = 4200;
    public static final int ANIMA_TYPE_CHRISTMAS_SECOND = 4201;
    public static final int ANIMA_TYPE_CHRISTMAS_THIRD = 4202;
    public static final int ANIMA_TYPE_RANK_GAME = 4300;
    public static final int ANIMA_TYPE_RANK_GAME_FRAME = 4301;
    public static final int ANIMA_TYPE_VALENTINE_FALL = 4101;

    public static final int ANIMA_TYPE_CHEST_IN = 3000;
    public static final int ANIMA_TYPE_CHEST_COIN = 3001;

    public static final int ANIMA_TYPE_LEVEL_FALL = 1005;

    public static final int ANIMA_TYPE_GIFT_FALL = 500000;
    public static final int ANIMA_TYPE_FRAME_ONE = 600000;  // 礼物霸榜
    public static final int ANIMA_TYPE_FRAME_TWO = 600001;  // 入场座驾
    public static final int ANIMA_TYPE_FRAME_SELF = 6500;
    /**
     * mGiftKValue and mCountType are public, but neither encode nor writeToParcel writes them, so
     * any value a caller sets here is lost once the message is sent or parcelled.
     */
    public int mGiftKValue;
    public int mCountType;
    private String totalDiamond;

    public static final int TYPE_THANKS = 257;
    public static final int TYPE_WITHDRAW = 258;//礼物撤回

    public static final int TYPE_NORMAL = 259;

    /**
     * Rebuilds instances through the Parcel constructor, which must read fields in the exact order
     * writeToParcel writes them.
     */
    public static final Parcelable.Creator<GiftMsgContent> CREATOR = new Parcelable.Creator() {
        @Override
        public final GiftMsgContent createFromParcel(Parcel parcel) {
            return new GiftMsgContent(parcel);
        }

        @Override
        public final GiftMsgContent[] newArray(int size) {
            return new GiftMsgContent[size];
        }
    };
    private String mGiftUrl;
    /**
     * -1 equals INVALID_LIFE. The JSON decode also falls back to -1 when "leftLife" is absent,
     * while the GiftShowItemBean constructor sets 0 instead.
     */
    public int mLeftLife = -1;
    public int rewardDiamond;
    private String voteid;
    private int anchorRank;
    private int anchorVote;
    private int anchorGap;
    private int voteCnt;
    private String receiverName;
    /**
     * Starts at -1, and every non-Parcel constructor resets it to -1. Only setCurLife, the Parcel
     * constructor or a "curLife" key in received JSON give it another value.
     */
    public int curLife = -1;

    public static final int INVALID_LIFE = -1;


    /**
     * Reads values in the same order writeToParcel wrote them: first the sender and gift fields,
     * then the inherited common data after animationType, then the totals, life, vote and display
     * fields. A field added to one side without the same position on the other shifts every later
     * read.
     */
    public GiftMsgContent(Parcel in) {
        this.setLogo(ParcelUtils.readFromParcel(in));
        this.setName(ParcelUtils.readFromParcel(in));
        this.setUid(ParcelUtils.readFromParcel(in));
        this.setParam1(ParcelUtils.readFromParcel(in));
        this.setParam2(ParcelUtils.readFromParcel(in));
        this.setType(ParcelUtils.readIntFromParcel(in));
        this.setGold(ParcelUtils.readFromParcel(in));
        this.setLastContribute(ParcelUtils.readIntFromParcel(in));
        this.setOrderStamp(ParcelUtils.readFromParcel(in));
        this.setGiftCount(ParcelUtils.readIntFromParcel(in));
        this.setVerifyType(ParcelUtils.readIntFromParcel(in));
        this.setAnimationType(ParcelUtils.readIntFromParcel(in));
        this.readCommonDataFromParcel(in);
        this.setTotalDiamond(ParcelUtils.readFromParcel(in));
        this.setGiftUrl(ParcelUtils.readFromParcel(in));
        this.setLeftLife(ParcelUtils.readIntFromParcel(in));
        this.setRewardDiamond(ParcelUtils.readIntFromParcel(in));
        this.setVoteid(ParcelUtils.readFromParcel(in));
        this.setAnchorRank(ParcelUtils.readIntFromParcel(in));
        this.setAnchorVote(ParcelUtils.readIntFromParcel(in));
        this.setAnchorGap(ParcelUtils.readIntFromParcel(in));
        this.setVoteCnt(ParcelUtils.readIntFromParcel(in));
        this.setReceiverName(ParcelUtils.readFromParcel(in));
        this.setDisplay(ParcelUtils.readIntFromParcel(in));
        this.setCurLife(ParcelUtils.readIntFromParcel(in));
    }

    /**
     * Fills gold with "0" before delegating.
     */
    public GiftMsgContent(String name, String logo, String uid, String param1, String param2
            , int type, int animationType, String orderStamp, int giftCount, String downloadUri) {
        this(name, logo, uid, param1, param2, type, "0", animationType, orderStamp, giftCount, downloadUri);
    }

    /**
     * Supplies verifyType 2, lastContribute 0, an empty totalDiamond, leftLife -1 and
     * rewardDiamond 0.
     */
    public GiftMsgContent(String name, String logo, String uid, String param1, String param2
            , int type, String gold, int animationType, String orderStamp, int giftCount, String downloadUri) {
        this(name, logo, uid, param1, param2, type, gold, orderStamp, giftCount, 2, 0, animationType, "", downloadUri, -1, 0);
    }

    public GiftMsgContent(String name, String logo, String uid, String param1, String param2
            , int type, String gold, String orderStamp, int giftCount, int verifyType
            , int lastContribute, int animationType, String totalDiamond, String downloadUri) {
        this(name, logo, uid, param1, param2, type, gold, orderStamp, giftCount, verifyType, lastContribute, animationType, totalDiamond, downloadUri, -1, 0);
    }

    /**
     * Adds an empty voteId and zero anchorRank, anchorVote and anchorGap.
     */
    public GiftMsgContent(String name, String logo, String uid, String param1, String param2
            , int type, String gold, String orderStamp, int giftCount, int verifyType, int lastContribute, int animationType, String totalDiamond
            , String downloadUri, int leftLife, int rewardDiamond) {
        this(name, logo, uid, param1, param2, type, gold, orderStamp, giftCount, verifyType, lastContribute, animationType, totalDiamond, downloadUri, leftLife, rewardDiamond,
                "", 0, 0, 0);
    }

    /**
     * Adds voteCnt 0, an empty receiverName and display 1, then reaches the full constructor.
     */
    public GiftMsgContent(String name, String logo, String uid, String param1, String param2,
                          int type, String gold, String orderStamp, int giftCount, int verifyType,
                          int lastContribute, int animationType, String totalDiamond, String downloadUri, int leftLife, int rewardDiamond,
                          String voteId, int anchorRank, int anchorVote, int anchorGap) {

        this(name, logo, uid, param1, param2, type, gold, orderStamp, giftCount, verifyType, lastContribute, animationType, totalDiamond, downloadUri, leftLife, rewardDiamond,
                voteId, anchorRank, anchorVote, anchorGap, 0, "", 1);
    }

    /**
     * Every shorter argument list funnels into this one. It copies the arguments as given, with no
     * null checks, and sets curLife to -1 because there is no argument for it. isMine and the
     * base-class common data are not touched here.
     */
    public GiftMsgContent(String name, String logo, String uid, String param1, String param2,
                          int type, String gold, String orderStamp, int giftCount, int verifyType,
                          int lastContribute, int animationType, String totalDiamond, String downloadUri, int leftLife, int rewardDiamond,
                          String voteId, int anchorRank, int anchorVote, int anchorGap,
                          int voteCnt, String receiverName, int display) {
        this.sMyName = name;
        this.sLogo = logo;
        this.sUid = uid;
        this.param2 = param2;
        this.param1 = param1;
        this.nType = type;
        this.sGold = gold;
        this.mLastContribute = lastContribute;
        this.orderStamp = orderStamp;
        this.giftCount = giftCount;
        this.mUserVerifyType = verifyType;
        this.animationType = animationType;
        this.totalDiamond = totalDiamond;
        this.mGiftUrl = downloadUri;
        this.mLeftLife = leftLife;
        this.rewardDiamond = rewardDiamond;
        this.voteid = voteId;
        this.anchorRank = anchorRank;
        this.anchorVote = anchorVote;
        this.anchorGap = anchorGap;
        this.voteCnt = voteCnt;
        this.receiverName = receiverName;
        this.display = display;
        this.curLife = -1;
    }

    /**
     * Builds a message from a gift item. orderStamp becomes the current time in milliseconds as a
     * decimal string, giftCount is fixed at 1 and leftLife starts at 0. The type is never
     * assigned, so it keeps its int default of 0. isMine is taken from the bean so that
     * probabilityOfShow can tell the user's own gifts apart.
     */
    public GiftMsgContent(GiftShowItemBean bean, int animationType) {
        this.sMyName = bean.name;
        this.sLogo = bean.logo;
        this.sUid = bean.uid;
        this.param2 = bean.param2;
        this.param1 = bean.param1;
        this.sGold = bean.gold;
        this.mLastContribute = 0;
        this.orderStamp = "" + System.currentTimeMillis();
        this.giftCount = 1;
        this.mUserVerifyType = bean.verifyType;
        this.animationType = animationType;
        this.setIsMine(bean.mine);
        this.totalDiamond = "0";
        this.mGiftUrl = bean.giftUrl;
        this.mLeftLife = 0;
        this.rewardDiamond = 0;
        this.voteid = "";
        this.anchorRank = 0;
        this.anchorVote = 0;
        this.anchorGap = 0;
        this.voteCnt = 0;
        this.receiverName = "";
        this.display = 1;
        this.curLife = -1;

    }

    /**
     * Decodes the UTF-8 JSON written by encode. For missing keys optString yields "" and optInt
     * yields 0, except leftLife and curLife, which default to -1, and display, which is only read
     * when present. If the text is not a JSON object, the JSONException is swallowed and every
     * field keeps its declared default.
     */
    public GiftMsgContent(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject json = new JSONObject(jsonStr);
            this.setLogo(json.optString("logo"));
            this.setName(json.optString("name"));
            this.setUid(json.optString("uid"));
            this.setParam1(json.optString("param1"));
            this.setParam2(json.optString("param2"));
            this.setType(json.optInt("type"));
            this.setGold(json.optString("gold"));
            this.setLastContribute(json.optInt("lastContribute"));
            this.setOrderStamp(json.optString("orderstamp"));
            this.setGiftCount(json.optInt("giftcount"));
            this.setVerifyType(json.optInt("verifytype"));
            this.setAnimationType(json.optInt("animationType"));
            this.readCommonDataFromJson(json);
            this.setTotalDiamond(json.optString("totalDiamond"));
            this.setGiftUrl(json.optString("downloaduri"));
            this.setLeftLife(json.optInt("leftLife",-1));
            this.setRewardDiamond(json.optInt("rewardDiamond"));
            this.setVoteid(json.optString("voteid"));
            this.setAnchorRank(json.optInt("anchorRank"));
            this.setAnchorVote(json.optInt("anchorVote"));
            this.setAnchorGap(json.optInt("anchorGap"));
            this.setVoteCnt(json.optInt("voteCnt"));
            this.setReceiverName(json.optString("receiverName"));
            if(json.has("display")){
                this.setDisplay(json.optInt("display"));
            }
            this.setCurLife(json.optInt("curLife",-1));
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Writes every transported field under the keys the byte[] constructor reads, so renaming a
     * key breaks decoding on the other side. Several keys are lowercase (orderstamp, giftcount,
     * verifytype, downloaduri) and must stay that way. With org.json, putting a null String
     * removes the key, so a null name or URL arrives as "" after decoding.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();

        try {
            json.put("logo", this.sLogo);
            json.put("name", this.sMyName);
            json.put("uid", this.sUid);
            json.put("param1", this.param1);
            json.put("param2", this.param2);
            json.put("type", this.nType);
            json.put("gold", this.sGold);
            json.put("lastContribute", this.mLastContribute);
            json.put("orderstamp", this.orderStamp);
            json.put("giftcount", this.giftCount);
            json.put("verifytype", this.mUserVerifyType);
            json.put("animationType", this.animationType);
            // The base class writes the common data into the same object here, between
            // animationType and totalDiamond.
            this.writeCommonDataToJson(json);
            json.put("totalDiamond", this.totalDiamond);
            json.put("downloaduri", this.mGiftUrl);
            json.put("leftLife", this.mLeftLife);
            json.put("rewardDiamond", this.rewardDiamond);
            json.put("voteid", this.voteid);
            json.put("anchorRank", this.anchorRank);
            json.put("anchorVote", this.anchorVote);
            json.put("anchorGap", this.anchorGap);
            json.put("voteCnt", this.voteCnt);
            json.put("receiverName", this.receiverName);
            json.put("display", this.display);
            json.put("curLife", this.curLife);
        } catch (JSONException e) {
            e.getMessage();
        }

        // Returns null only if the UTF-8 conversion throws; otherwise the caller gets the JSON
        // text as bytes.
        try {
            byte[] bytes = json.toString().getBytes("UTF-8");
            return bytes;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public double probabilityOfSend(int num) {
        return 1.0D;
    }

    /**
     * Returns 1 when num is 0 or negative. Otherwise a multi-gift message (giftCount above 1) is
     * never shown, the user's own single gift is always shown, and another user's single gift gets
     * 0.0001 times num. For num 500 that is 0.05, at num 10000 it reaches 1.0, and larger num
     * values return more than 1.
     */
    @Override
    public double probabilityOfShow(int num) {
        if (num <= 0) {
            return 1.0D;
        } else if (this.getGiftCount() > 1) {
            return 0.0D;
        } else {
            return !this.getIsMine()?0.0001 * (double) num:1.0D;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        return this.sMyName;
    }

    public void setName(String name) {
        this.sMyName = name;
    }

    public String getLogo() {
        return this.sLogo;
    }

    public void setLogo(String logo) {
        this.sLogo = logo;
    }

    public String getUid() {
        return this.sUid;
    }

    public void setUid(String uid) {
        this.sUid = uid;
    }

    public String getParam2() {
        return this.param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public String getParam1() {
        return this.param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public void setType(int type) {
        this.nType = type;
    }

    public int getType() {
        return this.nType;
    }

    public String getGold() {
        return this.sGold;
    }

    public void setGold(String gold) {
        this.sGold = gold;
    }

    public String getOrderStamp() {
        return this.orderStamp;
    }

    public void setOrderStamp(String orderStamp) {
        this.orderStamp = orderStamp;
    }

    public int getGiftCount() {
        return this.giftCount;
    }

    /**
     * A count above 1 makes probabilityOfShow return 0 for any positive num.
     */
    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }

    public void setVerifyType(int verifyType) {
        this.mUserVerifyType = verifyType;
    }

    public int getVerifyType() {
        return this.mUserVerifyType;
    }

    public int getLastContribute() {
        return this.mLastContribute;
    }

    public void setLastContribute(int i) {
        this.mLastContribute = i;
    }

    public int getAnimationType() {
        return this.animationType;
    }

    public void setAnimationType(int animationType) {
        this.animationType = animationType;
    }

    /**
     * Ints go through Integer.valueOf to call the Integer overload of ParcelUtils, which
     * readIntFromParcel matches on the read side. The write order here is the read order in the
     * Parcel constructor, so new fields must be added at the same spot in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, this.sLogo);
        ParcelUtils.writeToParcel(dest, this.sMyName);
        ParcelUtils.writeToParcel(dest, this.sUid);
        ParcelUtils.writeToParcel(dest, this.param1);
        ParcelUtils.writeToParcel(dest, this.param2);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.nType));
        ParcelUtils.writeToParcel(dest, this.sGold);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.mLastContribute));
        ParcelUtils.writeToParcel(dest, this.orderStamp);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.giftCount));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.mUserVerifyType));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.animationType));
        // Inherited common data goes here, after animationType, mirroring where
        // readCommonDataFromParcel sits in the Parcel constructor.
        this.writeCommonDataToParcel(dest);
        ParcelUtils.writeToParcel(dest, this.totalDiamond);
        ParcelUtils.writeToParcel(dest, this.mGiftUrl);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.mLeftLife));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.rewardDiamond));
        ParcelUtils.writeToParcel(dest, this.voteid);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.anchorRank));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.anchorVote));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.anchorGap));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.voteCnt));
        ParcelUtils.writeToParcel(dest, this.receiverName);
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.display));
        ParcelUtils.writeToParcel(dest, Integer.valueOf(this.curLife));
    }

    public String getTotalDiamond() {
        return this.totalDiamond;
    }

    public void setTotalDiamond(String totalDiamond) {
        this.totalDiamond = totalDiamond;
    }

    public void setGiftUrl(String giftUrl) {
        this.mGiftUrl = giftUrl;
    }

    public String getGiftUrl() {
        return this.mGiftUrl;
    }

    public void setLeftLife(int left) {
        this.mLeftLife = left;
    }

    public int getLeftLife() {
        return this.mLeftLife;
    }

    public void setRewardDiamond(int rewardDiamond) {
        this.rewardDiamond = rewardDiamond;
    }

    public int getRewardDiamond() {
        return this.rewardDiamond;
    }

    public int getAnchorRank() {
        return this.anchorRank;
    }

    public void setAnchorRank(int anchorRank) {
        this.anchorRank = anchorRank;
    }

    public int getAnchorGap() {
        return this.anchorGap;
    }

    public void setAnchorGap(int anchorGap) {
        this.anchorGap = anchorGap;
    }

    public int getAnchorVote() {
        return this.anchorVote;
    }

    public void setAnchorVote(int anchorVote) {
        this.anchorVote = anchorVote;
    }

    public String getVoteid() {
        return this.voteid;
    }

    public void setVoteid(String voteid) {
        this.voteid = voteid;
    }

    public int getVoteCnt() {
        return this.voteCnt;
    }

    public void setVoteCnt(int voteCnt) {
        this.voteCnt = voteCnt;
    }

    public String getReceiverName() {
        return this.receiverName;
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName;
    }

    public int getDisplay() {
        return this.display;
    }

    public void setDisplay(int display) {
        this.display = display;
    }

    public int getCurLife() {
        return this.curLife;
    }

    public void setCurLife(int life) {
        this.curLife = life;
    }

    /**
     * Builds a one-line log summary. param2 is printed under the label giftName, and the common
     * data is printed in its toJson form.
     */
    @Override
    public String toString() {
        return "giftName=" + this.param2
                + " fromUser=" + this.sMyName
                + " fromUserId=" + this.sUid
                + " gold=" + this.sGold
                + " orderstamp=" + this.orderStamp
                + " giftCount=" + this.giftCount
                + " animationType=" + this.animationType
                + " lastContribute=" + this.mLastContribute
                + " totalDiamond=" + this.totalDiamond
                + " commonData=" + this.commonData.toJson()
                + " downloaduri=" + this.mGiftUrl
                + " leftLife=" + this.mLeftLife
                + " rewardDiamond=" + this.rewardDiamond
                + " voteod=" + this.voteid
                + " anchorRank=" + this.anchorRank
                + " anchorVote:" + this.anchorVote
                + "anchorGap" + this.anchorGap
                + " voteCnt=" + this.voteCnt
                + " receiverName=" + this.receiverName
                + " display=" + this.display
                + " curLife=" + this.curLife;
    }
}
