/*
 * Carries an anchor's ranking update as four ints: status, rank, vote count and gap to the next
 * rank. It is tagged as a status message. encode and the byte[] constructor map the fields to
 * same-named JSON keys plus BaseContent's common data. writeToParcel and the Parcel constructor,
 * reached through CREATOR, do the same by position. Display is allowed only when nothing is
 * queued, while sending is always allowed.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.os.Parcel;
import android.os.Parcelable;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unlike the counted and persisted contents in this package, the STATUS flag marks this as a
 * status message.
 */
@MessageTag(value = "app:rankrefreshmsgcontent", flag = MessageTag.STATUS)
public class RankRefreshMsgContent extends BaseContent {
    private int anchorStatus;//自己的总排名状态值：0=无变化，1=上升，2=下降
    private int anchorRank;//主播的总排名
    private int anchorVote;//支持的杀手数量
    private int anchorGap;//距离上一名间距


    /**
     * Reads four ints in the order writeToParcel writes them, then common data. Keep both lists in
     * step.
     */
    public RankRefreshMsgContent(Parcel source) {
        this.setAnchorStatus(ParcelUtils.readIntFromParcel(source));
        this.setAnchorRank(ParcelUtils.readIntFromParcel(source));
        this.setAnchorVote(ParcelUtils.readIntFromParcel(source));
        this.setAnchorGap(ParcelUtils.readIntFromParcel(source));
        readCommonDataFromParcel(source);
    }

    /**
     * Android looks this field up to rebuild the content from a parcel through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<RankRefreshMsgContent> CREATOR = new Parcelable.Creator() {
        public RankRefreshMsgContent createFromParcel(Parcel source) {
            return new RankRefreshMsgContent(source);
        }

        public RankRefreshMsgContent[] newArray(int size) {
            return new RankRefreshMsgContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeToParcel(dest, this.anchorStatus);
        ParcelUtils.writeToParcel(dest, this.anchorRank);
        ParcelUtils.writeToParcel(dest, this.anchorVote);
        ParcelUtils.writeToParcel(dest, this.anchorGap);
        writeCommonDataToParcel(dest);
    }

    /**
     * 消息构造器
     *
     * @param anchorStatus 自己的总排名状态值：0=无变化，1=上升，2=下降
     * @param anchorRank   主播的总排名
     * @param anchorVote   支持的杀手数量
     * @param anchorGap    距离上一名间距
     */
    public RankRefreshMsgContent(int anchorStatus,int anchorRank, int anchorVote,int anchorGap) {
        this.anchorStatus = anchorStatus;
        this.anchorRank = anchorRank;
        this.anchorVote = anchorVote;
        this.anchorGap = anchorGap;
    }

    /**
     * 从 json 数据初始化
     */
    public RankRefreshMsgContent(byte[] data) {
        String jsonStr = null;

        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            // optInt gives 0 for a missing or non-numeric key, so an absent anchorStatus reads as
            // 0, the no-change value. A numeric string such as "12" is coerced to 12.
            setAnchorStatus(jsonObj.optInt("anchorStatus"));
            setAnchorRank(jsonObj.optInt("anchorRank"));
            setAnchorVote(jsonObj.optInt("anchorVote"));
            setAnchorGap(jsonObj.optInt("anchorGap"));
            readCommonDataFromJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }
    }


    /**
     * 转换为 json 字符串
     */
    @Override
    public byte[] encode() {
        // Ints are always written, so unlike the string contents every key is present, and a
        // default 0 is sent as 0.
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("anchorStatus", anchorStatus);
            jsonObj.put("anchorRank", anchorRank);
            jsonObj.put("anchorVote", anchorVote);
            jsonObj.put("anchorGap", anchorGap);
            writeCommonDataToJson(jsonObj);
        } catch (JSONException e) {
            e.getMessage();
        }

        try {
            return jsonObj.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public int getAnchorStatus() {
        return anchorStatus;
    }

    public void setAnchorStatus(int anchorStatus) {
        this.anchorStatus = anchorStatus;
    }

    public int getAnchorRank() {
        return anchorRank;
    }

    public void setAnchorRank(int anchorRank) {
        this.anchorRank = anchorRank;
    }

    public int getAnchorVote() {
        return anchorVote;
    }

    public void setAnchorVote(int anchorVote) {
        this.anchorVote = anchorVote;
    }

    public int getAnchorGap() {
        return anchorGap;
    }

    public void setAnchorGap(int anchorGap) {
        this.anchorGap = anchorGap;
    }

    @Override
    public double probabilityOfShow(int queueSize) {
        // Returns 0 while anything is queued, for example queueSize 2 gives 0 and queueSize 0
        // gives 1.0.
        return queueSize > 0 ? 0 : 1.0;
    }

    @Override
    public double probabilityOfSend(int sendingSize) {
        // Ignores the in-flight count and always returns 1.0.
        return 1.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
