/*
 * Carries live-stream statistics as a chat message: ping times, bitrate, vsp/vdp, a version code,
 * a timestamp, a poor-streaming flag, chat-room counters, a hot level, a minimum gift gold, a hot
 * value and an interaction value. Data enters through the field constructor, the JSON byte-array
 * constructor, or the Parcel constructor via CREATOR. It leaves through encode as UTF-8 JSON or
 * through writeToParcel. The parcel layout puts the base class's common data between the hot level
 * and the minimum gift gold, so both parcel methods must keep that sequence. toDescString builds a
 * one-line summary and stores its first display time and first network time on the instance.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import com.cm.common.util.NetTimeHelper;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 16, value = "app:livestatmsgcontent")
public class LiveStatMsgContent extends BaseContent {
    /**
     * Starts at -1 before any source is read; JSON decoding keeps -1 when "hotValue" is absent.
     */
    private int mHotValue;
    /**
     * Value stored under the "interact" key; the field constructor forces it to 0 for inputs 16
     * and 64.
     */
    private int mInteractSolution;
    /**
     * Starts at -1; getInteractSolution prefers it whenever it is 0 or more.
     */
    private int mInteractSolution2;
    private boolean mIsPoorStreaming;
    private long mPingGoogle;
    private long mPingKSY;
    private long mPingWS;
    private String sUid;
    private String verCode;
    private long vdp;
    private long vsp;
    private long bitrate;
    /**
     * Network time captured by the first toDescString call that gets a positive reading; 0 until
     * then.
     */
    private long firstUtcTick;
    /**
     * Wall-clock time of the first toDescString call; 0 until then.
     */
    private long showTime;
    private long mChatroomPraiseCount;
    private long mChatroomUserCount;
    private long mChatroomAnchorMoney;
    private int mChatroomHotLevel;
    private int mMinGiftGold;
    /**
     * Sender-supplied timestamp that toDescString subtracts from firstUtcTick to report delay; 0
     * means no delay is shown.
     */
    private long utcTick;

    /**
     * Each read must match writeToParcel one-for-one, including the common data placed between the
     * hot level and mMinGiftGold; changing either side alone shifts every later value. The Integer
     * reads are unboxed into int fields.
     */
    public LiveStatMsgContent(Parcel in) {
        sUid = "";
        mHotValue = -1;
        mInteractSolution2 = -1;
        showTime = 0;
        firstUtcTick = 0;
        sUid = ParcelUtils.readFromParcel(in);
        mPingGoogle = ParcelUtils.readLongFromParcel(in);
        mPingKSY = ParcelUtils.readLongFromParcel(in);
        mPingWS = ParcelUtils.readLongFromParcel(in);
        bitrate = ParcelUtils.readLongFromParcel(in);
        vsp = ParcelUtils.readLongFromParcel(in);
        vdp = ParcelUtils.readLongFromParcel(in);
        verCode = ParcelUtils.readFromParcel(in);
        utcTick = ParcelUtils.readLongFromParcel(in);
        mIsPoorStreaming = ParcelUtils.readIntFromParcel(in).intValue() != 0;
        mChatroomPraiseCount = ParcelUtils.readLongFromParcel(in);
        mChatroomUserCount = ParcelUtils.readLongFromParcel(in);
        mChatroomAnchorMoney = ParcelUtils.readLongFromParcel(in);
        mChatroomHotLevel = ParcelUtils.readIntFromParcel(in);
        readCommonDataFromParcel(in);
        mMinGiftGold = ParcelUtils.readIntFromParcel(in);
        mHotValue = ParcelUtils.readIntFromParcel(in);
        mInteractSolution = ParcelUtils.readIntFromParcel(in);
        mInteractSolution2 = ParcelUtils.readIntFromParcel(in);
    }

    /**
     * showTime and firstUtcTick start at 0 so that toDescString fills them on first use.
     */
    public LiveStatMsgContent(String uid, long pingGoogle, long pingKSY, long pingWS, long bitrate, long vsp, long vdp, String verCode, long utcTick, boolean isPoorStreaming, long chatRoomUserCount, long chatRoomPraiseCount, long chatRoomMoneyCount, int chatRoomHotLevel, int interactSolution, int minGiftGold, int hotValue) {
        sUid = "";
        mHotValue = -1;
        mInteractSolution2 = -1;
        showTime = 0;
        firstUtcTick = 0;
        this.sUid = uid;
        this.mPingGoogle = pingGoogle;
        this.mPingKSY = pingKSY;
        this.mPingWS = pingWS;
        this.bitrate = bitrate;
        this.verCode = verCode;
        this.vsp = vsp;
        this.vdp = vdp;
        this.utcTick = utcTick;
        this.mIsPoorStreaming = isPoorStreaming;
        this.mChatroomPraiseCount = chatRoomPraiseCount;
        this.mChatroomUserCount = chatRoomUserCount;
        this.mChatroomAnchorMoney = chatRoomMoneyCount;
        this.mChatroomHotLevel = chatRoomHotLevel;
        this.mInteractSolution = interactSolution;
        this.mInteractSolution2 = interactSolution;
        // For 16 or 64, only the "interact" copy becomes 0. With 64, encode writes interact 0 and
        // interact2 64, so a reader of just "interact" sees 0 while getInteractSolution still
        // returns 64.
        if (interactSolution == 16 || interactSolution == 64) {
            this.mInteractSolution = 0;
        }
        this.mMinGiftGold = minGiftGold;
        this.mHotValue = hotValue;
    }

    /**
     * Absent numeric keys decode as 0 and an absent "vercode" as an empty string. "uid" is read
     * with getString, which throws when the key is absent; the catch then leaves every later field
     * at its default.
     */
    public LiveStatMsgContent(byte[] data) {
        String jsonStr = null;
        this.sUid = "";
        this.mHotValue = -1;
        this.mInteractSolution2 = -1;
        this.showTime = 0;
        this.firstUtcTick = 0;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            this.sUid = jsonObj.getString("uid");
            mPingGoogle = jsonObj.optLong("pinggoogle");
            mPingKSY = jsonObj.optLong("pingksy");
            mPingWS = jsonObj.optLong("pingws");
            bitrate = jsonObj.optLong("bitrate");
            vsp = jsonObj.optLong("vsp");
            vdp = jsonObj.optLong("vdp");
            verCode = jsonObj.optString("vercode");
            utcTick = jsonObj.optLong("utctick");
            mIsPoorStreaming = jsonObj.optInt("poorstreaming") != 0;
            mChatroomPraiseCount = jsonObj.optLong("prais");
            mChatroomUserCount = jsonObj.optLong("users");
            mChatroomAnchorMoney = jsonObj.optLong("money");
            mChatroomHotLevel = jsonObj.optInt("roomstate");
            // The common data sits between roomstate and minGiftGold, matching the order encode
            // uses.
            readCommonDataFromJson(jsonObj);
            mMinGiftGold = jsonObj.optInt("minGiftGold", 0);
            mHotValue = jsonObj.optInt("hotValue", -1);
            mInteractSolution = jsonObj.optInt("interact", 0);
            mInteractSolution2 = jsonObj.optInt("interact2", -1);
            // A non-negative "interact2" overrides "interact"; otherwise interact2 copies
            // interact. {"interact":0,"interact2":64} ends with both at 64, and {"interact":5}
            // alone ends with both at 5.
            if (mInteractSolution2 >= 0) {
                mInteractSolution = mInteractSolution2;
            } else {
                mInteractSolution2 = mInteractSolution;
            }
        } catch (JSONException e) {
            e.getMessage();
        }
    }

    /**
     * Writes every field under short keys, with the boolean as 1 or 0 and the interaction value
     * under both "interact" and "interact2". A JSONException stops further puts and is swallowed;
     * null is returned only when UTF-8 encoding fails.
     */
    public byte[] encode() {
        JSONObject data = new JSONObject();
        try {
            data.put("pinggoogle", mPingGoogle);
            data.put("pingksy", mPingKSY);
            data.put("pingws", mPingWS);
            data.put("bitrate", bitrate);
            data.put("uid", sUid);
            data.put("vsp", vsp);
            data.put("vdp", vdp);
            data.put("vercode", verCode);
            data.put("utctick", utcTick);
            data.put("poorstreaming", mIsPoorStreaming ? 1 : 0);
            data.put("prais", mChatroomPraiseCount);
            data.put("users", mChatroomUserCount);
            data.put("money", mChatroomAnchorMoney);
            data.put("roomstate", mChatroomHotLevel);
            writeCommonDataToJson(data);
            data.put("minGiftGold", mMinGiftGold);
            data.put("hotValue", mHotValue);
            data.put("interact", mInteractSolution);
            data.put("interact2", mInteractSolution2);
        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            return data.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e2) {
            e2.printStackTrace();
            return null;
        }
    }


    public double probabilityOfSend( int occurType) {
        return 1.0d;
    }

    public double probabilityOfShow( int occurType) {
        return 1.0d;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor exactly; the boolean travels as an Integer, 1 or
     * 0.
     */
    public void writeToParcel(Parcel out, int i) {
        ParcelUtils.writeToParcel(out,sUid);
        ParcelUtils.writeToParcel(out,Long.valueOf(mPingGoogle));
        ParcelUtils.writeToParcel(out,Long.valueOf(mPingKSY));
        ParcelUtils.writeToParcel(out,Long.valueOf(mPingWS));
        ParcelUtils.writeToParcel(out,Long.valueOf(bitrate));
        ParcelUtils.writeToParcel(out,Long.valueOf(vsp));
        ParcelUtils.writeToParcel(out,Long.valueOf(vdp));
        ParcelUtils.writeToParcel(out,verCode);
        ParcelUtils.writeToParcel(out,Long.valueOf(utcTick));
        ParcelUtils.writeToParcel(out,Integer.valueOf(mIsPoorStreaming ? 1 : 0));
        ParcelUtils.writeToParcel(out,Long.valueOf(mChatroomPraiseCount));
        ParcelUtils.writeToParcel(out,Long.valueOf(mChatroomUserCount));
        ParcelUtils.writeToParcel(out,Long.valueOf(mChatroomAnchorMoney));
        ParcelUtils.writeToParcel(out,Integer.valueOf(mChatroomHotLevel));
        writeCommonDataToParcel(out);
        ParcelUtils.writeToParcel(out,Integer.valueOf(mMinGiftGold));
        ParcelUtils.writeToParcel(out,Integer.valueOf(mHotValue));
        ParcelUtils.writeToParcel(out,Integer.valueOf(mInteractSolution));
        ParcelUtils.writeToParcel(out,Integer.valueOf(mInteractSolution2));
    }


    public static final Parcelable.Creator<LiveStatMsgContent> CREATOR = new Parcelable.Creator() {
        public LiveStatMsgContent createFromParcel(Parcel source) {
            return new LiveStatMsgContent(source);
        }

        public LiveStatMsgContent[] newArray(int size) {
            return new LiveStatMsgContent[size];
        }
    };

    public long getNtpTick() {
        return utcTick;
    }

    public boolean isPoorStreaming() {
        return this.mIsPoorStreaming;
    }

    public long getChatroomPraiseCount() {
        return this.mChatroomPraiseCount;
    }

    public long getChatroomUserCount() {
        return this.mChatroomUserCount;
    }

    public long getChatroomAnchorMoney() {
        return this.mChatroomAnchorMoney;
    }

    public int getChatroomHotLevel() {
        return this.mChatroomHotLevel;
    }

    /**
     * Returns mInteractSolution2 when it is 0 or more, else mInteractSolution. For a
     * field-constructed input of 16, the fields hold 0 and 16, and this returns 16.
     */
    public int getInteractSolution() {
        if (mInteractSolution2 >= 0) {
            return mInteractSolution2;
        }
        return this.mInteractSolution;
    }

    public int getMinGiftGold() {
        return this.mMinGiftGold;
    }

    public String getUid() {
        return this.sUid;
    }

    public int getHotValue() {
        return this.mHotValue;
    }

    public void setHotValue(int hotValue) {
        this.mHotValue = hotValue;
    }

    /**
     * The first call records the wall clock in showTime and, if the network-time helper returns a
     * positive value, sets firstUtcTick. Later calls reuse both, so the delay stays fixed at
     * firstUtcTick minus utcTick; for example 10,500 − 10,000 gives "500". When either tick is 0
     * the delay text is empty, and a non-positive network reading is tried again on the next call.
     */
    public String toDescString() {
        if (this.showTime == 0) {
            this.showTime = System.currentTimeMillis();
        }
        String delayTimeInfo = "";
        if (this.firstUtcTick == 0) {
            long tempUtc11 = NetTimeHelper.currentTimeMillis();
            if (tempUtc11 > 0) {
                this.firstUtcTick = tempUtc11;
            }
            if (this.firstUtcTick > 0 && this.utcTick > 0) {
                delayTimeInfo = this.firstUtcTick - this.utcTick + "";
            }
        } else if (this.utcTick > 0) {
            delayTimeInfo = this.firstUtcTick - this.utcTick + "";
        }
        // The time part formats showTime as minutes and seconds only, and the interaction part
        // comes from getInteractSolution rather than a raw field.
        return new StringBuilder().append(this.verCode).append("-pg:").append(this.mPingGoogle).append("-pksy:").append(this.mPingKSY).append("-pws:").append(this.mPingWS).append("-br:").append(this.bitrate).append("KB/s").append("-vsp:").append(this.vsp).append("-vdp:").append(this.vdp).append("-time:").append(new SimpleDateFormat("mm:ss").format(new Date(showTime))).append("-delay:").append(delayTimeInfo).append("-poor:").append(this.mIsPoorStreaming).append("-prais:").append(this.mChatroomPraiseCount).append("-users:").append(this.mChatroomUserCount).append("-money:").append(this.mChatroomAnchorMoney).append("-hot:").append(this.mChatroomHotLevel).append("-interact:").append(getInteractSolution()).append("-gift:").append(this.mMinGiftGold).append("-hotValue:").append(this.mHotValue).toString();
    }
}
