/*
 * Requests one page of discovery banners through a signed POST and turns the JSON reply into a
 * DiscoveryBannerResult. The constructor stores page and pageSize, attaches the callback and calls
 * build(). getPostTextParam signs those two values. onRawResultContent parses the reply, saves the
 * raw text to DiscoveryPageCache and passes the parsed object to setResultObject.
 */
package com.cmcm.discovery.message;

import android.text.TextUtils;

import com.cmcm.discovery.message.bean.DiscoveryBannerResult;
import com.cmcm.discovery.model.DiscoveryPageCache;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DiscoveryBannerListMessage extends SessionManager.BaseSessionHttpMsg2 {
    private String page;
    private String pageSize;

    public DiscoveryBannerListMessage(String page, String pageSize, AsyncActionCallback callback) {
        super(false);
        this.page = page;
        this.pageSize = pageSize;

        // The fields and callback are set before build() runs, so anything build() reads from this
        // object is already in place.
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.discoveryBannerListUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        // No query parameters are sent; page and pageSize travel only in the POST body.
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> params = new HashMap<>();
        params.put("page", page);
        params.put("pageSize", pageSize);
        // Both values go into the map as the strings given to the constructor, and the string
        // SignatureGen.sign returns becomes the body.
        return SignatureGen.sign(params);
    }

    @Override
    public int onRawResultContent(String rawResult) {
        try {
            if (!TextUtils.isEmpty(rawResult)) {
                JSONObject jObject = new JSONObject(rawResult);
                // optInt yields 0 when "status" is missing or not numeric, so such replies fall
                // through to return 2.
                if (jObject.optInt("status") == 200) {
                    JSONObject data = jObject.optJSONObject("data");
                    // Stays null when "data" or its "list" is missing, and the method still
                    // returns 1 with a null result.
                    DiscoveryBannerResult discoveryBannerResult = null;
                    if (null != data) {
                        JSONArray jsonArray = data.optJSONArray("list");
                        if (jsonArray != null) {
                            discoveryBannerResult = new DiscoveryBannerResult();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.optJSONObject(i);
                                // Entries that are not JSON objects are skipped, so there can be
                                // fewer banners than array elements.
                                if (object != null) {
                                    DiscoveryBannerResult.DiscoveryBannerBean discoveryBannerBean = new DiscoveryBannerResult.DiscoveryBannerBean();
                                    discoveryBannerBean.subType = object.optString("sub_type");
                                    discoveryBannerBean.content = object.optString("content");
                                    discoveryBannerBean.imageUrl = object.optString("img");

                                    discoveryBannerResult.banners.add(discoveryBannerBean);
                                }
                            }
                        }
                    }

                    // 缓存
                    DiscoveryPageCache.saveBannerCache(rawResult);

                    // The raw reply has just been cached for every 200 status, even one that
                    // yielded no banners or a null result.
                    setResultObject(discoveryBannerResult);
                    return 1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for an empty reply, a non-200 status or any exception during parsing; no result
        // object is set.
        return 2;
    }
}
