/*
 * Holds one chat message as a Parcelable record of group, sender, receiver, timestamps, type and
 * text payloads. Static parsers turn system-message JSON into small typed holders (image-text,
 * round image with user faces, rect image, verified flag, level-up) and into skip info. Each
 * method that parses a string catches JSONException, prints it and returns whatever it had filled
 * so far, so callers get default or partial objects rather than an exception. The holder fields
 * and mSysSkipInfos are not part of the parcel. Equality and hashing rest on sender, receiver,
 * timestamps and content.
 */
package com.cmcm.letter.view.chat;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cmcm.letter.message.rong.LetterSysMsgContent;
import com.cmcm.user.account.AccountInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络聊天信息类
 */
public class LetterChatInfo implements Parcelable {

    public static final String MSG_CONTENT_EMPTY = "msg_content_empty";

    public enum SendMsgStatus{
        START,
        BLOCKED_OTHERS,
        BLOCKED_SELF,
        NETWORK_ERROR,
        NUKNOW_ERROR,
        SUCCESS
    }

    public int postionType;   //the UI position whether is triggered by self or from others
    public String gid = "";       //chat message groupid
    public String sid = "";       //sender userid
    public String rid = "";       //reciever userid
    public int offon;             //offline or online message
    public long severTime = -1L;  //the time when client recieve the message from sever
    public long localTime;        //local message timestamp
    public int type;              //message type
    public String content = "";   //message content
    public String extra = "";     //the same use with content
    public String uname = "";     //the nick name of message sender
    public int level;             //user level
    public String face = "";      //user head icon url
    public int verify;            //verify user or not
    public int followType;        //followType
    public String gender = "";    //gender
    public int sendMsgStatus = 0x106; // send message status
    public int needDisplayTime = 0;   // whether the time needs to be shown
    public String extra1 = "";
    public String videoSrc="";
    public String videoId="";
    public int version;
    public int miniversion;

    // type_img_text 图文混排数据结构
    public static class ImageTextMsg {
        public int type;
        public String extend;
        public String title;
        public String summary;
        public int width;
        public int height;
        public String image;
        public SysSkipInfo skipInfo;

        /**
         * The payload is nested: the outer object carries type and extend, and its "type_img_text"
         * member is itself a JSON string, parsed a second time for title, summary, img, size and
         * skip. Empty input gives an instance with null strings and zero numbers. If the nested
         * member is missing, optString returns an empty string, the second JSONObject constructor
         * throws, and only type and extend end up set.
         */
        public static ImageTextMsg parse(String json) {
            ImageTextMsg data = new ImageTextMsg();

            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String type_img_text = jsonObj.optString("type_img_text");
                    data.type = jsonObj.optInt("type");
                    data.extend = jsonObj.optString("extend");

                    jsonObj = new JSONObject(type_img_text);
                    data.title = jsonObj.optString("title");
                    data.summary = jsonObj.optString("summary");
                    data.image = jsonObj.optString("img");
                    data.width = jsonObj.optInt("width");
                    data.height = jsonObj.optInt("height");
                    // SysSkipInfo.parse returns a non-null instance even when "skip" is absent,
                    // but skipInfo stays null when parsing stopped before this step.
                    data.skipInfo = SysSkipInfo.parse(jsonObj.optString("skip"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }

            return data;
        }

    }

    // type_round_img_text 图文混排数据(头像)
    public static class RoundImageAndText {
        public int type;
        public String extend;
        public String title;
        public List<AccountInfo> users;
        public String image;
        public SysSkipInfo skipInfo;

        public static RoundImageAndText parse(String json) {
            RoundImageAndText data = new RoundImageAndText();

            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String type_round_img_text = jsonObj.optString("type_round_img_text");
                    data.type = jsonObj.optInt("type");
                    data.extend = jsonObj.optString("extend");

                    // Same two-level layout as ImageTextMsg, here under the "type_round_img_text"
                    // key.
                    jsonObj = new JSONObject(type_round_img_text);
                    data.title = jsonObj.optString("title");
                    data.image = jsonObj.optString("img");
                    data.skipInfo = SysSkipInfo.parse(jsonObj.optString("skip"));
                    // The users list is created only after title, image and skip are read. It
                    // therefore stays null when the nested object fails to parse, and is empty
                    // when there is no users member.
                    data.users = new ArrayList<AccountInfo>();
                    String usersJsonArrayStr = jsonObj.optString("users");
                    if(!TextUtils.isEmpty(usersJsonArrayStr)) {
                        JSONArray usersJsonArray = new JSONArray(usersJsonArrayStr);
                        if (usersJsonArray.length() >= 0) {
                            for (int i = 0; i < usersJsonArray.length(); i++) {
                                AccountInfo accountInfo = null;
                                // getJSONObject throws for an element that is not an object; this
                                // ends the loop and keeps the users already added. Only each
                                // user's face is copied, into headImgUrl.
                                JSONObject userJsonObject = usersJsonArray.getJSONObject(i);
                                if(userJsonObject != null) {
                                    accountInfo = new AccountInfo();
                                    accountInfo.headImgUrl = userJsonObject.optString("face");
                                }
                                data.users.add(accountInfo);
                            }
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }

            return data;
        }

    }

    // type_rect_img_text 图文混排系统消息(方形)
    public static class RectImageAndText {
        public int type;
        public String extend;
        public String title;
        public String image;
        public SysSkipInfo skipInfo;

        public static RectImageAndText parse(String json) {
            RectImageAndText data = new RectImageAndText();

            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String type_rect_img_text = jsonObj.optString("type_rect_img_text");
                    data.type = jsonObj.optInt("type");
                    data.extend = jsonObj.optString("extend");

                    // Same two-level layout, here under "type_rect_img_text".
                    jsonObj = new JSONObject(type_rect_img_text);
                    data.title = jsonObj.optString("title");
                    //type值是3的时候优先读取image字段
                    if (data.type == 3) {
                        // When "image" is empty it falls back to "img"; for example, type 3 with
                        // only {"img":"a"} gives image "a".
                        data.image = jsonObj.optString("image");
                        if (TextUtils.isEmpty(data.image)) {
                            data.image = jsonObj.optString("img");
                        }
                    } else {
                        data.image = jsonObj.optString("img");
                    }
                    data.skipInfo = SysSkipInfo.parse(jsonObj.optString("skip"));
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }

            return data;
        }
    }

    // type_verified 验证信息
    public static class VerifiedMsg {
        public int isVerified;

        /**
         * Reads is_verified from the object inside the "type_verified" string; any input that
         * cannot be parsed leaves it at 0.
         */
        public static VerifiedMsg parse(String json) {
            VerifiedMsg data = new VerifiedMsg();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObj = new JSONObject(json);
                    String type_verified = jsonObj.optString("type_verified");
                    jsonObj = new JSONObject(type_verified);
                    data.isVerified = jsonObj.optInt("is_verified");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return data;
        }
    }

    // 等级提升消息
    public static class LevelMsg {
        public int type;
        public int sysMsgType;
        public String whyLevelUp;
        public String isShow;
        public long level;
        public long levelStartExp;
        public long curExp;
        public long nextExp;

        /**
         * Unlike the other holders, this payload is a JSON array and only its first object is
         * read; an empty array or an empty string leaves every field at its default. The wire keys
         * whylvup and isshow map to whyLevelUp and isShow.
         */
        public static LevelMsg parse(String json) {
            LevelMsg levelMsg = new LevelMsg();
            if (!TextUtils.isEmpty(json)) {
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    JSONObject jsonObj = null;
                    if (jsonArray.length() > 0) {
                        jsonObj = jsonArray.getJSONObject(0);
                    }
                    if (jsonObj != null) {
                        levelMsg.type = jsonObj.optInt("type");
                        levelMsg.sysMsgType = jsonObj.optInt("sysMsgType");
                        levelMsg.whyLevelUp = jsonObj.optString("whylvup");
                        levelMsg.isShow = jsonObj.optString("isshow");
                        levelMsg.level = jsonObj.optLong("level");
                        levelMsg.levelStartExp = jsonObj.optLong("level_start_exp");
                        levelMsg.curExp = jsonObj.optLong("cur_exp");
                        levelMsg.nextExp = jsonObj.optLong("next_exp");
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return levelMsg;
        }
    }

    /**
     * Parsed payload holders set from outside this class; they are not written to the parcel, so a
     * copy made through a Parcel has them null.
     */
    public LevelMsg mLevelMsg;
    public VerifiedMsg mVerifiedMsg;
    public RoundImageAndText mRoundImageAndText;
    public RectImageAndText mRectImageAndText;
    public ImageTextMsg mImageTextMsg;

    public static class SysSkipInfo {
        public String text;
        public String extend;
        public String extend1;
        public int type;
        public String url;
        public String feedId;

        /**
         * Never returns null: empty or malformed input yields a blank instance whose strings are
         * null and whose type is 0. This differs from fromJson, which gives empty strings and -1
         * for keys missing from a valid object.
         */
        public static SysSkipInfo parse(String json) {
            SysSkipInfo data = null;

            try {
                if (!TextUtils.isEmpty(json)) {
                    data = fromJson(new JSONObject(json));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            if (data == null) {
                data = new SysSkipInfo();
            }

            return data;
        }

        /**
         * Returns null only for a null object; missing keys become empty strings and type -1.
         */
        public static SysSkipInfo fromJson(JSONObject jsonObj) {
            SysSkipInfo skipInfo = null;

            if (jsonObj != null) {
                skipInfo = new SysSkipInfo();
                skipInfo.text = jsonObj.optString("text", "");
                skipInfo.extend = jsonObj.optString("extend", "");
                skipInfo.extend1 = jsonObj.optString("extend1", "");
                skipInfo.type = jsonObj.optInt("type", -1);

                skipInfo.url = jsonObj.optString("url", "");
                skipInfo.feedId = jsonObj.optString("feedId", "");
            }

            return skipInfo;
        }
    }

    public List<SysSkipInfo> mSysSkipInfos;

    /**
     * 将JSON数组格式的字符串转换成SysSkipInfo列表
     */
    public static List<SysSkipInfo> parseSysSkipInfos(String skipInfoJson) {
        // Returns null for empty input. The list is created before parsing, so malformed JSON
        // yields an empty or partly filled list rather than null; for example, for an array whose
        // second element is a number, the first entry is kept and the loop stops.
        List<SysSkipInfo> skipInfos = null;

        if (!TextUtils.isEmpty(skipInfoJson)) {
            try {
                skipInfos = new ArrayList<SysSkipInfo>();
                JSONArray jsonArray = new JSONArray(skipInfoJson);
                int length = jsonArray.length();

                for (int i = 0; i < length; i++) {
                    skipInfos.add(SysSkipInfo.fromJson(jsonArray.getJSONObject(i)));
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }

        return skipInfos;
    }

    /**
     * 根据系统消息extra1中的Json字符串解析出消息类型
     */
    public static int getMsgType(LetterSysMsgContent letterSysMsgContent){
        // A null content object gives type 0, the same value parseMsgType returns for empty,
        // malformed or typeless JSON.
        int type = 0;
        if(letterSysMsgContent != null) {
            type = parseMsgType(letterSysMsgContent.extra1);
        }
        return type;
    }

    /**
     * Reads only the top-level "type" key; for example, {"type":5} gives 5 and the text "abc"
     * gives 0.
     */
    public static int parseMsgType(String json){
        int type = 0;
        if (!TextUtils.isEmpty(json)) {
            try{
                JSONObject jsonObj = new JSONObject(json);
                type = jsonObj.optInt("type",0);
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }
        return type;
    }


    public LetterChatInfo() {
    }

    /**
     * Reads fields in the order writeToParcel writes them, including videoId before videoSrc. The
     * two methods must change together, or every later field is read shifted.
     */
    protected LetterChatInfo(Parcel in) {
        postionType = in.readInt();
        gid = in.readString();
        sid = in.readString();
        rid = in.readString();
        offon = in.readInt();
        severTime = in.readLong();
        localTime = in.readLong();
        type = in.readInt();
        content = in.readString();
        extra = in.readString();
        uname = in.readString();
        level = in.readInt();
        face = in.readString();
        verify = in.readInt();
        followType = in.readByte();
        gender = in.readString();
        sendMsgStatus = in.readInt();
        needDisplayTime = in.readInt();
        extra1 = in.readString();
        videoId=in.readString();
        videoSrc=in.readString();
        version= in.readInt();
        miniversion=in.readInt();
    }

    /**
     * Required by the Parcelable contract to rebuild instances through the protected Parcel
     * constructor.
     */
    public static final Creator<LetterChatInfo> CREATOR = new Creator<LetterChatInfo>() {
        @Override
        public LetterChatInfo createFromParcel(Parcel in) {
            return new LetterChatInfo(in);
        }

        @Override
        public LetterChatInfo[] newArray(int size) {
            return new LetterChatInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the flat message fields; mLevelMsg, the other parsed holders and
        // mSysSkipInfos are left out.
        dest.writeInt(postionType);
        dest.writeString(gid);
        dest.writeString(sid);
        dest.writeString(rid);
        dest.writeInt(offon);
        dest.writeLong(severTime);
        dest.writeLong(localTime);
        dest.writeInt(type);
        dest.writeString(content);
        dest.writeString(extra);
        dest.writeString(uname);
        dest.writeInt(level);
        dest.writeString(face);
        dest.writeInt(verify);
        dest.writeInt(followType);
        dest.writeString(gender);
        dest.writeInt(sendMsgStatus);
        dest.writeInt(needDisplayTime);
        dest.writeString(extra1);
        dest.writeString(videoId);
        dest.writeString(videoSrc);
        dest.writeInt(version);
        dest.writeInt(miniversion);
    }

    @Override
    public boolean equals(Object o) {
        // Two messages are equal when localTime, severTime, sid, rid and content all match. Fields
        // such as type, gid or sendMsgStatus are ignored, so a message whose send status changes
        // still equals its earlier copy.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LetterChatInfo chatInfo = (LetterChatInfo) o;

        if (localTime != chatInfo.localTime) return false;
        if (severTime != chatInfo.severTime) return false;
        if (sid != null ? !sid.equals(chatInfo.sid) : chatInfo.sid != null) return false;
        if (rid != null ? !rid.equals(chatInfo.rid) : chatInfo.rid != null) return false;
        return content != null ? content.equals(chatInfo.content) : chatInfo.content == null;

    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares (severTime is left out), which keeps equal
        // messages hashing alike; a field added here must also be compared in equals.
        int result = sid != null ? sid.hashCode() : 0;
        result = 31 * result + (rid != null ? rid.hashCode() : 0);
        // Folds the 64-bit time into an int by XOR of its high and low halves, the same way
        // Long.hashCode does.
        result = 31 * result + (int) (localTime ^ (localTime >>> 32));
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }
}
