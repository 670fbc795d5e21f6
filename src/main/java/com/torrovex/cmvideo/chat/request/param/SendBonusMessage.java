/*
 * Builds a signed POST request for a bonus in a live room and turns the reply into a
 * SendBonusResult. The body holds the live id, ptver fixed at "1", the viewer's idscore when one
 * is set, and device info, all signed together. The parsed result is stored as the result object,
 * and the return code is 1 on success and 2 otherwise.
 */
package com.torrovex.cmvideo.chat.request.param;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.AppUtil;
import com.torrovex.cmvideo.chat.SignatureGen;
import com.torrovex.cmvideo.chat.gift.SendBonusResult;
import com.torrovex.cmvideo.chat.util.WatchSource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBonusMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String liveId;

    /**
     * 构造函数.
     *
     * @param liveId        直播间id
     * @param asyncCallback 回调
     */
    public SendBonusMessage(String liveId,
                            AsyncActionCallback asyncCallback) {
        super(false);
        setCallback(asyncCallback);
        this.liveId = liveId;
        // build() runs last, after the callback and liveId are already set on this object.
        build();
    }

    @Override
    protected String getBaseUrl() {
        return ServerAddressUtils.sendBonusUrl;
    }

    @Override
    protected Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    protected String getPostTextParam() {
        HashMap<String, String> map = new HashMap();
        map.put("liveId", liveId);
        map.put("ptver", "1");
        String idscore = WatchSource.getInstance().idScore;
        if (!TextUtils.isEmpty(idscore)) {
            map.put("idscore", idscore);
        }
        // Device info is merged after the fixed keys, so any entry with the same name replaces
        // them before signing.
        map.putAll(AppUtil.getDeviceInfo());
        return SignatureGen.sign(map);
    }

    @Override
    protected int onRawResultContent(String content) {
        SendBonusResult result = parseResult(content);
        setResultObject(result);
        if (result.success) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * success becomes true only when data.cstatus is present and non-zero. cstatus 0 sets it
     * false, while an empty response or a missing data or cstatus leaves the fresh result as
     * constructed. For example {"data":{"cstatus":1,"redPacketId":"x"}} gives bonusId "x",
     * remainGold 600, permill 1000 and success true.
     */
    private static SendBonusResult parseResult(String response) {
        SendBonusResult result = new SendBonusResult();
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject js = new JSONObject(response);
                js = js.getJSONObject("data");
                int cstatus = js.getInt("cstatus");
                if (cstatus == 0) {
                    result.success = false;
                } else {
                    String redPacketId = js.optString("redPacketId", "");
                    int remainGold = js.optInt("remainGold", 600);
                    int permill = js.optInt("permill", 1000);
                    result.bonusId = redPacketId;
                    result.remainGold = remainGold;
                    result.permill = permill;
                    result.success = true;
                }
            } catch (JSONException e) {
            }
        }
        return result;
    }
}
