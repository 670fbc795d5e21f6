/*
 * Defines a chat-letter message content whose data lives entirely in the single LetterMsg held in
 * letterMsg, so every path reads or writes that object. Bytes are decoded by
 * MessageTools.parseBaseMsg. Encoding goes through the overridable buildJson, which calls
 * MessageTools.baseMsgToJson. Parcel handling is handed to LetterMsg's own writeToParcel and
 * Parcel constructor.
 */
package com.cmcm.letter.message.rong;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrovex.cmvideo.chat.msgcontent.BaseContent;

import io.rong.imlib.MessageTag;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tag value differs from the system content's tag, which keeps the two content classes apart
 * when a message is matched to its class.
 */
@MessageTag(value = "app:lettermsgcontent", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class LetterTxtMsgContent extends BaseContent {

    /**
     * Initialized here so the field-wise constructor can assign into it; setLetterMsg and the byte
     * and Parcel constructors replace it.
     */
    public LetterMsg letterMsg = new LetterMsg();

    public void setLetterMsg(LetterMsg letterMsg) {
        this.letterMsg = letterMsg;
    }

    public LetterTxtMsgContent() {
    }

    public LetterTxtMsgContent(byte[] data) {
        super(data);
        String jsonstr = null;
        try {
            jsonstr = new String(data, "UTF-8");
            // The cast requires parseBaseMsg to return a LetterMsg for this JSON; any other type
            // would throw ClassCastException.
            letterMsg = (LetterMsg) MessageTools.parseBaseMsg(jsonstr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public LetterTxtMsgContent(String sid, String rid, String time, int type, String content, String extra
            , String uname, int level, String sex, String face, int verify, int relation, String extra1, int version, int miniversion) {
        letterMsg.sid = sid;
        letterMsg.rid = rid;
        letterMsg.time = time;
        letterMsg.type = type;
        letterMsg.content = content;
        letterMsg.extra = extra;
        letterMsg.uname = uname;
        letterMsg.level = level;
        letterMsg.sex = sex;
        letterMsg.face = face;
        letterMsg.verify = verify;
        letterMsg.relation = relation;
        letterMsg.extra1 = extra1;
        letterMsg.version = version;
        letterMsg.miniversion = miniversion;
    }

    @Override
    public double probabilityOfSend(int conversationType) {
        return 1;
    }

    @Override
    public double probabilityOfShow(int conversationType) {
        return 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public byte[] encode() {
        JSONObject jsonObject = buildJson();
        if (jsonObject != null) {
            try {
                return jsonObject.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Protected so subclasses can change the JSON. It returns null when the text from
     * baseMsgToJson cannot be parsed, which makes encode return null.
     */
    protected JSONObject buildJson() {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(MessageTools.baseMsgToJson(letterMsg));
        } catch (JSONException e) {
            jsonObject = null;
            e.getMessage();
        }
        return jsonObject;
    }


    public static final Parcelable.Creator<LetterTxtMsgContent> CREATOR = new Parcelable.Creator() {
        @Override
        public LetterTxtMsgContent createFromParcel(Parcel source) {
            return new LetterTxtMsgContent(source);
        }

        @Override
        public LetterTxtMsgContent[] newArray(int size) {
            return new LetterTxtMsgContent[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base class writes first, then letterMsg appends its own fields.
        super.writeToParcel(dest, flags);
        letterMsg.writeToParcel(dest, flags);
    }

    public LetterTxtMsgContent(Parcel source) {
        // LetterMsg reads its own fields from the parcel.
        letterMsg = new LetterMsg(source);
    }
}
