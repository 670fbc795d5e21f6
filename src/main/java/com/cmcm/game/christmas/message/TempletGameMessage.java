/*
 * Requests the current state of a pass game for a video and target user, and maps the reply's data
 * object into a Result. The Result holds whether the activity is on, the time left, and the
 * current and total life. The constructor stores the inputs, sets the callback and calls build(),
 * and parsing returns 1 with a Result or 2 on any failure.
 */
package com.cmcm.game.christmas.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TempletGameMessage extends SessionManager.BaseSessionHttpMsg2 {

    private String videoId;
    private String tuid;

    public TempletGameMessage(String videoId, String tuid, AsyncActionCallback callback) {
        super(true);

        this.videoId = videoId;
        this.tuid = tuid;

        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.API_BASE_URL + "/passgame/info";
    }

    @Override
    public Map<String, String> getGetTextParam() {
        HashMap<String, String> params = new HashMap<String, String>();
        // The key here is "videoId" in camel case, while ChristmasSendGiftMessage sends "videoid".
        // Keys are sent exactly as written.
        params.put("videoId", videoId);
        params.put("tuid", tuid);
        return params;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            try {
                // A missing or non-object "data" throws and falls to the catch, so the request
                // reports 2.
                JSONObject jsonObject = new JSONObject(content).getJSONObject("data");

                Result result = null;
                if (jsonObject != null) {
                    result = new Result();
                    // hasActive is true only when the field equals 1, so an absent field or a
                    // value such as 2 gives false.
                    result.hasActive = jsonObject.optInt("hasActive", 0) == 1;
                    // Absent numeric fields become 0 through optInt.
                    result.leftTime = jsonObject.optInt("leftTime");
                    result.curLife = jsonObject.optInt("curLife");
                    result.totalLife = jsonObject.optInt("totalLife");
                }

                if (result != null) {
                    setResultObject(result);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Code 2 is reached for empty content, bad JSON or a missing data object.
        return 2;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    public static class Result {
        public boolean hasActive;   //活动是否开启
        public int leftTime;        //剩余时间
        public int curLife;         //当前血量
        public int totalLife;       //总的血量
    }

}
