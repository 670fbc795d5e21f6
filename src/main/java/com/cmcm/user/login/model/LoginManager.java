/*
 * Builds the login-related HTTP requests. Each nested message class picks an endpoint from
 * ServerAddressUtils, turns its fields into a form-encoded POST body, and maps the raw response to
 * a result code in onRawResultContent. Every constructor stores its inputs and sets the callback
 * before calling build(). The login and save-user-info messages share one body builder and one
 * response handler, which branch on getBaseUrl(). A successful response to either of them stores
 * the session token in SessionManager.
 */
package com.cmcm.user.login.model;

import android.text.TextUtils;

import com.cm.common.secretkey.RSA;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountInfo;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.user.login.model.message.SlidingProtectMessage;
import com.cmcm.user.login.presenter.util.LoginDataHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.BASE64Encoder;

/**
 * 登录相关的网络请求
 */
public class LoginManager {

    public static final String TAG = LoginManager.class.getCanonicalName();

    public static boolean isLoggingIn;

    /** 上报前是否归并部分登录类型 */
    public static boolean remapLoginType = true;

    /**
     * Posts the account's login data as form text to ServerAddressUtils.appLoginUrl. Both fields are
     * assigned before build() runs, so anything build() reads from them is already set.
     */
    public static class AppLoginMessage extends SessionManager.BaseSessionHttpMsg2 {

        /**
         * The account the request is built from. buildPostText reads it and also changes it, and
         * onRawResultContent falls back to it when no other account is found.
         */
        protected AccountInfo accountInfo = null;

        /**
         * When true, the result object is AccountManager's current account instead of one parsed
         * from the response.
         */
        protected boolean fromCurrentAccount;

        public AppLoginMessage(AccountInfo accountInfo, boolean fromCurrentAccount, AsyncActionCallback callback) {
            super(true);
            this.accountInfo = accountInfo;
            this.fromCurrentAccount = fromCurrentAccount;
            setCallback(callback);
            build();
        }

        /**
         * Subclasses override this URL. buildPostText and onRawResultContent compare against it to
         * choose their behaviour.
         */
        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.appLoginUrl;
        }

        @Override
        public String getPostTextParam() {
            return buildPostText(accountInfo);
        }

        /**
         * Assembles the body in a fixed order. URLEncoder.encode throws on null, so uid, nickName,
         * headImgUrl, bigHeadImgUrl and birthday must be non-null, and so must both inner tokens
         * for third-party logins. Only email and mPhone get defaults here.
         */
        protected String buildPostText(AccountInfo accountInfo) {
            StringBuilder textbuilder = new StringBuilder();

            textbuilder.append("status=0");
            // Third-party logins identify the user by openid plus the two inner tokens; every
            // other login sends only uid.
            if (accountInfo.loginType.m3PartyLogin) {
                textbuilder.append("&data[openid]=" + URLEncoder.encode(accountInfo.uid));
                textbuilder.append("&data[ext_sns_token]=" + URLEncoder.encode(accountInfo.innerTokenExt));
                textbuilder.append("&data[sns_token]=" + URLEncoder.encode(accountInfo.innerToken));
            } else {
                textbuilder.append("&data[uid]=" + URLEncoder.encode(accountInfo.uid));
            }

            // Runs before nickname and the other profile fields below are read from accountInfo.
            AccountManager.applyDefaultSign(accountInfo);
            LoginDataHelper.LoginInfo loginInfo = LoginDataHelper.getInstance().getLoginInfo();
            // sso_token is added only when LoginDataHelper holds login info, and its ssoToken must
            // then be non-null.
            if (loginInfo != null) {
                textbuilder.append("&data[sso_token]=" + URLEncoder.encode(loginInfo.ssoToken));
            }
            textbuilder.append("&data[nickname]=" + URLEncoder.encode(accountInfo.nickName));
            textbuilder.append("&data[face]=" + URLEncoder.encode(accountInfo.headImgUrl));
            textbuilder.append("&data[big_face]=" + URLEncoder.encode(accountInfo.bigHeadImgUrl));
            if (LoginManager.remapLoginType) {
                // 将部分登录类型归并后再上报
                if ((accountInfo.loginType.value == 107)
                        || (accountInfo.loginType.value == 106)) {
                    // This writes back to accountInfo.loginType, so the caller's object keeps the
                    // merged value: a type of 106 still reads 104 after the body is built.
                    accountInfo.loginType.value = 104;
                }
                if (accountInfo.loginType.value == 109) {
                    accountInfo.loginType.value = 108;
                }
                // Both branches send the same parameter; with remapping off, a raw value such as
                // 107 goes out unchanged.
                textbuilder.append("&data[from]=" + URLEncoder.encode(accountInfo.loginType.value + ""));
            } else {
                textbuilder.append("&data[from]=" + URLEncoder.encode(accountInfo.loginType.value + ""));
            }
            // Gender and is_verified are appended without URL encoding.
            textbuilder.append("&data[sex]=" + accountInfo.gender);
            textbuilder.append("&data[is_verified]=" + accountInfo.is_verified);
            textbuilder.append("&data[birthday]=" + URLEncoder.encode(accountInfo.birthday));
            textbuilder.append("&version=1");
            // A null email or phone is replaced with an empty string on accountInfo itself, not
            // only in the body.
            if (accountInfo.email == null) {
                accountInfo.email = "";
            }
            textbuilder.append("&data[email]=" + URLEncoder.encode(accountInfo.email));
            if (accountInfo.mPhone == null) {
                accountInfo.mPhone = "";
            }
            String areaCode = "";
            // The area-code prefix depends on the endpoint: country for the login URL, countryCode
            // for the save-user-info URL, and none otherwise. For example, countryCode 44 and
            // mPhone 7000 on the save URL send data[mobile]=447000, while an empty countryCode
            // sends 7000.
            if (ServerAddressUtils.appLoginUrl.equalsIgnoreCase(getBaseUrl())) {
                if (!TextUtils.isEmpty(accountInfo.country)) {
                    areaCode = accountInfo.country;
                }
            } else if (ServerAddressUtils.saveUserInfoUrl.equalsIgnoreCase(getBaseUrl())) {
                if (!TextUtils.isEmpty(accountInfo.countryCode)) {
                    areaCode = accountInfo.countryCode;
                }
            }
            textbuilder.append("&data[mobile]=" + URLEncoder.encode(areaCode + accountInfo.mPhone));

            // Slider fields are sent only when both slip_id and slipPercent are non-empty.
            if (!TextUtils.isEmpty(accountInfo.slip_id) && !TextUtils.isEmpty(accountInfo.slipPercent)) {
                RSA rsa = new RSA();
                try {
                    // A failed key load is only logged and encryption is still tried; a failed
                    // encryption leaves that field as an empty string in the body.
                    rsa.loadPublicKey(SlidingProtectMessage.Companion.getRSApublicKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 滑块验证参数经 RSA 加密后再做 Base64 编码
                String encodeSlipId = "";
                String encodeSlipIdPrecent = "";
                try {
                    // The plain text is turned into bytes with the platform default charset.
                    encodeSlipId = BASE64Encoder.encode(rsa.encrypt(accountInfo.slip_id.getBytes(Charset.defaultCharset())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    encodeSlipIdPrecent = BASE64Encoder.encode(rsa.encrypt(accountInfo.slipPercent.getBytes(Charset.defaultCharset())));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The encrypted percent value is sent under the name slip_x_pos.
                textbuilder.append("&data[slip_id]=" + encodeSlipId);
                textbuilder.append("&data[slip_x_pos]=" + encodeSlipIdPrecent);
            }

            return textbuilder.toString();
        }

        @Override
        public int onRawResultContent(String saveUserResp) {
            AccountInfo accountInfo;
            if (!saveSessionToken(saveUserResp)) {
                log("token error");
                return 2;
            }
            // Only the save-user-info endpoint keeps the raw response, in the static
            // AccountInfo.saveUserResp.
            if (getBaseUrl().equals(ServerAddressUtils.saveUserInfoUrl)) {
                AccountInfo.saveUserResp = saveUserResp;
            }
            // Picks the result account: either the current account or one parsed from the
            // response. If either gives null, the account the request was built with is used.
            if (fromCurrentAccount) {
                accountInfo = AccountManager.getInstance().getCurrentAccount();
            } else {
                accountInfo = AccountInfo.fromJson(saveUserResp, 3);
            }
            // Registration time comes from data.user.time. A missing data or user object leaves
            // regTime empty, and optString turns a missing time into an empty string.
            if (getBaseUrl().equals(ServerAddressUtils.saveUserInfoUrl)) {
                String regTime = "";
                try {
                    JSONObject res = new JSONObject(saveUserResp);
                    JSONObject dataObject = res.getJSONObject("data");
                    JSONObject userInfoJson = dataObject.getJSONObject("user");
                    regTime = userInfoJson.optString("time");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (accountInfo != null) {
                    accountInfo.regTime = regTime;
                }
            }
            if (accountInfo == null) {
                accountInfo = this.accountInfo;
            }
            setResultObject(accountInfo);

            if (!TextUtils.isEmpty(saveUserResp)) {
                try {
                    JSONObject jb = new JSONObject(saveUserResp);
                    int statusCode = jb.getInt("status");
                    if (statusCode == 200) {
                        JSONObject dataJson = jb.getJSONObject("data");
                        // Falls back to 2 when sharereward is absent.
                        AccountManager.getInstance().shareReward = dataJson.optInt("sharereward", 2);
                    } else {
                        return 1;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return 1;

        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        /**
         * Returns true only when status is 200 and data.token exists, after storing that token in
         * SessionManager. An empty, unparsable or non-200 response returns false and leaves the
         * stored token as it was.
         */
        private static boolean saveSessionToken(String resp) {
            boolean hasValidToken = false;
            String token = "";
            if (!TextUtils.isEmpty(resp)) {
                try {
                    JSONObject res = new JSONObject(resp);
                    int status = res.getInt("status");
                    if (status == 200) {
                        JSONObject dataObj = res.getJSONObject("data");
                        token = dataObj.getString("token");
                        SessionManager.getInstance().setToken(token);
                        return true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return hasValidToken;
        }
    }

    /**
     * update user info after logged in
     *
     */
    public static class SaveUserInfoMessage extends AppLoginMessage {

        /**
         * fromCurrentAccount is false here, so the result account is parsed from the response.
         */
        public SaveUserInfoMessage(AccountInfo accountInfo, AsyncActionCallback callback) {
            super(accountInfo, false, callback);
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.saveUserInfoUrl;
        }

    }

    /**
     * 上报位置信息
     * <p/>
     */
    public static class LocationReportMessage extends SessionManager.BaseSessionHttpMsg2 {
        double longitude;
        double latitude;
        String address;

        /**
         * Takes latitude before longitude, although the body lists lon first.
         */
        public LocationReportMessage(double latitude, double longitude, String address, AsyncActionCallback callback) {
            super(true);
            this.longitude = longitude;
            this.latitude = latitude;
            this.address = address;
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.locationReportUrl;
        }

        @Override
        public String getPostTextParam() {
            // Doubles become decimal text, e.g. 31.5 gives lon=31.5. String concatenation turns a
            // null address into the literal text null.
            StringBuilder builder = new StringBuilder();
            try {
                builder.append("lon=" + URLEncoder.encode(longitude + "", "UTF-8"));
                builder.append("&lat=" + URLEncoder.encode(latitude + "", "UTF-8"));
                builder.append("&addr=" + URLEncoder.encode(address + "", "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String content) {
            return 0;
        }

    }

    /**
     * 判断注册时昵称是否存在
     * <p/>
     */
    public static class IsNickNameExistMessage extends SessionManager.BaseSessionHttpMsg2 {
        private AccountInfo accountInfo = null;

        public IsNickNameExistMessage(AccountInfo accountInfo, AsyncActionCallback callback) {
            super(true);
            this.accountInfo = accountInfo;
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.nickNameExistUrl;
        }

        @Override
        public String getPostTextParam() {
            StringBuilder builder = new StringBuilder();
            try {
                builder.append("&nickname=" + URLEncoder.encode(accountInfo.nickName.trim(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return builder.toString();
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String content) {
            int result = -1;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(content);
                result = Integer.parseInt(jsonObject.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * 判断当前设备是否被封号
     * <p/>
     */
    public static class DeviceForbiddenMessage extends SessionManager.BaseSessionHttpMsg2 {
        public DeviceForbiddenMessage(AsyncActionCallback callback) {
            super(true);
            setCallback(callback);
            build();
        }

        @Override
        public String getBaseUrl() {
            return ServerAddressUtils.deviceForbiddenUrl;
        }

        @Override
        public String getPostTextParam() {
            // The device info is appended as is, without URL encoding.
            StringBuilder builder = new StringBuilder();
            builder.append("&deviceid=" + Commons.getDeviceInfo());
            return builder.toString();
        }

        @Override
        public Map<String, String> getGetTextParam() {
            return null;
        }

        @Override
        public int onRawResultContent(String content) {
            int result = -1;
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(content);
                result = Integer.parseInt(jsonObject.getString("status"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
}
