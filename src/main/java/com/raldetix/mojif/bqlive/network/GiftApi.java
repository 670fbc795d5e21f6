/*
 * Obtains an access token and uses it to sign and send gift-usage reports. reportUsages builds a
 * JSON body and a UsageTokenRequest, and fetchToken either signs that request with a cached,
 * unexpired token and posts it at once, or first sends a GET to one of two token endpoints with
 * the request itself as the callback. When a token is granted, TokenRequest.onSuccess caches it in
 * Preferences with an expiry time, signs the request and calls onTokenReady, which the usage
 * subclass uses to post itself. Network results arrive on Http executor threads.
 */
package com.raldetix.mojif.bqlive.network;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.raldetix.mojif.bqlive.SessionInfo;
import com.raldetix.mojif.bqlive.event.LogEvent;
import com.raldetix.mojif.bqlive.storage.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftApi {
// 获取 access_token 的接口：
// 1. 平台: TOKEN_URL_MISC?platform_id=xxx&n_key=xxx
// 2. 其他: TOKEN_URL_OTHERS?op=grant&appid=xxx&secret=xxx
private static final String TOKEN_URL_MISC = "https://api.example/gift-api/token/platform";
private static final String TOKEN_URL_OTHERS = "https://api.example/gift-api/token";

    /**
     * A request that is also the callback of its own token fetch. Its inherited fields describe
     * the call to sign and send later. Its callback gets any token-fetch failure and, once the
     * signed request is sent, the final server response.
     */
    public static class TokenRequest extends Request2 implements Http.Callback2 {
        /**
         * Hook that runs after the token is cached and params are signed. The base version does
         * nothing, so a plain TokenRequest only signs itself.
         */
        protected void onTokenReady() {}

        public TokenRequest(String url, Map<String, String> params, byte[] body, Http.Callback2 callback) {
            super(url, params, body, callback);
        }

        @Override
        public final void onSuccess(String response) {
            // An empty body counts as a failure. With no callback the response is dropped with no
            // report.
            if (TextUtils.isEmpty(response)) {
                // 服务器返回了空内容。
                if (callback == null) return;
                callback.onError("Server returned nothing when requesting access token.");
            }
            else try {
                JSONObject responseJson = new JSONObject(response);
                // 成功时 error_code 为0，data 中包含 access_token、app_id 和 expires_in。
                if (responseJson.isNull("error_code") || responseJson.getInt("error_code") != 0
                    || responseJson.isNull("data")) {
                    if (callback == null) return;
                    callback.onError("Server didn't grant an access token.");
                }
                else {
                    JSONObject dataJson = responseJson.getJSONObject("data");

                    // getString and getInt throw JSONException when access_token or expires_in is
                    // absent, which lands in the JSON catch below.
                    String token = dataJson.getString("access_token");
                    // app_id goes into the shared session only when present; fetchToken's cached
                    // path needs a non-empty appId.
                    if (!dataJson.isNull("app_id"))
                        SessionInfo.getInstance().appId = dataJson.getString("app_id");

                    // 缓存失效时间最多7天，并提前2分钟失效。
                    int expires_in = dataJson.getInt("expires_in");
                    // expires_in is in seconds. The cap also keeps expires_in * 1000 within int
                    // range.
                    if (expires_in > 604800) expires_in = 604800;

                    long now = System.currentTimeMillis();
                    Preferences.putString("access_token", token);
                    // Example: expires_in 604800 gives now + 604800000 - 120000 ms, so the cached
                    // token lapses two minutes before the server's limit.
                    Preferences.putLong("access_token_expiration_time", now + expires_in * 1000 - 2 * 60 * 1000);

                    // Signing has to come before onTokenReady, because subclasses send the request
                    // from that hook.
                    signRequest(token);
                    onTokenReady();
                }
            }
            catch (JSONException ex) {
                // 返回的内容不是JSON。
                if (callback == null) return;
                callback.onError("Server did not return JSON when requesting access token.");
            }
            catch (NoSuchAlgorithmException ex) {
                // 设备上没有找到MD5算法。
                if (callback == null) return;
                callback.onError("This device cannot perform md5 calculation. How did it survive until now?");
            }
        }

        @Override
        public final void onError(String error) {
            // Network failures of the token GET go straight to the wrapped callback.
            if (callback == null) return;
            callback.onError(error);
        }

        /**
         * Adds the token and the fixed client fields to params, then sets signature to the
         * uppercase hex MD5 of url followed by the sorted key=value pairs joined with &. Example:
         * url U with params {b=2, a=1} hashes the string Ua=1&b=2. This changes the request's own
         * params map. A repeat call drops the old signature rather than hashing it, and it gets a
         * new timestamp.
         */
        private void signRequest(String token) throws NoSuchAlgorithmException {
            // 把以下数据加入params后，计算signature。
            if (params == null) params = new HashMap<String, String>();
            params.put("access_token", token);
            params.put("timestamp", String.valueOf(System.currentTimeMillis()));

                //  device_no：设备号。
                //  os：设备操作系统信息，Android传"Android_版本号"。
            params.put("device_no", SessionInfo.getInstance().deviceId);
            params.put("os", "Android_" + android.os.Build.VERSION.RELEASE);
                //  app_id：App ID。
                //  app_uid：用户id。
            params.put("app_id", SessionInfo.getInstance().appId);
            params.put("app_uid", "6");
                //  sdk_version：sdk版本号。
                //  provider：平台id。
            params.put("sdk_version", "0");
            params.put("provider", "who");

            // 按字母顺序对参数名字进行排序
            params.remove("signature"); // 一次性字段(如signature)一定要去除。
            List<String> paramNames = new ArrayList<String>();
            paramNames.addAll(params.keySet());
            // Sorting gives the hash a fixed order. HttpTask later sends params in HashMap order,
            // which does not change the signature.
            Collections.sort(paramNames);

            // 按key=value的形式，生成参数串
            List<String> paramStrings = new ArrayList<String>();
            for (String paramName : paramNames)
                paramStrings.add(paramName + "=" + params.get(paramName));

            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.reset();
            // The url here has no query string, because HttpTask appends params to its own copy's
            // url field, not to this request.
            mdInst.update((url + TextUtils.join("&", paramStrings)).getBytes());
            byte[] md = mdInst.digest();
            // 生成大写的16进制MD5摘要作为signature
            StringBuilder hexString = new StringBuilder(md.length << 1);
            for (byte b : md) {
                // Each byte becomes two hex digits, high nibble first. forDigit gives lowercase,
                // so byte 0xAB yields ab, which becomes AB after toUpperCase.
                hexString.append(Character.forDigit((b & 0xf0) >> 4, 16));
                hexString.append(Character.forDigit((b & 0x0f), 16));
            }
            params.put("signature", hexString.toString().toUpperCase());
        }
    }

    // 有未过期的缓存token时直接签名并发送请求，否则先请求新的token。
    private static void fetchToken(TokenRequest request) {
        String token = Preferences.getString("access_token");
        long tokenExpirationTime = Preferences.getLong("access_token_expiration_time");

        // A cached token is used only when it is present, not expired and an appId exists, because
        // signRequest puts appId into the signed params.
        if (token != null && System.currentTimeMillis() < tokenExpirationTime && !TextUtils.isEmpty(SessionInfo.getInstance().appId)) {
            try {
                request.signRequest(token);
                Http.execute(request);
                return;
            }
            catch (NoSuchAlgorithmException ex) {
                // On this path the error reaches the callback synchronously, on the caller's
                // thread.
                request.onError("This device cannot perform md5 calculation. How did it survive until now?");
                return;
            }
        }

        SessionInfo session = SessionInfo.getInstance();
        // Token sources are tried in this order: appId plus appKey uses the grant endpoint;
        // otherwise a session id and session token use the platform endpoint.
        if (!TextUtils.isEmpty(session.appId) && !TextUtils.isEmpty(session.appKey)) {
            // op: grant, appid: xxx, secret: xxx
            Map<String, String> params = new HashMap<String, String>();
            params.put("op", "grant");
            params.put("appid", SessionInfo.getInstance().appId);
            params.put("secret", SessionInfo.getInstance().appKey);

            // The request itself is the callback, so its onSuccess caches the token and carries on
            // with the send.
            Http.get(TOKEN_URL_OTHERS, params, request);
        }
        else if (TextUtils.isEmpty(SessionInfo.getSessionId()) || TextUtils.isEmpty(SessionInfo.getSessionToken())) {
            // With neither credential set, nothing is sent and no callback runs.
            return;
        }
        else {
            Map<String, String> params = new HashMap<String, String>();
            params.put("platform_id", SessionInfo.getInstance().getSessionId());
            params.put("n_key", SessionInfo.getInstance().getSessionToken());

            Http.get(TOKEN_URL_MISC, params, request);
        }
    }

    /**
     * Sends all usages as one JSON body of the form {"usages": [...]}. Exactly one of onSuccess or
     * onFailure runs per call, except when fetchToken sends nothing for lack of credentials.
     */
    public static void reportUsages(List<LogEvent> usages, final Runnable onSuccess, final Runnable onFailure) {
        // 没有usage的话返回成功就好。
        if (usages == null || usages.size() == 0) { onSuccess.run(); return; }

        try {
            JSONArray usageJson = new JSONArray();
            // Each usage.json must be a JSON object string. One malformed entry throws, and the
            // whole batch fails.
            for (LogEvent usage : usages) usageJson.put(new JSONObject(usage.json));
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("usages", usageJson);

            Map<String, String> params = new HashMap<String, String>();
            byte[] body = bodyJson.toString().getBytes();

            Http.Callback2 callback = new Http.Callback2() {
                @Override
                public final void onSuccess(String response) {
                    try {
                        JSONObject responseJson = new JSONObject(response);

                        // The report succeeds only when error_code is present and equals 0.
                        if (responseJson.isNull("error_code") || responseJson.getInt("error_code") != 0) {
                            onFailure.run();
                        }
                        else {
                            onSuccess.run();
                        }
                    }
                    catch (JSONException ex) {
                        // 返回的内容并非JSON，算作失败。
                        onFailure.run();
                    }
                }

                @Override
                public final void onError(String error) {
                    // 联网失败。
                    onFailure.run();
                }
            };

            // The usage URL is the token URL cut after its last slash, with
            // callback/live/gift/usage appended, so both share one base path.
            String url = TOKEN_URL_OTHERS.substring(0, TOKEN_URL_OTHERS.lastIndexOf("/") + 1) +
                    "callback/live/gift/usage";
            // params starts empty. Signing fills it with the token, client fields and signature
            // before the POST.
            TokenRequest request = new UsageTokenRequest(url, params, body, callback);
            GiftApi.fetchToken(request);
        }
        catch (JSONException ex) {
            ex.printStackTrace();
            // 组装请求出错。
            onFailure.run();
        }
    }
}
