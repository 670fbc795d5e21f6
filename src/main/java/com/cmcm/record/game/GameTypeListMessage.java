/*
 * HTTP request for the list of game types. The constructor attaches the callback and builds the
 * request, and the response body is parsed into a Result of GameType entries. The request sends no
 * post body and no query parameters.
 */
package com.cmcm.record.game;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameTypeListMessage extends SessionManager.BaseSessionHttpMsg2 {

    public GameTypeListMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);

        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.apiHost + "/game/gTypeList";
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return new HashMap<>();
    }

    @Override
    public int onRawResultContent(String content) {
        // Returns 1, with a Result set, for any body that parses as a JSON object, and 2 for an
        // empty or unparsable body; GameTypeListCallback caches the list only on 1.
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                setResultObject(parseResult(jsonObject));
                return 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    private static Result parseResult(JSONObject obj) {
        Result result = new Result();
        // A missing or non-array data field leaves types null rather than empty. Entries that are
        // not objects are skipped, and missing fields take the org.json defaults of 0 or an empty
        // string; for example, data [{gtype:3, tname:Racing}, 5] gives one type with typeId 3,
        // order 0 and an empty area.
        JSONArray array = obj.optJSONArray("data");
        if(array != null) {
            result.types = new ArrayList<>();

            for (int i=0; i< array.length(); i++) {
                JSONObject jsonObject = array.optJSONObject(i);
                GameType type = null;
                if(jsonObject != null) {
                    type = new GameType();
                    type.typeId = jsonObject.optInt("gtype");
                    type.name = jsonObject.optString("tname");
                    type.order = jsonObject.optInt("order");
                    type.status = jsonObject.optInt("status");
                    type.area = jsonObject.optString("area");
                }
                if(type != null) {
                    result.types.add(type);
                }
            }
        }

        return result;
    }

    public static class Result {
        public ArrayList<GameType> types;
    }

}
