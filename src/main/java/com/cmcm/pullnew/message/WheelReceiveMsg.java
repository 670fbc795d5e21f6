/*
 * Sends an item id to ServerAddressUtils.wheelReceiveUrl. The POST body carries the id, the device
 * value, a seconds timestamp and an HMAC signature, and the map is passed through
 * SignatureGen.sign. The signed string places the id between the device value and the timestamp.
 * No result object is produced: onRawResultContent maps a top-level status of 200 to 1 and
 * everything else to 2.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.shorts.utils.Commons;
import com.cmcm.shorts.utils.ServerAddressUtils;
import com.cmcm.user.account.AccountManager;
import com.cmcm.user.account.AsyncActionCallback;
import com.cmcm.user.account.SessionManager;
import com.cmcm.util.HMac;
import com.torrovex.cmvideo.chat.SignatureGen;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WheelReceiveMsg extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Id given to the constructor. It is both posted as id and folded into the signed string.
     */
    private String itemId;

    public WheelReceiveMsg(String id, AsyncActionCallback callback) {
        super(false);
        this.itemId = id;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.wheelReceiveUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", itemId);
        hashMap.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        String[] signedParams = createSignedParams(itemId);
        // A null from createSignedParams drops t and signature, but the body is still built and
        // sent.
        if (signedParams != null) {
            try {
                hashMap.put("t", URLEncoder.encode(signedParams[0], "UTF-8"));
                hashMap.put("signature", URLEncoder.encode(signedParams[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return SignatureGen.sign(hashMap);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                int status = jsonObject.optInt("status");
                if (status == 200) {
                    // Success stores no result object, so callers receive only the code 1.
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    private static String[] createSignedParams(String id) {
        try {
            String t = String.valueOf(System.currentTimeMillis());
            // The first ten digits of the millisecond clock are the current time in whole seconds.
            t = t.substring(0, 10);
            String uid = AccountManager.getInstance().getUid();
            String androidId = Commons.getAndroidIdMd5(BloodEyeApplication.getInstance());
            // For example, uid "7", device "ab", id "3" and t "1234567890" give the signed string
            // "7ab31234567890".
            String targetUrl = uid + androidId + id + t;

            String signature = HMac.hmacMd5(targetUrl);
            String[] ret = new String[2];
            ret[0] = t;
            ret[1] = signature;
            return ret;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
