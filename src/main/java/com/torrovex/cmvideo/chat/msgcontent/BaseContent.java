/*
 * Base payload for chat messages in the messaging library. Every subclass carries one shared
 * CommonData record (sender level, two watch sources and several strings) and gets helpers that
 * move it in and out of a Parcel or a JSON object as a single JSON string. Subclasses supply the
 * send and show probabilities and decide where the record sits in their own serialized form. The
 * setters write straight into that record, so values set on a message travel with it when it is
 * serialized.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.text.TextUtils;

import com.cm.common.common.BaseUtils;
import com.cmcm.user.account.AccountManager;

import io.rong.common.ParcelUtils;
import io.rong.imlib.model.MessageContent;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseContent extends MessageContent implements IRoomStateCallback {

    private boolean isMine = false;

    public int userNameColor = 0;

    //通用数据
    protected CommonData commonData = new CommonData();

    protected BaseContent() {
    }

    public BaseContent(byte[] data) {
    }

    @Override
    public abstract double probabilityOfSend(int chatType); //发送路线, 取值0到1

    @Override
    public abstract double probabilityOfShow(int chatType); //展示路线, 取值0到1

    /**
     * Yields an empty byte array unless a subclass overrides it.
     */
    @Override
    public byte[] encode() {
        return new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }

    /**
     * CommonData goes in as one JSON string, so the subclass must call readCommonDataFromParcel at
     * the same point in its read order, or every later field is read out of step.
     */
    protected void writeCommonDataToParcel(Parcel dest) {
        ParcelUtils.writeToParcel(dest, commonData.toJson());
    }

    /**
     * Replaces the record wholesale, and fromJson returns defaults for empty or bad input, so the
     * field is never left null here.
     */
    protected void readCommonDataFromParcel(Parcel source) {
        commonData = CommonData.fromJson(ParcelUtils.readFromParcel(source));
    }

    /**
     * If the put throws, the commonData key is silently left out, and readCommonDataFromJson then
     * falls back to defaults.
     */
    protected void writeCommonDataToJson(JSONObject json) {
        try {
            json.put("commonData", commonData.toJson());
        } catch (JSONException e) {

        }
    }

    /**
     * A missing key gives an empty string, which fromJson turns into a record with userLevel 1,
     * both watch sources 0 and empty strings.
     */
    protected void readCommonDataFromJson(JSONObject json) {
        commonData = CommonData.fromJson(json.optString("commonData", ""));
    }

    public CommonData getCommonData() {
        return commonData;
    }

    /**
     * A null argument keeps the current record, so a possibly-null record can be passed without
     * clearing existing data.
     */
    public void setCommonData(CommonData commonData) {
        if (commonData != null) {
            this.commonData = commonData;
        }
    }

    public void setRandomCommonDataForTest() {
        setCommonData(CommonData.createRandom());
    }

    /**
     * Only true touches userLevel, and a later false leaves it as it was. The account level code
     * is XORed with the account's level checksum, and any result outside 1 to 100 becomes 1: code
     * 12 with checksum 8 gives 12 ^ 8 = 4, while a result of 0 or 150 is stored as 1.
     */
    public void setIsMine(boolean is) {
        this.isMine = is;
        if (this.isMine) {
            long levelChecksum = AccountManager.getInstance().getCurrentAccount().mLevelCheckSum;
            long realLevel = BaseUtils.toLong(AccountManager.getInstance().getLevelCode());
            realLevel = realLevel ^ levelChecksum;
            if (realLevel > 100 || realLevel < 1) {
                realLevel = 1;
            }
            realLevel = Math.max(realLevel, 1);
            this.commonData.userLevel = realLevel;
        }
    }

    public boolean getIsMine() {
        return this.isMine;
    }

    /**
     * 对各类的消息内单独设置WatchSource的对应值
     *
     * @param watchSource
     */
    public void setWatchSource(int watchSource) {
        commonData.watchSource = watchSource;
    }

    public void setWatchSource2(int watchSource2) {
        commonData.watchSource2 = watchSource2;
    }

    public void setIdScore(String idScore) {
        commonData.idScore = idScore;
    }

    public void setPrerogative(String prerogative) {
        commonData.prerogative = prerogative;
    }

    public void setRewardRight(String rewardRight) {
        commonData.rewardRight = rewardRight;
    }

    /**
     * Treats rewardRight as a string of '0'/'1' characters and sets position index to '1' when
     * isRemove is true, else '0', padding with '0'. From empty, index 3 with true gives "0001".
     * With "10" stored, index 3 with true gives "1001", and index 0 with false gives "00". A
     * negative index yields "" when nothing is stored and throws ArrayIndexOutOfBoundsException
     * otherwise.
     */
    public void setRewardRightByIndex(int index, boolean isRemove) {
        if (TextUtils.isEmpty(commonData.rewardRight)) {
            StringBuilder rewardRight = new StringBuilder();
            for (int i = 0; i < index + 1; i++) {
                if (index == i) {
                    rewardRight.append(isRemove ? "1" : "0");
                } else {
                    rewardRight.append("0");
                }
            }
            commonData.rewardRight = rewardRight.toString();
        } else {
            char[] strChars = commonData.rewardRight.toCharArray();
            if (strChars != null && index < strChars.length) {
                strChars[index] = isRemove ? '1' : '0';
                commonData.rewardRight = new String(strChars);
            } else {
                char[] newStrChars = new char[index + 1];
                for (int i = 0; i < newStrChars.length; i++) {
                    if (index == i) {
                        newStrChars[i] = isRemove ? '1' : '0';
                    } else if (i < strChars.length) {
                        newStrChars[i] = strChars[i];
                    } else {
                        newStrChars[i] = '0';
                    }
                }
                commonData.rewardRight = new String(newStrChars);
            }
        }
    }

    public static class CommonData {
        public long userLevel = 1;

        public int watchSource = 0;

        public int watchSource2 = 0;

        public String idScore;

        public String prerogative;

        public String rewardRight;

        // the sender's account flags (see AccountInfo.isFlagSet) and which of them the badge shows
        public String flags;

        public int flagType;

        /**
         * Numbers and flagType are always written, but each string only when non-empty, so null
         * and "" both read back as "". idScore uses the key "idscore" in both directions. On a
         * JSONException the result is "{}", which reads back as defaults.
         */
        public final String toJson() {
            try {
                JSONObject js = new JSONObject();
                js.put("userLevel", userLevel);
                js.put("watchSource", watchSource);
                js.put("watchSource2", watchSource2);

                if (!TextUtils.isEmpty(idScore)) {
                    js.put("idscore", idScore);
                }

                if (!TextUtils.isEmpty(prerogative)) {
                    js.put("prerogative", prerogative);
                }

                if (!TextUtils.isEmpty(rewardRight)) {
                    js.put("rewardRight", rewardRight);
                }

                if (!TextUtils.isEmpty(flags)) {
                    js.put("flags", flags);
                }
                js.put("flagType", flagType);

                return js.toString();
            } catch (JSONException e) {
            }
            return "{}";
        }

        /**
         * Null or empty input is read as "{}", giving level 1, zeros and empty strings. Malformed
         * input makes the JSONObject constructor throw before any field is set, so the returned
         * record keeps null strings instead. Never returns null.
         */
        public static CommonData fromJson(String json) {
            CommonData data = new CommonData();
            if (TextUtils.isEmpty(json)) {
                json = "{}";
            }
            try {
                JSONObject js = new JSONObject(json);
                data.userLevel = js.optLong("userLevel", 1);
                data.watchSource = js.optInt("watchSource", 0);
                data.watchSource2 = js.optInt("watchSource2", 0);

                data.idScore = js.optString("idscore", "");
                data.prerogative = js.optString("prerogative", "");
                data.rewardRight = js.optString("rewardRight", "");
                data.flags = js.optString("flags", "");
                data.flagType = js.optInt("flagType", 0);
            } catch (JSONException e) {
            }
            return data;
        }

        /**
         * flags and flagType are left at null and 0.
         */
        public static CommonData createRandom() {
            CommonData data = new CommonData();
            data.userLevel = new Random().nextInt(99) + 1; //取1到99
            data.watchSource = new Random().nextInt(11); //取0到10
            data.watchSource2 = new Random().nextInt(11);
            data.idScore = "";
            data.prerogative = "";
            data.rewardRight = "";
            return data;
        }
    }

}
