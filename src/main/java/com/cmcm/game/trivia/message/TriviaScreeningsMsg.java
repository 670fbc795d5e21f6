/*
 * Fetches the list of trivia screenings for the current region. The constructor only attaches the
 * callback and builds. getExtraParams sends pro_id 2 and the configured area, read each time it
 * runs. On status 200 the data array becomes the result when present. Status 200 returns 1; any
 * other status or bad JSON returns 2.
 */
package com.cmcm.game.trivia.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.config.ConfigManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TriviaScreeningsMsg extends BaseTriviaMessage {

    public TriviaScreeningsMsg(AsyncActionCallback callback){
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();

        map.put("pro_id", "2");
        // Area is sent for every user here, logged in or not, and defaults to A_US when none is
        // configured.
        String areaConfig = ConfigManager.getInstance().getAreaConfig();
        if (!TextUtils.isEmpty(areaConfig)) {
            map.put("area", areaConfig);
        } else {
            map.put("area", "A_US");
        }
        return map;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_SCREENINGS_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String s) {
        try {
            JSONObject jsonObject = new JSONObject(s);
            int status = jsonObject.optInt("status");
            if (status == 200) {
                // data is read as an array, so an object under data gives null and no result,
                // while still returning 1.
                JSONArray dataObject = jsonObject.optJSONArray("data");
                if (dataObject != null) {
                    setResultObject(dataObject);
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

}
