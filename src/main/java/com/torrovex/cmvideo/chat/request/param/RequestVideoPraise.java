/*
 * Asks the server for a room's praise count and turns the JSON reply into a VideoPraiseCount.
 * There is no constructor here, so the caller sets the room id with setRoomId before the body is
 * built; the URL comes from a shared server-address setting.
 */
package com.torrovex.cmvideo.chat.request.param;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestVideoPraise extends SessionManager.BaseSessionHttpMsg2 {

    private String roomId;

    /**
     * roomid is read from this field when the body is built; until this is called it is null.
     */
    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.videoPraiseUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> param = new HashMap<>();
        param.put("roomid", roomId);
        HashMap<String, String> deviceMap = AppUtil.getDeviceInfo();
        param.putAll(deviceMap);

        String signedString = SignatureGen.sign(param);
        return signedString;
    }

    @Override
    public int onRawResultContent(String res) {

        // The result code is 1 on success and 2 when the reply is not a JSON object or has no data
        // object; a VideoPraiseCount is set in both cases and holds 0 on failure.
        int ret = 1;
        VideoPraiseCount count = new VideoPraiseCount();
        try {
            JSONObject jsonObject = new JSONObject(res);
            JSONObject jsonObject_data = jsonObject.getJSONObject("data");
            // The count is read as a string, defaulting to "0", and then parsed to an int, so "42"
            // becomes 42.
            String praise = jsonObject_data.optString("praise", "0");
            int intPraise = Integer.parseInt(praise);
            count.count = intPraise;
        } catch (JSONException e) {
            count.count=0;
            ret = 2;
        }
        setResultObject(count);
        return ret;
    }
}
