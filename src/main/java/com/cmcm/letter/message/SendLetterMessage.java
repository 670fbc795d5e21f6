/*
 * Sends a letter from a sender to a receiver and records the server's answer on public fields of
 * the message itself. The public constructors fill in defaults: type 1 when omitted, an empty
 * extra1, and the version pair from LetterVersionUtil. The private constructor then stores
 * everything, sets a null callback and calls build(). The signed body carries these fields plus
 * the AppUtil.getDeviceInfo() values. On status 200 the data.code string becomes the result object
 * and relation and serverTime are updated. Other statuses return 260, and JSON errors return 261.
 */
package com.cmcm.letter.message;

import com.cmcm.letter.util.LetterVersionUtil;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendLetterMessage extends SessionManager.BaseSessionHttpMsg2 {
    public String receiverId;
    public String content;
    public int type;
    public String extra1;
    public int version;
    public int miniVersion;
    private String senderId;

    public long clientTime;
    /**
     * Both stay -1 until a status-200 reply is parsed, so -1 means no value has been read from the
     * server yet.
     */
    public long serverTime = -1;
    public int relation = -1;

    private SendLetterMessage(String senderId, String receiverId, String content, int type, String extra1, int version, int miniVersion) {
        super(false);
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.content = content;
        this.type = type;
        this.extra1 = extra1;
        this.version = version;
        this.miniVersion = miniVersion;
        setCallback(null);
        build();
    }

    public SendLetterMessage(String senderId, String receiverId, String content) {
        this(senderId, receiverId, content, 1);
    }

    public SendLetterMessage(String senderId, String receiverId, String content, int type) {
        this(senderId, receiverId, content, type, "", LetterVersionUtil.version, LetterVersionUtil.miniVersion);
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_SEND_LETTER;
    }

    @Override
    public String getPostTextParam() {
        HashMap map = new HashMap();
        map.put("sid", senderId);
        map.put("rid", receiverId);
        map.put("type", type + "");
        map.put("content", content);
        map.put("extra1", extra1);
        // Version numbers are sent as text, so a version of 3 becomes "3".
        map.put("version", version + "");
        map.put("miniversion", miniVersion + "");
        map.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(map);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        try {
            JSONObject jsonResult = new JSONObject(content);
            int status = jsonResult.getInt("status");
            if (status == 200) {
                JSONObject json = jsonResult.getJSONObject("data");
                String mid = json.getString("code");
                // relation stays -1 when data lacks the key; serverTime falls back to the device's
                // current time in milliseconds when time is missing.
                relation = json.optInt("relation", -1);
                serverTime = json.optLong("time", System.currentTimeMillis());
                this.setResultObject(mid);
                return 1;
            } else {
                return 260;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return 261;
        }

    }
}
