/*
 * Two HTTP request messages for a rewarded-ad round. StartWatchAdMsg asks the server to open a
 * watch, and EndWatchAdMsg reports it finished along with the ad and end tokens. Each one attaches
 * its callback and calls build in the constructor. It then posts a form body that identifies the
 * user and device, and parses the JSON reply into a result object. onRawResultContent returns 1
 * for any reply with status 200, and 2 for other statuses or unparsable JSON.
 */
package com.cmcm.user.ad.model;

import com.cmcm.cmim.utils.Base64Utils;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.ad.presenter.bo.EndAdBO;
import com.cmcm.user.ad.presenter.bo.StartAdBO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdWatchMessage {
    public static class StartWatchAdMsg extends SessionManager.BaseSessionHttpMsg2 {
        public StartWatchAdMsg(AsyncActionCallback callback) {
            super(true);
            this.setCallback(callback);
            // build runs last, so the callback set just above is already attached.
            this.build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.startAdUrl;
        }

        /**
         * All fields travel in the POST body built below; this supplies null for query parameters.
         */
        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            // Body has the form tuid=<uid>&xid=<x>, where x is the Base64 of the device info's
            // UTF-8 bytes, URL-encoded. The + "" turns the uid into text before encoding.
            StringBuilder stringBuilder = new StringBuilder();
            try {
                stringBuilder
                        .append(new StringBuilder("tuid=" + URLEncoder.encode(AccountManager.getInstance().getUid() + "", "UTF-8")).toString())
                        .append(new StringBuilder("&xid=" + URLEncoder.encode(Base64Utils.encode(Commons.getDeviceInfo().getBytes("UTF-8")) + "", "UTF-8")).toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // UTF-8 is always supported by Java, so this empty-body path is not expected to
                // run.
                return "";
            }
            return stringBuilder.toString().trim();
        }

        @Override
        public int onRawResultContent(String content) {
            JSONObject jsonObject;
            JSONObject msgObject;
            try {
                jsonObject = new JSONObject(content);
                // A status of 200 without a data object still returns 1 but sets no result object.
                if (jsonObject.optInt("status") == 200) {
                    msgObject = jsonObject.optJSONObject("data");
                    if (msgObject != null) {
                        StartAdBO startAdBO = new StartAdBO();
                        startAdBO.count = msgObject.optInt("num");
                        startAdBO.time = msgObject.optLong("time");
                        startAdBO.adToken = msgObject.optString("ad_token");
                        // no_money counts as true only for exactly 1. Keys missing from data read
                        // as 0, 0L or "" through the opt getters.
                        startAdBO.noMoney = msgObject.optInt("no_money") == 1 ? true : false;
                        startAdBO.experience = msgObject.optInt("experience");
                        startAdBO.star = msgObject.optInt("star");
                        this.setResultObject(startAdBO);
                        return 1;
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }
    }

    public static class EndWatchAdMsg extends SessionManager.BaseSessionHttpMsg2 {
        private String adToken = null;
        private String endToken = null;
        /**
         * Both tokens are stored before build, so they are in place if build reads the body.
         */
        public EndWatchAdMsg(String adToken, String endToken, AsyncActionCallback callback) {
            super(true);
            this.adToken = adToken;
            this.endToken = endToken;
            this.setCallback(callback);
            this.build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.endAdUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Same user and device fields as the start body, plus ad_token and end_token. A
                // null token is sent as the text "null" because of the + "" conversion.
                stringBuilder.append(new StringBuilder("tuid=" + URLEncoder.encode(AccountManager.getInstance().getUid() + "", "UTF-8")).toString())
                        .append(new StringBuilder("&xid=" + URLEncoder.encode(Base64Utils.encode(Commons.getDeviceInfo().getBytes("UTF-8")) + "", "UTF-8")).toString())
                        .append(new StringBuilder("&ad_token=" + URLEncoder.encode(adToken + "", "UTF-8")).toString())
                        .append(new StringBuilder("&end_token=" + URLEncoder.encode(endToken + "", "UTF-8")).toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return stringBuilder.toString().trim();
        }

        @Override
        public int onRawResultContent(String content) {
            JSONObject jsonObject;
            JSONObject msgObject;
            try {
                jsonObject = new JSONObject(content);
                if (jsonObject.optInt("status") == 200) {
                    msgObject = jsonObject.optJSONObject("data");
                    if (msgObject != null) {
                        EndAdBO endAdBo = new EndAdBO();
                        // Server keys fill differently named fields: userid fills message, coins
                        // fills status, and num fills chances.
                        endAdBo.message = msgObject.optString("userid");
                        endAdBo.status = msgObject.optInt("coins");
                        endAdBo.chances = msgObject.optInt("num");
                        endAdBo.duration = msgObject.optInt("experience");
                        endAdBo.duration = msgObject.optInt("star");
                        this.setResultObject(endAdBo);
                        return 1;
                    }
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Same result codes as the start message: 2 for a non-200 status or a parse failure.
            return 2;
        }
    }
}
