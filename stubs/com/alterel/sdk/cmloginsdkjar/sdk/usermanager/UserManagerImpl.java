// Stand-in for the account login SDK (com.alterel.sdk.cmloginsdkjar, vendor jar, not served by any registry): the account calls (log in, register, codes,
// passwords). The SDK's own protocol is unknown, so the phone and e-mail calls (account check, SMS code, mail (an
// activation or password reset link), log-in by code or password, register, set password) are plain form POSTs to the
// stand-in server at the system property shorts.server.url, under /account-sdk/ (standin.server.AccountRoutes),
// answering {"ret", "data": {"sid", "sso_token", "captcha"}}. Without that property, or when the server can't be
// reached, a call throws CmLoginSdkException with RET_NO_SERVICE. The social log-ins (Facebook, Google, Twitter, Instagram,
// LINE, WeChat, third party) always throw it.
package com.alterel.sdk.cmloginsdkjar.sdk.usermanager;

import android.content.Context;

import com.alterel.sdk.cmloginsdkjar.CmLoginSdkException;
import com.alterel.sdk.cmloginsdkjar.model.CmProxyLogin;
import com.alterel.sdk.cmloginsdkjar.model.CmRawObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UserManagerImpl {
    private static UserManagerImpl instance;

    public static synchronized UserManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new UserManagerImpl();
        }
        return instance;
    }

    private static CmRawObject noService() throws CmLoginSdkException {
        throw new CmLoginSdkException(CmLoginSdkException.RET_NO_SERVICE, "account service not reachable");
    }

    /** Posts name/value pairs to /account-sdk/<path> and reads the answer's ret and data. */
    private static CmRawObject post(String path, String... pairs) throws CmLoginSdkException {
        String base = System.getProperty("shorts.server.url");
        if (base == null || base.isEmpty()) {
            return noService();
        }
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1] != null ? pairs[i + 1] : "", "UTF-8"));
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(base + "/account-sdk/" + path).openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("account service answered " + conn.getResponseCode());
            }
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    text.write(buf, 0, n);
                }
            }
            JSONObject answer = new JSONObject(text.toString("UTF-8"));
            JSONObject data = answer.optJSONObject("data");
            return new CmRawObject(answer.getInt("ret"), data == null ? null
                    : new CmProxyLogin(data.optString("sid", null), data.optString("sso_token", null), data.optString("captcha", null)));
        } catch (IOException | JSONException e) {
            CmLoginSdkException failure = new CmLoginSdkException(CmLoginSdkException.RET_NO_SERVICE, "account service not reachable");
            failure.initCause(e);
            throw failure;
        }
    }

    public CmRawObject cmIsAccountExist(String sid, String sidKey, String account, String extraInfo, String clientId) throws CmLoginSdkException {
        return post("isAccountExist", "sid", sid, "sid_key", sidKey, "account", account, "extra", extraInfo, "client_id", clientId);
    }

    public CmRawObject cmLoginWithExtra(String sid, String sidKey, String account, String password, String refreshCode,
            String extraInfo, String clientId) throws CmLoginSdkException {
        return post("login", "sid", sid, "sid_key", sidKey, "account", account, "password", password,
                "refresh_code", refreshCode, "extra", extraInfo, "client_id", clientId);
    }

    public CmRawObject cmLoginWithIdentifyingCode(String sid, String sidKey, String phone, String code, String refreshCode,
            String extraInfo, String clientId) throws CmLoginSdkException {
        return post("loginWithCode", "sid", sid, "sid_key", sidKey, "account", phone, "code", code,
                "refresh_code", refreshCode, "extra", extraInfo, "client_id", clientId);
    }

    public CmRawObject cmRegistWithExtra(String sid, String sidKey, String account, String password, String refreshCode,
            String verifyCode, String extraInfo, String clientId) throws CmLoginSdkException {
        return post("register", "sid", sid, "sid_key", sidKey, "account", account, "password", password,
                "refresh_code", refreshCode, "code", verifyCode, "extra", extraInfo, "client_id", clientId);
    }

    public CmRawObject cmSendMail(String sid, String sidKey, String cmLoginId, int mailType, int flag, String account,
            String extraInfo, String clientId) throws CmLoginSdkException {
        return post("sendMail", "sid", sid, "sid_key", sidKey, "login_id", cmLoginId, "mail_type", String.valueOf(mailType),
                "flag", String.valueOf(flag), "account", account, "extra", extraInfo, "client_id", clientId);
    }

    public CmRawObject cmSendSms(String sid, String sidKey, String smsParam, String phone, String deviceToken, String countryCode,
            String simCountry, String clientId) throws CmLoginSdkException {
        return post("sendSms", "sid", sid, "sid_key", sidKey, "sms_type", smsParam, "account", phone,
                "device_token", deviceToken, "country_code", countryCode, "sim_country", simCountry, "client_id", clientId);
    }

    public CmRawObject cmSetPwdPassword(String sid, String sidKey, String ssoToken, String phone, String password, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return post("setPassword", "sid", sid, "sid_key", sidKey, "sso_token", ssoToken, "account", phone,
                "password", password, "extra", extraInfo, "client_id", clientId);
    }

    public CmRawObject facebookLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject googleLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject twitterLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject instagramLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject LineLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject weChatLoginWithExtra(String sid, String sidKey, String token, String refreshCode, String extraInfo,
            String clientId) throws CmLoginSdkException {
        return noService();
    }

    public CmRawObject thirdPartyLogin(String sid, String sidKey, String nickName, String s, String openId, boolean b,
            String clientVersion, String channel) throws CmLoginSdkException {
        return noService();
    }
}
