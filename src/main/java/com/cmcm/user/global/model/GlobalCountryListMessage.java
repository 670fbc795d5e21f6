/*
 * Requests the country list for the current account's country and parses it into a list of
 * CountryBo. The constructor attaches the callback and calls build(), and the base class then
 * takes the URL and the countryCode query parameter from the overrides. onRawResultContent accepts
 * the reply only when its "status" is 200. In that case it maps every element of "data" to a
 * CountryBo and sets the list as the result. Otherwise it sets no list.
 */
package com.cmcm.user.global.model;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.global.presenter.bo.CountryBo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalCountryListMessage extends SessionManager.BaseSessionHttpMsg2 {
    private AsyncActionCallback callback;

    /**
     * The callback is both kept in a field and handed to the base class, which is the one that
     * delivers results.
     */
    public GlobalCountryListMessage(AsyncActionCallback cb) {
        super(true);
        callback = cb;
        setCallback(cb);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.GLOBAL_COUNTRY_LIST_URL;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        Map<String, String> params = new HashMap<>();
        // Reads the country code from the current account each time the parameters are built, so a
        // current account must exist.
        params.put("countryCode", AccountManager.getInstance().getCurrentAccount().countryCode);
        return params;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    /**
     * Returns 1 with a List of CountryBo, or 2 for a non-200 status or malformed JSON. A missing
     * "status" key also throws and gives 2.
     */
    @Override
    public int onRawResultContent(String content) {
        try {
            List<CountryBo> array = new ArrayList<CountryBo>();
            JSONObject records = new JSONObject(content);
            int status = records.getInt("status");
            if (status == 200) {
                JSONArray countries = records.getJSONArray("data");
                for (int i = 0; i < countries.length(); i++) {
                    CountryBo co = new CountryBo();
                    // getJSONObject throws on a non-object element, so one bad entry makes the
                    // whole parse fail and return 2.
                    JSONObject country = countries.getJSONObject(i);
                    co.countryName = country.optString("countryName");
                    co.countryCode = country.optString("countryCode");
                    co.liveNumber = country.optInt("countryNum");
                    // Flag URL derived from the country code, the same way as in
                    // GlobalCountry3Message.
                    co.countryImgUrl = "http://static.example/live/flag/" + co.countryCode + ".png";
                    co.countryLat = country.optDouble("countryLat");
                    co.countryLnt = country.optDouble("countryLnt");
                    array.add(co);
                }
                setResultObject(array);
                return 1;
            } else {
                setResultObject(null);
                return 2;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }
}
