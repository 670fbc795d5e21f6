/*
 * Requests a page of discovery categories, sending page, pageSize and filterIds in a signed POST
 * body. onRawResultContent parses each entry of data.list with DiscoveryCategory.parse and
 * collects the non-null ones in a DiscoveryResult. It then copies the reply's filterIds into that
 * result's message field and sets it as the result object.
 */
package com.cmcm.discovery.message;

import android.text.TextUtils;

import com.cmcm.discovery.message.bean.DiscoveryCategory;
import com.cmcm.discovery.message.bean.DiscoveryResult;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscoveryListMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String page;
    private String pageSize;
    private String filterIds;
    
    public DiscoveryListMessage(String page, String pageSize,String filterIds, AsyncActionCallback callback) {
        super(false);
        this.page = page;
        this.pageSize = pageSize;
        this.filterIds = filterIds;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.discoveryListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("pageSize", pageSize);
        // filterIds is sent exactly as given, next to the paging values.
        params.put("filterIds", filterIds);
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String rawResult) {
        if (!TextUtils.isEmpty(rawResult)) {
            try {
                JSONObject jObject = new JSONObject(rawResult);
                if (jObject.optInt("status") == 200) {
                    DiscoveryResult discoveryResult = new DiscoveryResult();

                    // Unlike the opt calls, these getters throw JSONException when "data" or
                    // "list" is missing, and the catch below turns that into a return of 2.
                    JSONArray jsonArray = jObject.getJSONObject("data").getJSONArray("list");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject object = jsonArray.optJSONObject(i);
                        if (object != null) {
                            DiscoveryCategory category = DiscoveryCategory.parse(object);
                            // parse can reject an entry by returning null, and such entries are
                            // dropped.
                            if (category != null) {
                                discoveryResult.categories.add(category);
                            }
                        }
                    }
                    // "data" was already required above, so this reads the same object; a missing
                    // "filterIds" gives an empty string.
                    discoveryResult.message = jObject.optJSONObject("data").optString("filterIds");

                    // When no category survives, the result object is null even though the method
                    // returns 1, so callers must check for null.
                    if(discoveryResult.categories.size()==0){
                        setResultObject(null);
                    }else{
                        setResultObject(discoveryResult);
                    }

                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return 2;
    }
}
