/*
 * Checks the trivia state for a video, sending the video id and, for guests, region settings. The
 * constructor stores the video id and builds without adding a signature. With status 200, the
 * reply's data object becomes the result when it is present. The method returns 1 for status 200
 * and 2 for any other status or an unparsable body.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TriviaInitCheckMessage extends BaseTriviaMessage {


    public TriviaInitCheckMessage(String videoId, AsyncActionCallback callback){
        super(true);
        // getExtraParams reads this field, so it is assigned before the callback and build steps.
        this.videoId = videoId;
        setCallback(callback);
        build();
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_INIT_CHECK_URL;
    }

    @Override
    public int onRawResultContent(String s) {
        // There is no empty check here. An empty body fails to parse, the JSONException is caught,
        // and the method ends with 2.
        try {
            JSONObject jsonObject = new JSONObject(s);
            int status = jsonObject.optInt("status");
            JSONObject dataJson = jsonObject.optJSONObject("data");
            if (status == 200){
                if (dataJson != null){
                    setResultObject(dataJson);
                    return 1;
                }
                // A successful status counts as success even without data
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    public static class ProTuId{
    }


    private String videoId;

    /**
     * The video id is sent when one is given (vid); area and h5 are sent only for guests.
     */
    @Override
    protected final HashMap<String, String> getExtraParams() {
        // Login state is read whenever getExtraParams runs, not when the message was constructed.
        boolean isLogin = AccountManager.getInstance().isLoggedIn();
        HashMap<String, String> map = new HashMap<>();
        if (!TextUtils.isEmpty(videoId)) {
            map.put("vid", videoId);
        }
        if (!isLogin) {
            String areaConfig = ConfigManager.getInstance().getAreaConfig();

            if (!TextUtils.isEmpty(areaConfig)) {
                map.put("area", areaConfig);
            } else {
                // Guests with no configured area fall back to A_US. Logged-in users get neither
                // area nor h5.
                map.put("area", "A_US");
            }
            map.put("h5", "1");
        }
        return map;
    }


}
