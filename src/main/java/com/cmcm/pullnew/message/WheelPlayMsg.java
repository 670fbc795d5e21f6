/*
 * Sends a wheel play request to ServerAddressUtils.wheelPlayUrl and parses the reply into a
 * StartResBean. The POST body is built from the fina value passed in, a device value from
 * Commons.getAndroidIdMd5, and a seconds timestamp plus HMAC signature from createSignedParams.
 * The whole map is passed through SignatureGen.sign. onRawResultContent stores the bean and
 * returns 1 when the top-level status is 200, and returns 2 otherwise.
 */
package com.cmcm.pullnew.message;

import android.text.TextUtils;

import com.cmcm.BloodEyeApplication;
import com.cmcm.pullnew.bean.StartResBean;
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

public class WheelPlayMsg extends SessionManager.BaseSessionHttpMsg2 {
    /**
     * Value supplied by the caller and posted unchanged as the fina field.
     */
    private String fina;

    public WheelPlayMsg(String fina, AsyncActionCallback callback) {
        super(false);
        this.fina = fina;
        setCallback(callback);
        build();
    }

    @Override
    public String getBaseUrl() {
        return ServerAddressUtils.wheelPlayUrl;
    }

    @Override
    public Map<String, String> getGetTextParam() {
        return null;
    }

    @Override
    public String getPostTextParam() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("fina", fina);
        hashMap.put("did", Commons.getAndroidIdMd5(BloodEyeApplication.getInstance()));
        String[] signedParams = createSignedParams();
        // If signing threw, t and signature are left out and the body is still sent with only fina
        // and did.
        if (signedParams != null) {
            try {
                hashMap.put("t", URLEncoder.encode(signedParams[0], "UTF-8"));
                hashMap.put("signature", URLEncoder.encode(signedParams[1], "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The string SignatureGen.sign builds from the map becomes the request body.
        return SignatureGen.sign(hashMap);
    }

    @Override
    public int onRawResultContent(String resultContent) {
        if (!TextUtils.isEmpty(resultContent)) {
            try {
                JSONObject jsonObject = new JSONObject(resultContent);
                int status = jsonObject.optInt("status");
                if (status == 200) {
                    StartResBean bean = new StartResBean();
                    JSONObject object = jsonObject.optJSONObject("data");
                    // A 200 reply without data still stores an empty bean and returns 1.
                    if (object != null) {
                        // This inner data.status is separate from the top-level status tested
                        // above, and optInt yields 0 when it is absent.
                        bean.status = object.optInt("status");
                        bean.day_count = object.optString("day_count");
                        bean.fina = object.optString("fina");
                        bean.gift_id = object.optString("gift_id");
                        bean.box_count = object.optString("box_count");
                        bean.is_free = object.optString("is_free");
                    }
                    setResultObject(bean);
                    return 1;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return 2;
    }

    private static String[] createSignedParams() {
        try {
            String t = String.valueOf(System.currentTimeMillis());
            // Keeping the first ten digits of the 13-digit millisecond clock gives whole seconds,
            // so 1234567890123 becomes "1234567890".
            t = t.substring(0, 10);
            String uid = AccountManager.getInstance().getUid();
            String androidId = Commons.getAndroidIdMd5(BloodEyeApplication.getInstance());
            // uid, device value and t are joined with no separator in this order, and that exact
            // string is what gets signed.
            String targetUrl = uid + androidId + t;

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
