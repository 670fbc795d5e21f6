/*
 * Builds the HTTP request messages for binding social accounts and an email address to the
 * signed-in user. Each session message subclass supplies a URL, a URL-encoded POST body or a GET
 * parameter map, and a parser that turns the response into result code 1 (success) or 2 (failure).
 * Each constructor stores its inputs and callback before calling build(). Most parsers share
 * parseResult; the gold query also requires a positive gold value. YoutubeChannelMsg instead
 * extends plain HttpMsg, issues a GET to a caller-supplied URL and calls the callback directly
 * from its listener.
 */
package com.cmcm.user.account.social.model.network;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.cm.common.http.HttpException;
import com.cm.common.http.HttpMsg;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.account.social.presenter.util.TransferUtil;
import com.cmcm.user.account.social.view.BO.SnsAccountBO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SnsBindModel {
    // Returns 1 when the server reports status 200, otherwise 2.
    private static synchronized int parseResult(String data) {
        try {
            // Example: {"status":"200"} gives 1 and {"status":"404"} gives 2. A body that is not
            // JSON, or has no "status" key, throws JSONException, which is caught here and also
            // gives 2.
            if (Integer.parseInt(new JSONObject(data).getString("status")) == 200) {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * Reports a newly bound social account to the server as a POST form of its uid, name, type
     * code, link, token and profile fields.
     */
    public static class SnsReportMsg extends SessionManager.BaseSessionHttpMsg2 {
        private AccountInfo account = null;
        private SnsAccountBO snsAccount = null;

        public SnsReportMsg(@NonNull AccountInfo account, @NonNull SnsAccountBO snsAccountBO, @NonNull AsyncActionCallback callback) {
            super(true);
            this.account = account;
            this.snsAccount = snsAccountBO;
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.snsReportUrl;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            // With no account set, the form body is empty rather than partly filled.
            if (this.snsAccount == null) {
                return "";
            }
            try {
                // Each value is URL-encoded as UTF-8, so a user name "Ann Lee" is sent as
                // bind_uname=Ann+Lee. bind_type is not the display name but the code that
                // TransferUtil.snsNameToCode maps it to.
                sb.append("bind_uid=" + URLEncoder.encode(this.snsAccount.snsUid, "UTF-8") + "&").append("bind_uname=" + URLEncoder.encode(this.snsAccount.userName, "UTF-8") + "&").append("bind_type=" + URLEncoder.encode(TransferUtil.snsNameToCode(this.snsAccount.snsName), "UTF-8") + "&").append("bind_url=" + URLEncoder.encode(this.snsAccount.snsLink, "UTF-8") + "&").append("bind_token=" + URLEncoder.encode(this.snsAccount.snsAccessToken, "UTF-8") + "&").append("work=" + URLEncoder.encode(this.snsAccount.work, "UTF-8") + "&").append("school=" + URLEncoder.encode(this.snsAccount.school, "UTF-8") + "&").append("interest=" + URLEncoder.encode(this.snsAccount.interest, "UTF-8"));
                return sb.toString().trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public int onRawResultContent(String data) {
            return SnsBindModel.parseResult(data);
        }

        /**
         * No query parameters; the request data travels only in the form body.
         */
        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * Asks the server for the binding data of the account's uid, sent as the single form field
     * uid.
     */
    public static class SnsGetMsg extends SessionManager.BaseSessionHttpMsg2 {
        private AccountInfo account = null;

        public SnsGetMsg(@NonNull AccountInfo info, @NonNull AsyncActionCallback callback) {
            super(true);
            this.account = info;
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.snsGetUrl;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append("uid=" + URLEncoder.encode(this.account.uid, "UTF-8"));
                return sb.toString().trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public int onRawResultContent(String data) {
            return SnsBindModel.parseResult(data);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * Updates an existing binding, identified by network type code, sns uid and token, with the
     * caller's isshow and bind_status strings.
     */
    public static class SnsEditMsg extends SessionManager.BaseSessionHttpMsg2 {
        private String isShow;
        private String bindStatus;
        private SnsAccountBO snsAccount = null;

        public SnsEditMsg(@NonNull String shows, @NonNull String status, @NonNull SnsAccountBO snsAccountBO, @NonNull AsyncActionCallback callback) {
            super(true);
            this.isShow = shows;
            this.bindStatus = status;
            this.snsAccount = snsAccountBO;
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.snsEditUrl;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                // isShow and bindStatus are sent exactly as the caller passed them, only
                // URL-encoded; this class does not check their values.
                sb.append("bind_type=" + URLEncoder.encode(TransferUtil.snsNameToCode(this.snsAccount.snsName), "UTF-8") + "&").append("bind_uid=" + URLEncoder.encode(this.snsAccount.snsUid, "UTF-8") + "&").append("bind_token=" + URLEncoder.encode(this.snsAccount.snsAccessToken, "UTF-8") + "&").append("isshow=" + URLEncoder.encode(this.isShow, "UTF-8") + "&").append("bind_status=" + URLEncoder.encode(this.bindStatus, "UTF-8"));
                return sb.toString().trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public int onRawResultContent(String data) {
            return SnsBindModel.parseResult(data);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * Sends a tuid and userid pair as form fields to the Instagram media endpoint, using the
     * shared status parser.
     */
    public static class InsMediaMsg extends SessionManager.BaseSessionHttpMsg2 {
        String tuid;
        String userId;

        public InsMediaMsg(String tuid, String userid, AsyncActionCallback callback) {
            super(true);
            this.tuid = tuid;
            this.userId = userid;
            setCallback(callback);
            build();
        }

        @Override
        public String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                sb.append("tuid=" + URLEncoder.encode(this.tuid, "UTF-8") + "&").append("userid=" + URLEncoder.encode(this.userId, "UTF-8"));
                return sb.toString().trim();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
        }

        @Override
        public int onRawResultContent(String data) {
            return SnsBindModel.parseResult(data);
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.insMediaUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }
    }

    /**
     * Checks an email verification code. Unlike the classes above, it sends its data as GET
     * parameters and returns a null POST body.
     */
    public static class EmailBindVerifiMsg extends SessionManager.BaseSessionHttpMsg2 {
        private String email;
        private String code;

        public EmailBindVerifiMsg(String email, String code, AsyncActionCallback callback) {
            super(false);
            this.email = email;
            this.code = code;
            this.mCb = callback;
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.emailBindVerifyUrl;
        }

        @Override
        public String getPostTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String data) {
            return SnsBindModel.parseResult(data);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            Map<String, String> hashMap = new HashMap();
            // tuid is the uid of the account signed in when the map is built, not one passed to
            // the constructor.
            hashMap.put("tuid", AccountManager.getInstance().getUid());
            hashMap.put("mail", this.email);
            hashMap.put("code", this.code);
            return hashMap;
        }
    }

    /**
     * Queries whether the current user receives gold for binding an email, sending only the
     * current tuid.
     */
    public static class GetEmialBindGoldMsg extends SessionManager.BaseSessionHttpMsg2 {
        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.emailBindGoldUrl;
        }

        @Override
        public String getPostTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String data) {
            try {
                JSONObject json = new JSONObject(data);
                if (Integer.parseInt(json.getString("status")) == 200) {
                    // Success needs both status 200 and a positive gold value.
                    // {"status":"200","data":{"gold":0}} gives 2, and a reply with no "data"
                    // object throws JSONException, which is caught and also gives 2.
                    if (json.getJSONObject("data").getInt("gold") > 0) {
                        return 1;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 2;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            Map<String, String> hashMap = new HashMap();
            hashMap.put("tuid", AccountManager.getInstance().getUid());
            return hashMap;
        }
    }

    /**
     * Requests that a verification code be mailed to the given address for the current user, sent
     * as GET parameters tuid and mail.
     */
    public static class SendEmailBindVerifiMsg extends SessionManager.BaseSessionHttpMsg2 {
        private String email;

        public SendEmailBindVerifiMsg(String email, AsyncActionCallback callback) {
            super(false);
            this.email = email;
            this.mCb = callback;
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.sendEmailBindVerifyUrl;
        }

        @Override
        public String getPostTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String data) {
            return SnsBindModel.parseResult(data);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            Map<String, String> hashMap = new HashMap();
            hashMap.put("tuid", AccountManager.getInstance().getUid());
            hashMap.put("mail", this.email);
            return hashMap;
        }
    }

    /**
     * Fetches a YouTube channel document from a full URL given by the caller, outside the session
     * message base.
     */
    public static class YoutubeChannelMsg extends HttpMsg {
        AsyncActionCallback callback;
        String url;

        public YoutubeChannelMsg(String url, AsyncActionCallback callback) {
            this.url = url;
            this.callback = callback;
            // A null or empty URL fails in the constructor with NullPointerException, before any
            // request is configured.
            if (TextUtils.isEmpty(this.url)) {
                throw new NullPointerException("empty url");
            }
            setUrl(this.url);
            setMethod(Method.GET);
            setListener(new AbstractHttpMsgListener() {
                @Override
                public final void onStart() {
                }

                @Override
                public final void onHttpError(HttpException e) {
                    // Network failures report 2 with no payload, the same as an unparsable body.
                    YoutubeChannelMsg.this.callback.onResult(2, null);
                }

                // Succeeds only when the body parses as a JSON object.
                @Override
                public final void onResponse(int statusCode, HashMap<String, String> headers, int contentLength, String result) {
                    try {
                        // The HTTP status code is not consulted here; any body that parses as JSON
                        // is passed to the callback unchanged as a string with code 1.
                        if (!(result == null || new JSONObject(result) == null)) {
                            YoutubeChannelMsg.this.callback.onResult(1, result);
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    YoutubeChannelMsg.this.callback.onResult(2, null);
                }

                // Cancel, start, retry and finish do nothing, so a cancelled request never reaches
                // the callback.
                @Override
                public final void onCancel() {
                }

                @Override
                public final void onError(Exception e) {
                    YoutubeChannelMsg.this.callback.onResult(2, null);
                }

                public final void onRetry() {
                }

                @Override
                public final void onFinish() {
                }
            });
        }
    }
}
