/*
 * Requests the music category list over an HTTP session message and turns the JSON reply into
 * MusicCategory objects. The constructor stores the callback and then calls build(), and the
 * request uses musicCategoryUrl with no GET or POST parameters. onRawResultContent maps the reply
 * to a result code: status 404 gives 4, and status 200 parses each entry of "data" into a list
 * that it hands over through setResultObject and returns 1.
 */
package com.meicam.nvcheez.music.message;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.meicam.nvcheez.music.bean.MusicCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicCategoryMessage extends SessionManager.BaseSessionHttpMsg2 {
    public MusicCategoryMessage(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.musicCategoryUrl;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String strContent) {
        if (!TextUtils.isEmpty(strContent)) {
            try {
                JSONObject jsonObject = new JSONObject(strContent);
                if (jsonObject.optInt("status") == 404) {
                    return 4;
                }
                if(jsonObject.optInt("status") == 200){
                    JSONArray items = jsonObject.optJSONArray("data");
                    List<MusicCategory> categories = new ArrayList<>();
                    for (int i = 0; i < items.length(); i++) {
                        categories.add(MusicCategory.parse(items.getJSONObject(i)));
                    }
                    setResultObject(categories);
                    return 1;
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty body, any status other than 200 or 404, or a JSONException all end here with 2.
        return 2;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}
