/*
 * Sends a message with content, extras and a numeric type from a sender to a receiver, as a signed
 * body that also includes the AppUtil.getDeviceInfo() values. On a reply with status 200, the
 * data.code string is stored as the result object and 1 is returned. Any other status returns 260.
 * A JSON problem, such as a missing status, data or code key, returns 261.
 */
package com.cmcm.letter.message;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendImgTxtMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String senderId = "";
    private String receiverId = "";
    private String content = "";
    private String extra = "";
    private String extraParam = "";
    private int type;

    public SendImgTxtMessage(String senderId, String receiverId, String content, String extra, String extraParam, int type, AsyncActionCallback callback) {
        super(true);
        this.senderId = senderId;
        this.receiverId = receiverId;
        this.content = content;
        this.extra = extra;
        this.extraParam = extraParam;
        this.type = type;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.URL_SEND_IMG_TXT;
    }

    @Override
    public String getPostTextParam() {
        HashMap map = new HashMap();
        map.put("sid", senderId);
        map.put("rid", receiverId);
        // The int type is sent as text, so 2 becomes "2".
        map.put("type", type + "");
        map.put("content", content);
        map.put("extra", extra);
        map.put("extra_param", extraParam);
        // Device info is merged last, so any of its keys that match one set above replace that
        // value.
        map.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(map);
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String content) {
        // There is no empty-content check here: an empty string fails JSON parsing and returns
        // 261.
        try {
            JSONObject jsonResult = new JSONObject(content);
            // getInt throws when status is missing, so that case returns 261 rather than 260.
            int status = jsonResult.getInt("status");
            if (status == 200) {
                String mid = jsonResult.getJSONObject("data").getString("code");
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
