/*
 * Loads information about one trivia video by its id. The constructor stores the id and builds
 * without a signature. getExtraParams sends pro_id 2 and vid. A status-200 reply gives 1, with the
 * data object as the result when present. Any other status or an unparsable body gives 2.
 */
package com.cmcm.game.trivia.message;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoInfoMsg extends BaseTriviaMessage {



    public VideoInfoMsg(String videoId, AsyncActionCallback callback){
        super(true);
        this.videoId = videoId;
        setCallback(callback);
        build();
    }

    /**
     * getExtraParams reads this field, so the constructor assigns it before build().
     */
    private String videoId;

    @Override
    protected final HashMap<String, String> getExtraParams() {
        HashMap<String, String> map = new HashMap<>();

        map.put("pro_id", "2");
        map.put("vid", videoId);

        return map;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.TRIVIA_VIDEO_INFO_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String s) {
        try {
            // An empty body throws JSONException here, and the catch turns it into a 2 return.
            JSONObject jsonObject = new JSONObject(s);
            int status = jsonObject.optInt("status");
            if (status == 200) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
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
