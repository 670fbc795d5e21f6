/*
 * Sends a signed POST that reports a praise count for a room, along with the room id, user id,
 * host id and device info, and returns the raw response text. Every value is fixed in the
 * constructor, which calls build() last; getPostTextParam reads the stored fields when the body is
 * made.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

public class RequestReportPraise extends SessionManager.BaseSessionHttpMsg2 {
    private String baseUrl;
    private int content;
    private String hostId;
    private String roomId;
    private String uid;

    public RequestReportPraise(String url, String roomId, String uid, String hostId, int content,
                               AsyncActionCallback aac) {
        super(false);
        this.baseUrl = url;
        this.roomId = roomId;
        this.uid = uid;
        this.hostId = hostId;
        this.content = content;
        setCallback(aac);
        build();
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public Map<String, String> getGetTextParam() {
        return null;
    }

    public String getPostTextParam() {
        HashMap<String, String> param = new HashMap();
        param.put("roomid", this.roomId);
        param.put("uid", this.uid);
        param.put("hostid", this.hostId);
        // The int content is sent as its decimal string, so 5 becomes "5".
        param.put("content", String.valueOf(this.content));
        HashMap<String, String> deviceMap = AppUtil.getDeviceInfo();
        // Device entries are merged last and overwrite any key they share with the fields above.
        param.putAll(deviceMap);
        return SignatureGen.sign(param);
    }

    public int onRawResultContent(String rsp) {
        // There is no parsing: the raw text is the result, and 1 is always returned.
        setResultObject(rsp);
        return 1;
    }
}
