/*
 * Text chat message holding the sender name, avatar URI, user id and text, which converts to and
 * from the library's TextMessage. On conversion, CommonData and an optional private letter ride in
 * the TextMessage extra field, packed as JSON by TextExtra. createTxtMsgFromChatMsg writes that
 * extra and createChatMsgFromTextMessage reads it back. A message can also be built from a letter
 * alone. Both probabilities are 1.0, so every message is sent and shown.
 */
package com.torrovex.cmvideo.chat.msgcontent;

import android.net.Uri;
import android.text.TextUtils;

import com.cmcm.letter.message.rong.LetterTxtMsgContent;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "chatmsgcontent", flag = 3)
public class ChatMsgContent extends BaseContent {
    /**
     * 发送的信息
     */
    private String message;
    /**
     * 名字
     */
    private String sMyName = "";
    /**
     * 头像地址
     */
    private String sLogo = "";

    private String sUid = "";

    private boolean IsHostTag = false;

    //通用属性,只放到文本消息上
    private TextExtra mTextExtra = TextExtra.fromJson("");

    //私信信息
    private LetterTxtMsgContent letterMsg = null;

    public ChatMsgContent(String name, String logo, String msg, String userId) {
        sMyName = name;
        sLogo = logo;
        message = msg;
        sUid = userId;
    }

    /**
     * A null data keeps the default CommonData, since setCommonData ignores null.
     */
    public ChatMsgContent(String name, String logo, String msg, String userId, CommonData data) {
        sMyName = name;
        sLogo = logo;
        message = msg;
        sUid = userId;
        setCommonData(data);
    }

    /**
     * Returns null unless the message, its user info and its content are all present. A missing
     * portrait becomes an empty logo. An empty or unreadable extra gives default CommonData and no
     * letter. The CommonData object is shared with mTextExtra, not copied.
     */
    public static ChatMsgContent createChatMsgFromTextMessage(TextMessage msg) {
        ChatMsgContent data = null;
        if (msg != null && msg.getUserInfo() != null && msg.getContent() != null) {
            String content = msg.getContent();
            String extra = msg.getExtra();
            UserInfo userInfo = msg.getUserInfo();
            Uri portrait = userInfo.getPortraitUri();
            String logo = portrait != null ? portrait.toString() : "";
            data = new ChatMsgContent(userInfo.getName(), logo, content, userInfo.getUserId());
            data.mTextExtra = TextExtra.fromJson(extra);
            data.setCommonData(data.mTextExtra.commonData);
            data.setLetterMsg(data.mTextExtra.letterMsg);
        }
        return data;
    }

    /**
     * Only the letter's own fields fill the message, so CommonData stays at its defaults.
     * msg.letterMsg must be non-null or this throws NullPointerException.
     */
    public static ChatMsgContent createChatMsgFromLetterMessage(LetterTxtMsgContent msg) {
        ChatMsgContent data = null;
        if (msg != null) {
            data = new ChatMsgContent(msg.letterMsg.uname, msg.letterMsg.face, msg.letterMsg
                    .content, msg.letterMsg.sid);
            data.letterMsg = msg;
        }
        return data;
    }

    /**
     * mTextExtra is refreshed from the current CommonData and letter just before serializing, so
     * the extra reflects state at the moment of this call.
     */
    public TextMessage createTxtMsgFromChatMsg() {
        String content = message;
        UserInfo userInfo = new UserInfo(sUid, sMyName, Uri.parse(sLogo));
        TextMessage txtMsg = TextMessage.obtain(content);
        txtMsg.setUserInfo(userInfo);
        mTextExtra.commonData = getCommonData();
        mTextExtra.letterMsg = getLetterMsg();
        txtMsg.setExtra(mTextExtra.toJson());
        return txtMsg;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return sMyName;
    }

    public void setName(String sMyName) {
        this.sMyName = sMyName;
    }

    public String getLogo() {
        return sLogo;
    }

    public void setLogo(String sLogo) {
        this.sLogo = sLogo;
    }

    public String getsUid() {
        return sUid;
    }

    public void setsUid(String sUid) {
        this.sUid = sUid;
    }

    public void setLetterMsg(LetterTxtMsgContent msg) {
        letterMsg = msg;
    }

    public boolean isHostTag() {
        return IsHostTag;
    }

    public void setHostTag(boolean IsHostTag) {
        this.IsHostTag = IsHostTag;
    }

    public LetterTxtMsgContent getLetterMsg() {
        return letterMsg;
    }

    @Override
    public double probabilityOfSend(int chatType) {
        return 1.0;
    }

    @Override
    public double probabilityOfShow(int chatType) {
        return 1.0;
    }

    /**
     * CommonData is nested as a JSON string under "common", not as an object. The letter is stored
     * as its encoded bytes read as UTF-8 text under "letterMsg".
     */
    public static class TextExtra {
        public BaseContent.CommonData commonData = new BaseContent.CommonData();

        public LetterTxtMsgContent letterMsg = null;

        public final String toJson() {
            try {
                JSONObject js = new JSONObject();
                js.put("common", commonData.toJson());
                String letterMsgStr = null;
                // If encoding throws or yields empty text, the letterMsg key is left out and the
                // reader gets no letter.
                if (letterMsg != null) {
                    try {
                        letterMsgStr = new String(letterMsg.encode(), "utf-8");
                    } catch (Exception e) {
                    }
                    if (!TextUtils.isEmpty(letterMsgStr)) {
                        js.put("letterMsg", letterMsgStr);
                    }
                }
                return js.toString();
            } catch (JSONException e) {
            }
            return "{}";
        }

        public static TextExtra fromJson(String json) {
            TextExtra data = new TextExtra();
            if (TextUtils.isEmpty(json)) {
                json = "{}";
            }
            try {
                JSONObject js = new JSONObject(json);
                // CommonData.fromJson never returns null, so commonData stays a usable record even
                // when "common" is absent.
                data.commonData = CommonData.fromJson(js.optString("common", ""));
                String letterMsgStr = js.optString("letterMsg", "");
                LetterTxtMsgContent letterMsg = null;
                if (!TextUtils.isEmpty(letterMsgStr)) {
                    // A letter that fails to parse is dropped, leaving data.letterMsg null without
                    // affecting commonData.
                    try {
                        letterMsg = new LetterTxtMsgContent(letterMsgStr.getBytes("utf-8"));
                    } catch (Exception e) {
                    }
                }
                data.letterMsg = letterMsg;
            } catch (JSONException e) {
            }
            return data;
        }
    }
}
