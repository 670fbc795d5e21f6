/*
 * Groups four check-in requests (status, experience list, check-in and award) as nested messages
 * that share one reply parser. Each takes its URL from a ServerAddressUtils field and sends no GET
 * parameters. Each sends the POST text "testime=<current seconds>" only in test mode, and null
 * otherwise. Every reply is mapped by parseResultCode, so status 200 gives 1 and anything else
 * gives 2. StatusMsg, ExpMsg and CheckInMsg pass true to the base constructor, set the callback
 * and call build().
 */
package com.cmcm.user.checkin.model;

import com.cmcm.shorts.utils.CommonConflict;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 签到相关请求
 */
public class CheckInMessage {
    /**
     * 解析返回码
     */
    private static int parseResultCode(String rst) {
        // No emptiness check is made here: an empty string makes the JSONObject constructor throw
        // JSONException, which is caught and yields 2.
        try {
            JSONObject obj = new JSONObject(rst);
            // A missing or non-numeric status reads as 0, so only an explicit 200 gives 1.
            int res = obj.optInt("status");
            if (res == 200) {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * 签到状态请求
     */
    public static class StatusMsg extends SessionManager.BaseSessionHttpMsg2 {

        public StatusMsg(AsyncActionCallback callback) {
            super(true);
            setCallback(callback);
            // Called last, once the callback is assigned.
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.checkInStatusUrl;
        }

        @Override
        public int onRawResultContent(String rst) {
            return parseResultCode(rst);
        }

        @Override
        public String getPostTextParam() {
            // Stays null outside test mode, meaning no POST text is returned.
            String postStr = null;
            if (CommonConflict.isTestMode) {
                StringBuilder postBuilder = new StringBuilder();
                try {
                    // Integer division gives whole seconds; for example, 12345678 ms becomes
                    // "12345". Digits pass through URLEncoder unchanged.
                    postBuilder.append("testime=" + URLEncoder.encode("" + System.currentTimeMillis() / 1000, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // UTF-8 is supported on every Java platform, so this path returns an empty
                    // string instead of null only if encoding somehow fails.
                    return "";
                }
                // trim has nothing to remove from this text; the result is exactly "testime="
                // followed by the seconds.
                return postBuilder.toString().trim();
            }
            return postStr;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * 获取经验列表请求
     */
    public static class ExpMsg extends SessionManager.BaseSessionHttpMsg2 {

        public ExpMsg(AsyncActionCallback callback) {
            super(true);
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            // Same body and parsing rules as StatusMsg; only the URL differs.
            return ServerAddressUtils.checkInExpUrl;
        }

        @Override
        public int onRawResultContent(String rst) {
            return parseResultCode(rst);
        }

        @Override
        public String getPostTextParam() {
            String postStr = null;
            if (CommonConflict.isTestMode) {
                StringBuilder postBuilder = new StringBuilder();
                try {
                    postBuilder.append("testime=" + URLEncoder.encode("" + System.currentTimeMillis() / 1000, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
                return postBuilder.toString().trim();
            }
            return postStr;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * 签到请求
     */
    public static class CheckInMsg extends SessionManager.BaseSessionHttpMsg2 {

        public CheckInMsg(AsyncActionCallback callback) {
            super(true);
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            // The check-in action itself; its POST text follows the same test-mode rule.
            return ServerAddressUtils.checkInUrl;
        }

        @Override
        public int onRawResultContent(String rst) {
            // Success needs status 200, as with every message in this class.
            return parseResultCode(rst);
        }

        @Override
        public String getPostTextParam() {
            String postStr = null;
            if (CommonConflict.isTestMode) {
                StringBuilder postBuilder = new StringBuilder();
                try {
                    postBuilder.append("testime=" + URLEncoder.encode("" + System.currentTimeMillis() / 1000, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
                return postBuilder.toString().trim();
            }
            return postStr;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * 奖励领取
     */
    public static class AwardMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Unlike the three classes above, it declares no constructor, so no flag is passed and no
         * callback or build() call happens at creation.
         */
        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.checkInAwardUrl;
        }

        @Override
        public int onRawResultContent(String rst) {
            return parseResultCode(rst);
        }

        @Override
        public String getPostTextParam() {
            // Same rule: "testime=<seconds>" in test mode, otherwise null.
            String postStr = null;
            if (CommonConflict.isTestMode) {
                StringBuilder postBuilder = new StringBuilder();
                try {
                    postBuilder.append("testime=" + URLEncoder.encode("" + System.currentTimeMillis() / 1000, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return "";
                }
                return postBuilder.toString().trim();
            }
            return postStr;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }
}
