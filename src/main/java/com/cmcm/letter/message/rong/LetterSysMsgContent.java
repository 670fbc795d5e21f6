/*
 * Defines a system-notice message content for the io.rong message framework and moves its ten
 * public fields between three forms. The forms are a UTF-8 JSON payload (encode and the byte[]
 * constructor), an Android Parcel (writeToParcel and the Parcel constructor reached through
 * CREATOR), and plain values (the field-wise constructor). The static constants hold account ids
 * and numeric type codes. The nested helper classes check whether a type code falls in the range a
 * layout accepts. The JSON pair and the Parcel pair share nothing but the public fields, so each
 * pair must agree on key names or field order.
 */
package com.cmcm.letter.message.rong;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统消息
 *
 */
@MessageTag(value = "app:lettersysmsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class LetterSysMsgContent extends BaseContent {

    public static final String ACCOUNT_SYSTEM_ID = "1";
    public static final String ACCOUNT_LIVEME_ID = "790643910363185152";
    public static final String ACCOUNT_SHOPME_ID = "790647015033274368";
    public static final String ACCOUNT_EVENTME_ID = "790648249609879552";
    public static final String ACCOUNT_CHEEZ_SYSTEM_ID = "619437377882423296";
    public static final String ACCOUNT_SYSTEM_USER_ID = "910455040085852160";
    public static final String ACCOUNT_BATTLE_ID = "909921756071329792";

    /**
     * Holds four of the seven account ids declared above; the other three are not members.
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> SYSTEM_IDS = Arrays.asList(
            ACCOUNT_SYSTEM_ID,
            ACCOUNT_SHOPME_ID,
            ACCOUNT_LIVEME_ID,
            ACCOUNT_EVENTME_ID

    );

    public static final int TYPE_SYSTEM_RECT_IMAGE_AND_TEXT = 6;
    public static final int TYPE_SYSTEM_ROUND_IMAGE_AND_TEXT = 7;

    /**
     * shopme通知认证类型
     */
    public static final int TYPE_SYSTEM_VERIFY = 4;         // 认证通过/不通过

    /**
     * shopme通知等级更新类型
     */
    public static final int TYPE_SYSTEM_GRADE_UPDATE = 3;       // 商店等级升降级

    /**
     * shopme禁用类型
     */
    public static final int TYPE_SHOPME_DELETE = 8;    //交换被临时禁用

    //心跳里通知类型
    public static final int NOTIFI_OPENED = 1;   //开关开启

    public static final int COMMON_TYPE_HEADER_IMAGE = 9;
    public static final int COMMON_TYPE_IMAGE = 5;

    public static final int COMMON_TYPE_HEADER_TEXT = 10;
    public static final int COMMON_TYPE_TEXT = 1;
    public static final int COMMON_TYPE_URL = 2;

    public static final int COMMON_TYPE_HEADER_BUTTON = 11;


    /**
     * 通用模版的样式类型
     */
    public static class TypeSystemImageText {

        /**
         * Accepts only 1 and 2: for example 2 passes, while 0 and 3 fail.
         */
        public static boolean isImageTextType(int type) {
            return type <= 2 && type > 0;
        }

    }

    /**
     * 方形头像，图文
     */
    public static class TypeSystemRectImageAndText {
        /**
         * Accepts 1 through 3, one wider than isImageTextType, so type 3 passes here but not
         * there.
         */
        public static boolean isRectImageTextType(int type) {
            return type <= 3 && type > 0;
        }
    }

    /**
     * 圆形头像，图文
     */
    public static class TypeSystemRoundImageAndText {
        /**
         * Uses the same 1-to-3 range as the rectangular check.
         */
        public static boolean isRoundImageTextType(int type) {
            return type <= 3 && type > 0;
        }
    }


    /**
     * 头部为图片的消息
     */
    public static final class HeaderImageSysMsg {
    }

    /**
     * 头部为文本的消息
     */
    public static final class HeaderTextMsg {
    }

    /**
     * 头部的消息
     */
    public static final class HeaderButtonMsg {
    }

    public String sid;
    public String time;
    public int type;
    public String content;
    public String extra;
    public int offon;    // 0，1:关闭/打开
    public String extra1;
    public int version;
    public int miniversion;         // 兼容性字段，默认值为1
    /**
     * Serialized under the JSON key msg_id, unlike the other fields, whose keys match their names.
     */
    public String msgId;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public byte[] encode() {
        String jsonstr = null;
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so null string fields are left out
            // of the payload and come back as empty strings when decoded.
            jsonObject.put("sid", sid);
            jsonObject.put("time", time);
            jsonObject.put("type", type);
            jsonObject.put("content", content);
            jsonObject.put("extra", extra);
            jsonObject.put("offon", offon);
            jsonObject.put("extra1", extra1);
            jsonObject.put("version", version);
            jsonObject.put("miniversion", miniversion);
            jsonObject.put("msg_id", msgId);
        } catch (JSONException e) {
            e.getMessage();
        }
        try {
            jsonstr = jsonObject.toString();
            // UTF-8 is a charset every Java platform must support, so the null return below is not
            // reached in practice.
            return jsonstr.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names, so this write order must match the read order in the
        // Parcel constructor; reordering either side would shift every later value.
        ParcelUtils.writeToParcel(dest, sid);
        ParcelUtils.writeToParcel(dest, time);
        ParcelUtils.writeToParcel(dest, type);
        ParcelUtils.writeToParcel(dest, content);
        ParcelUtils.writeToParcel(dest, extra);
        ParcelUtils.writeToParcel(dest, offon);
        ParcelUtils.writeToParcel(dest, extra1);
        ParcelUtils.writeToParcel(dest, version);
        ParcelUtils.writeToParcel(dest, miniversion);
        ParcelUtils.writeToParcel(dest, msgId);
    }

    public LetterSysMsgContent(Parcel in) {
        // Reads back in the order writeToParcel wrote, using the int reader for type, offon,
        // version and miniversion.
        sid = ParcelUtils.readFromParcel(in);
        time = ParcelUtils.readFromParcel(in);
        type = ParcelUtils.readIntFromParcel(in);
        content = ParcelUtils.readFromParcel(in);
        extra = ParcelUtils.readFromParcel(in);
        offon = ParcelUtils.readIntFromParcel(in);
        extra1 = ParcelUtils.readFromParcel(in);
        version = ParcelUtils.readIntFromParcel(in);
        miniversion = ParcelUtils.readIntFromParcel(in);
        msgId = ParcelUtils.readFromParcel(in);
    }

    public LetterSysMsgContent() {
    }

    /**
     * The parameter order differs from the field order: offon comes second, right after sid.
     */
    public LetterSysMsgContent(String sid, int offon, String time, int type, String content
            , String extra, String extra1, int version, int miniversion, String msgId) {
        this.sid = sid;
        this.offon = offon;
        this.time = time;
        this.type = type;
        this.content = content;
        this.extra = extra;
        this.extra1 = extra1;
        this.version = version;
        this.miniversion = miniversion;
        this.msgId = msgId;
    }

    public LetterSysMsgContent(byte[] data) {
        String jsonstr = null;
        try {
            jsonstr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        try {
            // Missing keys fall back to defaults: strings become empty, type and offon become 0,
            // and version and miniversion become 1. For example, a payload holding only sid gives
            // type 0, version 1 and miniversion 1.
            JSONObject jsonObj = new JSONObject(jsonstr);
            sid = jsonObj.optString("sid");
            time = jsonObj.optString("time");
            type = jsonObj.optInt("type");
            content = jsonObj.optString("content");
            extra = jsonObj.optString("extra");
            offon = jsonObj.optInt("offon");
            extra1 = jsonObj.optString("extra1", "");
            version = jsonObj.optInt("version", 1);
            miniversion = jsonObj.optInt("miniversion", 1);
            msgId = jsonObj.optString("msg_id");
        } catch (JSONException e) {
            e.getMessage();
        }

    }


    /**
     * Android builds instances from a Parcel through this static CREATOR field, which delegates to
     * the Parcel constructor.
     */
    public static final Parcelable.Creator<LetterSysMsgContent> CREATOR = new Parcelable.Creator() {
        public LetterSysMsgContent createFromParcel(Parcel source) {
            return new LetterSysMsgContent(source);
        }

        public LetterSysMsgContent[] newArray(int size) {
            return new LetterSysMsgContent[size];
        }
    };

    @Override
    public double probabilityOfSend(int conversationType) {
        return 1;
    }

    @Override
    public double probabilityOfShow(int conversationType) {
        return 1;
    }

}
