/*
 * Session HTTP request that sends no GET or POST parameters and fetches the account's feature
 * binding status from featureBindStatusUrl. On a status 200 reply it fills a Result with the
 * button flag, Facebook and contacts bind flags, display number and register day. GuideDataManager
 * turns that Result into guide show types. It returns 1 for success and 2 otherwise.
 */
package com.cmcm.user.recommend.model;

import android.text.TextUtils;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeatureBindStatusMsg extends SessionManager.BaseSessionHttpMsg2 {

    public FeatureBindStatusMsg(AsyncActionCallback callback) {
        super(true);
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.featureBindStatusUrl;
    }

    @Override
    public String getPostTextParam() {
        return null;
    }

    @Override
    public int onRawResultContent(String response) {
        // Starts as failure, so an empty response returns 2 without any parsing.
        int ret = 2;
        if(!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                int status = json.optInt("status");
                switch (status) {
                    case 200:{
                        // The Result is stored only when data is present; a 200 reply without data
                        // returns 1 with no result object set.
                        Result result = new Result();
                        JSONObject data = json.optJSONObject("data");

                        if(null != data){
                            // Flags are true only when the value is exactly 1. Missing keys give
                            // false, displayNum 4 and registerDay 1.
                            result.isButton = data.optInt("isButton", 0) == 1;
                            result.isFbBind = data.optInt("isfbbind", 0) == 1;
                            result.isContactsBind = data.optInt("iscontactsbind", 0) == 1;
                            result.displayNum = data.optInt("displaynum", 4);
                            result.registerDay = data.optInt("registerDay", 1);
                            setResultObject(result);
                            ret = 1;
                        }else {
                            // a 200 response without data still counts as success
                            ret = 1;
                        }
                        break;
                    }
                    // Any status other than 200 is treated as failure.
                    default: ret = 2;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * Plain holder filled only by onRawResultContent. GuideDataManager reads the bind flags, and
     * uses displayNum and registerDay as thresholds.
     */
    public static class Result {
        public boolean isButton;
        public boolean isFbBind;
        public boolean isContactsBind;
        public int displayNum;
        public int registerDay;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }
}
