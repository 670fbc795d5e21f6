/*
 * Loads the recharge catalogue, sending live as "1" or "0". The reply's "data" object fills a
 * ProductInfo with alert, gold, first, show_spgateway and the commodity list. The ProductInfo is
 * set as the result object only when the list is present and not empty; in every other case the
 * method returns 2.
 */
package com.torrovex.money.util;

import android.text.TextUtils;

import com.cm.util.ArrayMap;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryCommoditysMessage extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Fixed at construction and sent as the live query flag.
     */
    private boolean live = false;

    public QueryCommoditysMessage(AsyncActionCallback callback, boolean isLive) {
        super(false);
        this.live = isLive;
        setCallback(callback);
        build();
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.queryCommoditiesUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> paramMap = new ArrayMap<String, String>();
        paramMap.put("live", this.live ? "1" : "0");
        return paramMap;
    }

    @Override
    public int onRawResultContent(String content) {
        if (!TextUtils.isEmpty(content)) {
            ProductInfo result = new ProductInfo();
            try {
                JSONObject json = new JSONObject(content);
                JSONObject data = json.getJSONObject("data");
                if (null != data) {
                    result.alert = data.optInt("alert");
                    // getLong throws when gold is missing, so such a reply returns 2 even after
                    // alert was read.
                    result.gold = data.getLong("gold");
                    result.first = data.optInt("first");
                    // An absent show_spgateway gives 0, the same as the ProductInfo default.
                    result.showSpGateway = data.optInt("show_spgateway", 0);
                    JSONArray array = data.optJSONArray("list");
                    // An absent or empty list returns 2 with no result set, even if gold and the
                    // flags parsed.
                    if(null != array && array.length() > 0) {
                        for(int i = 0; i < array.length(); i++) {
                            final Commodity commodity
                                    = Commodity.fromJson(array.getJSONObject(i));
                            // Commodities that Commodity.fromJson rejects are dropped. If every
                            // entry is rejected, the method still returns 1 with an empty list.
                            if(null != commodity) {
                                result.commodities.add(commodity);
                            }
                        }
                        // Example: a list of three entries with one rejected returns 1, with two
                        // commodities.
                        setResultObject(result);
                        return 1;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return 2;
    }

}
