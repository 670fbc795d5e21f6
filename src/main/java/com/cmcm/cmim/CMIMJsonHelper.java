package com.cmcm.cmim;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON helpers of the IM code: a flat object as a string map, and a reply body as a model class.
 */
public final class CMIMJsonHelper {

    /**
     * Every top-level key with its value as a string (nested values as their JSON text); null when
     * the text is not a JSON object.
     */
    public static Map<String, String> fromJsonToMap(String json) {
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.optString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The text read into cls by its field names; null when it does not parse.
     */
    public static <T> T fromJson2(String json, Class<T> cls) {
        try {
            return new Gson().fromJson(json, cls);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
