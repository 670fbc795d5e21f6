/*
 * Defines the HTTP requests of the recommendation feature as nested subclasses of
 * SessionManager.BaseSessionHttpMsg2. They upload a Facebook token, upload contacts, and fetch
 * recommended contacts, Facebook friends and friends. Each takes its endpoint from
 * ServerAddressUtils, sends no query map, and builds any POST body as a URL-encoded form string.
 * All of them judge the reply with the shared parseStatus, so a request succeeds (1) only when the
 * reply's status is 200. The classes with constructors set their fields and callback, then call
 * build().
 */
package com.cmcm.user.recommend.model;

import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.presenter.util.SimUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendMsg {

    private static final String TAG = RecFriendsMsg.class.getCanonicalName();

    /**
     * Reads "status" as a string and parses it as an int, so both 200 and "200" count as success.
     * Any other status, malformed JSON or a missing status key yields 2.
     */
    private static int parseStatus(String response) {
        try {
            // should response status 200 (ok) or others (failed)
            JSONObject jsonObject = new JSONObject(response);
            int status = Integer.parseInt(jsonObject.getString("status"));
            if (status == 200) {
                return 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 2;
    }

    /**
     * Posts the current user's uid with fbToken and content. These package-private fields must be
     * set before the body is built, because URLEncoder.encode rejects null.
     */
    public static class UploadFacebookMsg extends SessionManager.BaseSessionHttpMsg2 {

        String fbToken;
        String content;

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.uploadFacebookUrl;
        }

        @Override
        public int onRawResultContent(String s) {
            return parseStatus(s);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            // Produces a body such as tuid=123&fbtoken=abc&content=a+b. URLEncoder turns spaces
            // into + and escapes & and =, so no value can break the field layout. If UTF-8 were
            // unsupported, the body would be the empty string.
            StringBuilder sb = new StringBuilder();
            try {
                sb
                        .append("tuid=")
                        .append(URLEncoder.encode(AccountManager.getInstance().getUid(), "UTF-8"))
                        .append("&")
                        .append("fbtoken=")
                        .append(URLEncoder.encode(fbToken, "UTF-8"))
                        .append("&")
                        .append("content=")
                        .append(URLEncoder.encode(content, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sb.toString().trim();
        }
    }

    /**
     * 上传通讯录请求
     */
    public static class UploadContactsMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Sent as the contacts form field; RecommendPresenter passes a Gson-serialized JSON array
         * here.
         */
        String contacts;
        /**
         * 是否为全量更新。
         */
        boolean sync = true;

        public UploadContactsMsg(String contacts, AsyncActionCallback callback) {
            // The fields and the callback are assigned before build(), so they are already in
            // place when build() runs.
            super(true);
            this.contacts = contacts;
            setCallback(callback);
            // don't forget to call
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.uploadContactsUrl;
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                // The body reads ccc=<country code>&sync=1&contacts=<percent-encoded JSON>.
                sb
                        .append("ccc=")
                        .append(URLEncoder.encode(SimUtils.getCountryCode(), "UTF-8"))
                        .append("&")
                        .append("sync=")
                        .append(URLEncoder.encode(sync ? "1" : "0", "UTF-8"))
                        .append("&")
                        .append("contacts=")
                        .append(URLEncoder.encode(this.contacts, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sb.toString().trim();
        }

        @Override
        public int onRawResultContent(String s) {
            return parseStatus(s);
        }
    }

    public static class RecContactsMsg extends SessionManager.BaseSessionHttpMsg2 {
        /**
         * Has no parameters of its own: both the query map and the body are null.
         */
        public RecContactsMsg(AsyncActionCallback callback) {
            super(true);
            setCallback(callback);
            // don't forget to call
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.recContactsUrl;
        }

        @Override
        public int onRawResultContent(String s) {
            return parseStatus(s);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            return null;
        }
    }

    public static class RecFbFriendMsg extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * 分页大小
         */
        int pageSize;
        /**
         * 当前第几页
         */
        int page;

        /**
         * pageSize and page are sent as given, with no range check. For page 2 with size 20, the
         * body is tuid=<uid>&pagesize=20&page=2.
         */
        public RecFbFriendMsg(int pageSize, int page, AsyncActionCallback callback) {
            super(true);
            this.pageSize = pageSize;
            this.page = page;
            setCallback(callback);
            // don't forget to call
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.recFbFriendsUrl;
        }

        @Override
        public int onRawResultContent(String s) {
            return parseStatus(s);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                sb
                        .append("tuid=")
                        .append(URLEncoder.encode(AccountManager.getInstance().getUid(), "UTF-8"))
                        .append("&")
                        .append("pagesize=")
                        .append(URLEncoder.encode(pageSize + "", "UTF-8"))
                        .append("&")
                        .append("page=")
                        .append(URLEncoder.encode(page + "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sb.toString().trim();
        }

    }

    /**
     * 推荐好友列表请求
     */
    public static class RecFriendsMsg extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * 请求来源
         */
        String source;
        /**
         * 显示条数
         */
        int pageSize;
        /**
         * 当前第几页
         */
        int page;

        public RecFriendsMsg(String source, int page, AsyncActionCallback callback) {
            super(true);
            this.source = source;
            // The page size is fixed at 30, but it is not put into the request body, which carries
            // only page and source.
            this.pageSize = 30;
            this.page = page;
            setCallback(callback);
            // don't forget to call
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.recFriendsUrl;
        }

        @Override
        public int onRawResultContent(String s) {
            return parseStatus(s);
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder sb = new StringBuilder();
            try {
                // source + "" turns a null source into the literal text null, so the body becomes
                // page=1&source=null rather than failing inside URLEncoder.
                sb
                        .append("page=")
                        .append(URLEncoder.encode(page + "", "UTF-8"))
                        .append("&")
                        .append("source=")
                        .append(URLEncoder.encode(source + "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return "";
            }
            return sb.toString().trim();
        }
    }
}
